/*
 * Adapts the generic proxy connection to SQL Server: the constructor probes how identifier case is
 * handled and sets the case flags, prepared statements are created as the SQL Server subclass, and
 * the overridden hooks answer metadata questions with T-SQL. Dependencies are looked up three
 * ways: the single underlying table of an object via sys.dm_sql_referenced_entities, a query text
 * listing dependencies between tables, views and synonyms across given schemas, and the tables
 * read by an arbitrary query, found by creating and then dropping a temporary view. Validation
 * compiles a statement with NOEXEC switched on and turns any failure into a ValidateException
 * carrying an error code and position.
 */
package de.ixvinix.dsproxy.sqlserver;

import com.microsoft.sqlserver.jdbc.SQLServerError;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyDatabaseObject;
import de.ixvinix.dsproxy.DsProxyPreparedStatement;
import de.ixvinix.dsproxy.DsProxyResultSet;
import de.ixvinix.dsproxy.DsProxyStatement;
import de.ixvinix.dsproxy.entity.DbObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DsProxySqlServerConnection extends DsProxyConnection
{
    public DsProxySqlServerConnection(String url, String physicalUrl, Properties info) throws SQLException
    {
        super(url, physicalUrl, info);

        // Logic to determine neverChangeCaseStyle:
        // A simple statement with lower case identifiers is prepared.
        // If its metadata cannot be read, the database is assumed to be case sensitive
        // and the case style of identifiers is never changed.
        boolean neverChangeCaseStyle = false;
        // Runs inside the constructor after super has set up the connection, so the probe uses
        // this connection's own prepareStatement; try-with-resources closes the statement whether
        // or not getMetaData succeeds.
        try (DsProxyPreparedStatement stmt = this.prepareStatement("SELECT * FROM information_schema.tables"))
        {
            // Check whether the lower case identifiers are accepted
            stmt.getMetaData();
        }
        catch (SQLException e)
        {
            // The lower case identifiers are not accepted
            neverChangeCaseStyle = true;
        }

        // Only neverChangeCaseStyle depends on the probe; the other three flags are false for
        // every SQL Server connection.
        setNeverChangeCaseStyle(neverChangeCaseStyle);
        setSupportsIdentifierCase(false);
        setStoresUpperCaseIdentifiers(false);
        setQuoteMixedCase(false);
    }

    @Override
    public DsProxyPreparedStatement createDsProxyPreparedStatement() throws SQLException
    {
        // Returns the SQL Server subclass, which prefixes non-null SQL text with a semicolon; it
        // receives this proxy and the physical connection from getPhysicalCon.
        return new DsProxySqlServerPreparedStatement(this, getPhysicalCon());
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeLiteral(String value)
    {
        // Example: O'Brien becomes O''Brien; null stays null, which String.formatted then renders
        // as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public DbObject getObjectDepTable(String schemaName, String objectName) throws SQLException
    {
        // Both names are embedded as literals in the 'schema.object' argument, so they go through
        // escapeLiteral instead of bind parameters; only referenced entities that are user tables
        // (type 'U') are listed.
        String dependencyQuery = """
                SELECT r.referenced_schema_name, r.referenced_entity_name
                  FROM sys.dm_sql_referenced_entities ('%s.%s', 'OBJECT') r
                  JOIN sys.objects o
                    ON o.name = r.referenced_entity_name
                 WHERE o.type = 'U'
                """.formatted(escapeLiteral(schemaName), escapeLiteral(objectName));

        try (DsProxyPreparedStatement dsProxyPreparedStatement = this.prepareStatement(dependencyQuery))
        {
            // Two rows are enough to tell exactly one referenced table from several.
            dsProxyPreparedStatement.setFetchSize(2);
            try (ResultSet rs = dsProxyPreparedStatement.executeQuery())
            {
                // Exactly one row yields that table: a view over ORDERS alone returns ORDERS,
                // while a view joining ORDERS and ITEMS finds a second row and falls through to
                // the fallback.
                if (rs.next())
                {
                    DbObject dbObject = new DbObject(rs.getString(1), rs.getString(2), "TABLE");

                    // Verify that there is no second table
                    if (!rs.next())
                    {
                        return dbObject;
                    }
                }
            }
        }

        // Reached when no table or more than one table was found: the object itself is returned,
        // labelled TABLE.
        return new DbObject(schemaName, objectName, "TABLE");
    }

    @Override
    public String getObjectDependencyStatement(String schemas) throws SQLException
    {
        // Yields one row per distinct dependency with upper-cased owner and name columns and a
        // NULL referenced_connection. The union takes table and view dependencies from
        // sys.sql_dependencies and synonym targets parsed from base_object_name, where
        // count_fields counts '[' characters: '[dbo].[T]' counts 2, giving owner dbo and name T;
        // with 3 parts the first must equal ORIGINAL_DB_NAME() or the row is dropped. Self
        // references are removed, and both sides must lie in the schema list.
        final String DEPENDENCY_QUERY = """
                    SELECT DISTINCT
                           UPPER(object_owner) object_owner
                         , UPPER(object_name) object_name
                         , object_type
                         , UPPER(referenced_object_owner) referenced_object_owner
                         , UPPER(referenced_object_name) referenced_object_name
                         , referenced_object_type
                         , NULL AS referenced_connection
                      FROM (SELECT DISTINCT obj_lst.object_owner
                                 , obj_lst.object_name
                                 , obj_lst.object_type
                                 , ref_obj.object_owner AS referenced_object_owner
                                 , ref_obj.object_name AS referenced_object_name
                                 , ref_obj.object_type AS referenced_object_type
                              FROM (SELECT schm.name AS object_owner
                                         , obj.name AS object_name
                                         , CASE UPPER (obj.type_desc) WHEN 'USER_TABLE' THEN 'TABLE' ELSE UPPER (obj.type_desc) END AS object_type
                                         , obj.object_id AS object_id
                                      FROM sys.all_objects obj
                                         , sys.schemas schm
                                     WHERE obj.schema_id = schm.schema_id
                                       AND UPPER (obj.type_desc) IN ('USER_TABLE', 'VIEW', 'SYNONYM')
                                   ) obj_lst
                                    -- Alternativ: sql_expression_dependencies
                              LEFT OUTER JOIN sys.sql_dependencies deps
                                ON obj_lst.object_id = deps.object_id
                              JOIN (SELECT schm.name AS object_owner
                                         , obj.name AS object_name
                                         , CASE UPPER (obj.type_desc) WHEN 'USER_TABLE' THEN 'TABLE' ELSE UPPER (obj.type_desc) END AS object_type
                                         , obj.object_id AS object_id
                                      FROM sys.all_objects obj
                                         , sys.schemas schm
                                     WHERE obj.schema_id = schm.schema_id
                                       AND UPPER (obj.type_desc) IN ('USER_TABLE', 'VIEW', 'SYNONYM')
                                   ) ref_obj
                                ON deps.referenced_major_id = ref_obj.object_id
                             WHERE deps.referenced_major_id IS NOT NULL
                            UNION ALL
                            SELECT syns.object_owner
                                 , syns.object_name
                                 , syns.object_type
                                 , syns.referenced_object_owner AS referenced_object_owner
                                 , syns.referenced_object_name AS referenced_object_name
                                 , syn_ref_det.object_type AS referenced_object_type
                              FROM (SELECT syn_det.object_owner AS object_owner
                                         , syns.object_name
                                         , syns.object_type
                                         , CASE
                                             WHEN count_fields = 2 THEN syns.referenced_object_part1
                                             ELSE syns.referenced_object_part2
                                           END AS referenced_object_owner
                                         , CASE
                                             WHEN count_fields = 2 THEN syns.referenced_object_part2
                                             ELSE syns.referenced_object_part3
                                           END AS referenced_object_name
                                      FROM (SELECT syn.object_id
                                                 , syn.name AS object_name
                                                 , syn.type_desc AS object_type
                                                 , LEN(base_object_name) - LEN(REPLACE(base_object_name, '[', '')) count_fields
                                                 , substring (syn.base_object_name, 2, charindex (']', syn.base_object_name) - 2) AS referenced_object_part1
                                                 , substring (syn.base_object_name, charindex ('[', syn.base_object_name, 2) + 1, charindex (']', syn.base_object_name, charindex (']', syn.base_object_name, 1) + 1) - charindex ('[', syn.base_object_name, charindex ('[', syn.base_object_name, 1) + 1) - 1) AS referenced_object_part2
                                                 , REPLACE(substring (syn.base_object_name, charindex ('[', syn.base_object_name, charindex ('[', syn.base_object_name, 2)+1) + 1, 999), ']', '') AS referenced_object_part3
                                              FROM sys.synonyms syn
                                           ) syns
                                         , (SELECT schm.name AS object_owner
                                                 , obj.name AS object_name
                                                 , CASE UPPER (obj.type_desc) WHEN 'USER_TABLE' THEN 'TABLE' ELSE UPPER (obj.type_desc) END AS object_type
                                                 , obj.object_id AS object_id
                                              FROM sys.all_objects obj
                                                 , sys.schemas schm
                                             WHERE obj.schema_id = schm.schema_id
                                               AND UPPER (obj.type_desc) IN ('USER_TABLE', 'VIEW', 'SYNONYM')
                                           ) syn_det
                                     WHERE syns.object_id = syn_det.object_id
                                       AND syns.count_fields IN (2,3)
                                       -- ignore references to other databases
                                       AND NOT (syns.count_fields = 3 AND COALESCE (syns.referenced_object_part1, ORIGINAL_DB_NAME ()) != ORIGINAL_DB_NAME ())
                                   ) syns
                              LEFT OUTER JOIN (SELECT schm.name AS object_owner
                                                    , obj.name AS object_name
                                                    , CASE UPPER (obj.type_desc) WHEN 'USER_TABLE' THEN 'TABLE' ELSE UPPER (obj.type_desc) END AS object_type
                                                    , obj.object_id AS object_id
                                                 FROM sys.all_objects obj
                                                    , sys.schemas schm
                                                WHERE obj.schema_id = schm.schema_id
                                                  AND UPPER (obj.type_desc) IN ('USER_TABLE', 'VIEW', 'SYNONYM')
                                              ) syn_ref_det
                                ON syns.referenced_object_owner = syn_ref_det.object_owner
                               AND syns.referenced_object_name = syn_ref_det.object_name
                           ) dependencies
                     WHERE 1 = 1
                       AND (object_owner != referenced_object_owner OR object_name != referenced_object_name)
                       AND object_owner IN ${schema_list}
                       AND referenced_object_owner IN ${schema_list}
                """;

        // The caller supplies the list body already quoted and comma separated; it is inserted
        // without escaping, so 'DBO','SALES' becomes IN ('DBO','SALES') in both filters.
        return DEPENDENCY_QUERY.replace("${schema_list}", "(" + schemas + ")");
    }

    @Override
    public void doValidateSQLStatement(String SQLStatement)
            throws SQLException
    {
        try (DsProxyStatement statement = createStatement())
        {
            // With NOEXEC on, SQL Server compiles the following statements without running them,
            // so compile errors surface without the statement taking effect.
            statement.execute("set noexec on;");
            // The leading semicolon adds no newline, so line numbers reported by the server still
            // match the lines of SQLStatement.
            statement.execute(";" + SQLStatement);
        }
        catch (Exception e)
        {
            // Any exception, not only SQLException, becomes a ValidateException; position and code
            // stay -1 unless the driver supplies them.
            int errorPosition = -1;
            String errorMessage = e.getMessage();

            if (e instanceof SQLServerException)
            {
                SQLServerError serverError = ((SQLServerException) e).getSQLServerError();

                if (serverError != null)
                {
                    int lineNumber = (int) serverError.getLineNumber();
                    errorMessage += "!! Line Number = " + lineNumber;
                    if (lineNumber >= 1)
                    {
                        errorPosition = 1;
                        if (lineNumber > 1)
                        {
                            errorPosition = nthIndexOf(SQLStatement, '\n', lineNumber - 1) + 1;
                        }
                        errorMessage += ", Error Position = " + errorPosition;
                    }
                }
            }

            if (errorMessage == null || errorMessage.length() == 0)
            {
                errorMessage = "Unknown Error during Validation";
            }

            int errorCode = -1;
            if (e instanceof SQLException)
            {
                errorCode = ((SQLException)e).getErrorCode();
                // A zero vendor code counts as no code, so callers see either -1 or a nonzero
                // driver code.
                if (errorCode == 0)
                {
                    errorCode = -1;
                }
            }

            throw new ValidateException(errorMessage, errorCode, errorPosition);
        }
        finally
        {
            // Runs on a fresh statement whether validation succeeded or failed, because NOEXEC is
            // a session setting that would otherwise keep later statements on this connection from
            // running; errors here are ignored.
            try (DsProxyStatement statement = createStatement())
            {
                statement.execute("set noexec off;");
            }
            catch (Exception e) {}
        }
    }



    @Override
    public List<DsProxyDatabaseObject> doGetQueryDependencies(String SQLStatement) throws SQLException
    {
        List<DsProxyDatabaseObject> depList = new ArrayList<>();

        // System.nanoTime makes a name unlikely to repeat across calls, and printing it unsigned
        // keeps a minus sign out, so the name is VW_IXVINIX_ followed only by digits.
        String viewName = "VW_IXVINIX_" + Long.toUnsignedString(System.nanoTime());
        boolean canGetDependencies = true;
        try
        {
            // The regex strips leading semicolons and whitespace, turning ";\n SELECT a FROM t"
            // into "SELECT a FROM t", since a semicolon after AS would end the CREATE VIEW
            // statement.
            String createViewString = (
                "CREATE VIEW \"" + viewName + "\" AS \n" +
                SQLStatement.replaceAll("^[; \r\n\t]*", "")
            );
            try (DsProxyPreparedStatement createViewStatement = this.prepareStatement(createViewString))
            {
                createViewStatement.execute();
            }
        }
        catch (Exception e)
        {
            // Any failure, such as text that is not a valid view body, marks dependencies as
            // unavailable and skips both the lookup and the drop.
            canGetDependencies = false;
        }

        if (canGetDependencies)
        {
            try
            {
                // VIEW_TABLE_USAGE lists the tables and views the new view reads, and the join
                // with INFORMATION_SCHEMA.TABLES supplies their type, mapped to VIEW or TABLE; the
                // view is matched in the current schema and database, where the unqualified CREATE
                // VIEW placed it.
                String depQuery = """
                    SELECT dep.TABLE_SCHEMA AS referenced_object_schema
                         , dep.TABLE_NAME AS referenced_object_name
                         , CASE WHEN UPPER(tab.TABLE_TYPE) LIKE '%VIEW%' THEN 'VIEW' ELSE 'TABLE' END AS referenced_object_type
                      FROM INFORMATION_SCHEMA.VIEW_TABLE_USAGE dep
                         , INFORMATION_SCHEMA.TABLES tab
                     WHERE dep.VIEW_NAME = ?
                       AND dep.VIEW_SCHEMA = SCHEMA_NAME()
                       AND dep.VIEW_CATALOG = DB_NAME()
                       AND dep.TABLE_NAME = tab.TABLE_NAME
                       AND dep.TABLE_SCHEMA = tab.TABLE_SCHEMA
                       AND dep.TABLE_CATALOG = tab.TABLE_CATALOG
                    """;
                try (DsProxyPreparedStatement getDependencyStatement = this.prepareStatement(depQuery))
                {
                    getDependencyStatement.setString(1, viewName);
                    try (DsProxyResultSet getDependencyResultSet = getDependencyStatement.executeQuery())
                    {
                        while (getDependencyResultSet.next())
                        {
                            String referencedOwner = getDependencyResultSet.getString("referenced_object_schema");
                            // Only the name passes through identifierToLower; schema and type are
                            // kept as returned.
                            String referencedName = identifierToLower(getDependencyResultSet.getString("referenced_object_name"));
                            String referencedType = getDependencyResultSet.getString("referenced_object_type");
                            depList.add(new DsProxyDatabaseObject(referencedOwner, referencedName, referencedType));
                        }
                    }
                }
            }
            catch (Exception e)
            {
                canGetDependencies = false;
            }
            finally
            {
                // Runs only once the view exists, so the temporary view is removed even when the
                // lookup fails; drop errors are ignored.
                try (DsProxyPreparedStatement dropViewStatement = this.prepareStatement("DROP VIEW " + viewName + ";"))
                {
                    dropViewStatement.execute();
                }
                catch (Exception e) {}
            }
        }

        // null means dependencies could not be determined, unlike the empty list returned for a
        // query that reads no tables.
        if (!canGetDependencies)
        {
            return null;
        }

        return depList;
    }
}
