/*
 * Vertica connection that finds the tables and views a query depends on, including ones reached
 * through nested views. It creates a no-row view over the statement, reads the current schema to
 * locate that view, walks v_catalog.view_tables recursively from it, and takes each reference's
 * type from v_catalog.all_tables. Afterwards it drops the view and rolls back, and it returns null
 * when any step before the cleanup fails.
 */
package de.ixvinix.dsproxy.vertica;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyDatabaseObject;
import de.ixvinix.dsproxy.DsProxyPreparedStatement;
import de.ixvinix.dsproxy.DsProxyResultSet;
import de.ixvinix.dsproxy.DsProxyStatement;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DsProxyVerticaConnection extends DsProxyConnection {

  public DsProxyVerticaConnection(String url, String physicalUrl, Properties info)
      throws SQLException {
    super(url, physicalUrl, info);
  }

  @Override
  public List<DsProxyDatabaseObject> doGetQueryDependencies(String SQLStatement)
      throws SQLException {
    List<DsProxyDatabaseObject> depList = new ArrayList<>();

    // The name is quoted in both CREATE and DROP, so its mixed case is kept, and the catalog
    // lookup compares it with the same spelling.
    String viewName = "vw_IXVINIX_" + Long.toUnsignedString(System.nanoTime());

    boolean canGetDependencies = true;
    // WHERE 1=0 makes the view empty, and creation succeeds only if the statement is a valid
    // query. The newline keeps a trailing -- comment from hiding the closing parenthesis.
    String createView =
        "CREATE OR REPLACE VIEW \""
            + viewName
            + "\" AS SELECT 1 huhu FROM ("
            + SQLStatement
            + "\n) x WHERE 1=0";

    // The CREATE commits at once, like all DDL, so the finally block drops the view again.
    try (DsProxyPreparedStatement createViewStatement = prepareStatement(createView)) {
      createViewStatement.execute();
    } catch (Exception e) {
      canGetDependencies = false;
    }

    if (canGetDependencies) {
      try {
        String currentSchema;
        // The unqualified view lands in the current schema, so that schema is needed to find it in
        // view_tables. An empty result raises an exception, which leads to a null return.
        try (DsProxyStatement getSchemaStatement = createStatement();
            DsProxyResultSet getSchemaResultSet = getSchemaStatement.executeQuery("SELECT current_schema() cs")) {
          if (!getSchemaResultSet.next()) {
            throw new SQLException("Cannot retrieve current schema");
          }
          currentSchema = getSchemaResultSet.getString("cs");
        }

        // Anchor rows hold each view's direct references, and each recursive step adds the
        // references of a referenced view while keeping the starting view as table_name. For
        // example, if the helper reads view V and V reads table T, rows for both V and T come
        // back. A table reached by two paths appears once per path, and only references present in
        // all_tables are returned.
        String depQuery =
            """
        WITH RECURSIVE x(table_name, schema_name, reference_table_name, reference_schema_name) AS (
        SELECT table_name, table_schema schema_name, reference_table_name, reference_table_schema reference_schema_name
         FROM v_catalog.view_tables vt UNION ALL
         SELECT x.table_name, x.schema_name, vt.reference_table_name, vt.reference_table_schema
         FROM v_catalog.view_tables vt
         JOIN x ON vt.table_name = x.reference_table_name AND vt.table_schema = x.reference_schema_name)
         SELECT reference_schema_name referenced_object_schema
         , reference_table_name referenced_object_name
         , ref_tabs.table_type referenced_object_type
         FROM x
         JOIN v_catalog.all_tables ref_tabs ON x.reference_table_name = ref_tabs.table_name
         AND x.reference_schema_name = ref_tabs.schema_name
         WHERE x.table_name = '%s' AND x.schema_name = '%s'
        """
                .formatted(viewName, currentSchema);

        try (DsProxyStatement getDependencyStatement = createStatement();
            DsProxyResultSet getDependencyResultSet = getDependencyStatement.executeQuery(depQuery)) {
          while (getDependencyResultSet.next()) {
            String referencedOwner = getDependencyResultSet.getString("referenced_object_schema");
            String referencedName =
                identifierToLower(getDependencyResultSet.getString("referenced_object_name"));
            String referencedType = getDependencyResultSet.getString("referenced_object_type");
            depList.add(new DsProxyDatabaseObject(referencedOwner, referencedName, referencedType));
          }
        }
      } catch (Exception e) {
        // Partial results are dropped, since the flag makes the method return null.
        canGetDependencies = false;
      } finally {
        // Runs after both success and failure of the lookup, because the view already exists at
        // this point.
        try (DsProxyPreparedStatement dropViewStatement = prepareStatement("DROP VIEW \"" + viewName + "\"")) {
          dropViewStatement.execute();
        } catch (Exception e) {
          // ignore errors while dropping the helper view
        }
        try {
          // Any error from the rollback is ignored so the collected result is still returned.
          rollback();
        } catch (Exception e) {
          // ignore
        }
      }
    }

    // Null signals that the dependencies are unknown, distinct from an empty list.
    if (!canGetDependencies) {
      return null;
    } else {
      return depList;
    }
  }
}
