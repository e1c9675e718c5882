/*
 * Teradata connection that finds which tables and views a query or a set of schemas depends on by
 * matching quoted "database"."name" pairs inside the stored create text in the dbc catalog.
 * getObjectDependencyStatement only builds a schema-wide query for the caller to run.
 * doGetQueryDependencies creates a throwaway view over the given statement, commits it, reads that
 * view's references from the catalog, and then drops it. It returns null rather than a list when
 * the view cannot be created or the lookup fails.
 */
package de.ixvinix.dsproxy.teradata;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyDatabaseObject;
import de.ixvinix.dsproxy.DsProxyPreparedStatement;
import de.ixvinix.dsproxy.DsProxyResultSet;
import de.ixvinix.dsproxy.DsProxyStatement;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DsProxyTeradataConnection extends DsProxyConnection {

    public DsProxyTeradataConnection(String url, String physicalUrl, Properties info) throws SQLException {
        super(url, physicalUrl, info);
    }


    @Override
    public String getObjectDependencyStatement(String schemas) throws SQLException {
        // Each table or view in the listed schemas (via dbc.tvm joined to dbc.dbase) is paired
        // with every table or view in those schemas whose quoted name appears in its create text,
        // compared case-insensitively through NOT CS. Kinds T and O both map to TABLE and V maps
        // to VIEW, while self-references are excluded and referenced_connection is always NULL.
        String DEPENDENCY_QUERY = "" +
                "    SELECT UPPER(d.databasename) AS object_owner\n" +
                "         , UPPER(t.tvmname) AS object_name\n" +
                "         , DECODE(t.tablekind, 'T', 'TABLE', 'O', 'TABLE', 'V', 'VIEW') AS object_type\n" +
                "         , UPPER(ta.databasename) AS referenced_object_owner\n" +
                "         , UPPER(ta.tablename) AS referenced_object_name\n" +
                "         , DECODE(ta.tablekind, 'T', 'TABLE', 'O', 'TABLE', 'V', 'VIEW') AS referenced_object_type\n" +
                "         , NULL AS referenced_connection\n" +
                "      FROM dbc.tvm t\n" +
                "         , dbc.dbase d\n" +
                "         , dbc.tablesv ta\n" +
                "     WHERE d.databaseid = t.databaseid\n" +
                "       AND UPPER(d.databasename) IN ${schema_list}\n" +
                "       AND UPPER(ta.databasename) IN ${schema_list}\n" +
                "       AND t.tablekind IN ('T', 'V', 'O')\n" +
                "       AND ta.tablekind IN ('T', 'V', 'O')\n" +
                "       AND NOT (ta.databasename = d.databasename AND ta.tablename = t.tvmname) -- not reference to itself\n" +
                "       AND t.createtext LIKE '%\"' !! ta.databasename !! '\".\"'!! TRIM(ta.tablename)!! '\"%' (NOT CS)\n";

        // Both placeholders receive the caller's text verbatim inside parentheses, so schemas must
        // already be a quoted, comma-separated, upper-case list; for example 'A','B' becomes IN
        // ('A','B').
        return  DEPENDENCY_QUERY.replace("${schema_list}", "(" + schemas + ")");
    }


    @Override
    public List<DsProxyDatabaseObject> doGetQueryDependencies(String SQLStatement) throws SQLException {
        List<DsProxyDatabaseObject> depList = new ArrayList<>();

        // The nanoTime suffix gives each call its own view name, and printing it unsigned keeps a
        // minus sign out of the identifier.
        String viewName = "VW_IXVINIX_" + Long.toUnsignedString(System.nanoTime());

        boolean canGetDependencies = true;
        try {
            // Wrapping the statement as a subquery with WHERE 1 = 0 means the view returns no
            // rows, and creation succeeds only for a valid query. The newline before the closing
            // parenthesis stops a trailing -- comment in the statement from hiding it.
            try (DsProxyPreparedStatement createViewStatement = prepareStatement("REPLACE VIEW \"" + viewName + "\" AS SELECT 1 AS huhu FROM (" + SQLStatement + "\n) a WHERE 1 = 0")) {
                createViewStatement.execute();
            }
            commit();
        }
        catch (Exception e) {
            // A failure here means no lookup or drop is attempted, and the method returns null.
            canGetDependencies = false;
        }

        if (canGetDependencies) {
            try {
                // The view is found by name only, in any database, and %% yields a literal % in
                // the LIKE pattern after formatting.
                String depQuery = """
                    SELECT UPPER(ta.databasename) AS referenced_object_schema, UPPER(ta.tablename) AS referenced_object_name, DECODE(ta.tablekind, 'T', 'TABLE', 'O', 'TABLE', 'V', 'VIEW') AS referenced_object_type
                     FROM dbc.tvm t, dbc.dbase d, dbc.tablesv ta
                     WHERE d.databaseid = t.databaseid AND UPPER(t.tvmname) = '%s' AND t.tablekind = 'V' AND ta.tablekind IN ('T', 'V', 'O') AND NOT (ta.databasename = d.databasename AND ta.tablename = t.tvmname) AND t.createtext LIKE '%%\"' !! ta.databasename !! '\".\"'!! ta.tablename!! '\"%%' (NOT CS);
                    """.formatted(viewName);

                try (DsProxyStatement getDependencyStatement = this.createStatement();
                        DsProxyResultSet getDependencyResultSet = getDependencyStatement.executeQuery(depQuery)) {
                    while (getDependencyResultSet.next()) {
                        String referencedOwner = getDependencyResultSet.getString("referenced_object_schema");
                        // Only the name is lowercased; the owner stays upper-case as the query
                        // returns it.
                        String referencedName = identifierToLower(getDependencyResultSet.getString("referenced_object_name"));
                        String referencedType = getDependencyResultSet.getString("referenced_object_type");
                        depList.add(new DsProxyDatabaseObject(referencedOwner, referencedName, referencedType));
                    }
                }
            }
            catch (Exception e) {
                // Rows already collected are discarded, because the flag makes the method return
                // null.
                canGetDependencies = false;
            }
            finally {
                try {
                    // Runs whether or not the lookup succeeded, and drop errors are swallowed so
                    // they cannot replace the result.
                    try (DsProxyPreparedStatement dropViewStatement = prepareStatement("DROP VIEW " + viewName + ";")) {
                        dropViewStatement.execute();
                    }
                    commit();
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }

        // Null means the dependencies could not be determined, while an empty list means the query
        // references nothing.
        if (!canGetDependencies) {
            return null;
        }
        else {
            return depList;
        }
    }
}
