/*
 * Gives the proxy its PostgreSQL behaviour. The constructor sets identifier-case and call-syntax
 * flags on the base connection and installs a generic clob provider. The factory methods hand out
 * statement wrappers that share the physical connection. The remaining methods answer catalog
 * questions by running SQL against pg_class, pg_namespace, pg_depend and pg_rewrite. Query
 * dependencies are found by creating a short-lived helper view, reading its pg_depend entries,
 * then dropping it and, outside auto-commit, rolling back to a savepoint.
 */
package de.ixvinix.dsproxy.postgres;

import de.ixvinix.dsproxy.DsProxyCallableStatement;
import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyDatabaseMetaData;
import de.ixvinix.dsproxy.DsProxyDatabaseObject;
import de.ixvinix.dsproxy.DsProxyPreparedStatement;
import de.ixvinix.dsproxy.DsProxyResultSet;
import de.ixvinix.dsproxy.DsProxyStatement;
import de.ixvinix.dsproxy.entity.DbObject;
import de.ixvinix.dsproxy.generic.DsProxyGenericClobProvider;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DsProxyPostgresConnection extends DsProxyConnection {

  public DsProxyPostgresConnection(String url, String physicalUrl, Properties info) throws SQLException {
    super(url, physicalUrl, info);

    setNeverChangeCaseStyle(false);
    setSupportsIdentifierCase(true);
    setStoresUpperCaseIdentifiers(false);
    setQuoteMixedCase(true);
    setUseEscapeSyntaxForCall(false);

    // Metadata is read only after super() has set up the connection. A server reporting major
    // version 10 turns procedure calls off; version 11 and above keep the base class setting.
    DsProxyDatabaseMetaData meta = getMeta();
    if (meta.getDatabaseMajorVersion() < 11) {
      setSupportsProcedureCalls(false);
    }

    setDsProxyClobProvider(new DsProxyGenericClobProvider(this));
  }

  @Override
  public DsProxyStatement createDsProxyStatement() throws SQLException {
    // Each call builds a new wrapper bound to the same physical connection.
    return new DsProxyPostgresStatement(this, getPhysicalCon());
  }

  @Override
  public DsProxyPreparedStatement createDsProxyPreparedStatement() throws SQLException {
    return new DsProxyPostgresPreparedStatement(this, getPhysicalCon());
  }

  @Override
  public DsProxyCallableStatement createDsProxyCallableStatement() throws SQLException {
    // Callable statements use the base wrapper, since there is no PostgreSQL-specific subclass.
    return new DsProxyCallableStatement(this, getPhysicalCon());
  }

  @Override
  public DbObject getObjectDepTable(String schemaName, String objectName) throws SQLException {

    // walks the view dependencies of the object recursively down to the underlying tables

    String dependencyQuery = """
    	WITH RECURSIVE dependency AS (
    	WITH src_dep as (
    	SELECT DISTINCT source_ns.nspname source_schema
       			, source_object.relname source_object
       			, CASE WHEN source_object.relkind = 'r' THEN 'TABLE' ELSE 'VIEW' END source_type
       			, dependent_ns.nspname dependent_schema
       			, dependent_object.relname dependent_object
       			, 'VIEW' dependent_type
			FROM pg_depend
			JOIN pg_rewrite ON pg_depend.classid = 'pg_rewrite'::regclass AND pg_depend.objid = pg_rewrite.oid
			JOIN pg_class dependent_object ON pg_rewrite.ev_class = dependent_object.oid
			JOIN pg_class source_object ON pg_depend.refobjid = source_object.oid
			JOIN pg_namespace dependent_ns ON dependent_ns.oid = dependent_object.relnamespace
			JOIN pg_namespace source_ns ON source_ns.oid = source_object.relnamespace
 		WHERE 1=1
     			AND dependent_object.relkind IN ('v') -- do we need m for materialized views?
     			AND (dependent_ns.nspname != source_ns.nspname OR dependent_object.relname != source_object.relname)
		)
		SELECT src_dep.source_schema
       			, src_dep.source_object
       			, src_dep.source_type
       			, src_dep.dependent_schema
       			, src_dep.dependent_object
       			, 'VIEW' dependent_type
				FROM src_dep
			WHERE src_dep.dependent_schema = ?
     			AND src_dep.dependent_object = ?
		UNION
		SELECT src_dep.source_schema
       			, src_dep.source_object
       			, src_dep.source_type
       			, src_dep.dependent_schema
       			, src_dep.dependent_object
       			, 'VIEW' dependent_type
				FROM src_dep
				JOIN dependency dep
      			ON src_dep.dependent_schema = dep.source_schema
     			AND src_dep.dependent_object = dep.source_object
		)
		SELECT COUNT(*) cnt, MIN(source_schema), MIN(source_object), MIN(source_type)
				  FROM dependency
			 WHERE source_type = 'TABLE'
    	""";

    // result is
    // * the one and only underlying TABLE in case there is exactly one
    // * otherwise the object itself, reported as TABLE

    try (DsProxyPreparedStatement dsProxyPreparedStatement = prepareStatement(dependencyQuery)) {
      // Both values bind to the anchor branch of the recursive query (dependent_schema,
      // dependent_object) and are passed unchanged. The recursion then treats each found source as
      // the next dependent.
      dsProxyPreparedStatement.setString(1, schemaName);
      dsProxyPreparedStatement.setString(2, objectName);

      try (DsProxyResultSet rs = dsProxyPreparedStatement.executeQuery()) {
        if (rs.next()) {
          // COUNT(*) counts dependency rows whose source is a table. Example: view v over tables
          // t1 and t2 gives 2, so the fallback below is used. A plain table has no rows as
          // dependent, so it gives 0. Only with exactly 1 row do the MIN columns name that single
          // table.
          if (rs.getInt(1) == 1) {
            return new DbObject(rs.getString(2), rs.getString(3), rs.getString(4));
          }
        }
      }
      // Reached on counts other than 1, including when the object is itself a table.
      return new DbObject(schemaName, objectName, "TABLE");
    }
  }

  @Override
  public boolean objectExists(String type, String schema, String object, String column) throws SQLException {
    // relkind values of pg_class
    Map<String, String> RELATION_TYPE = Map.of(
        "table",    "r",
        "view",     "v",
        "index",    "i",
        "sequence", "S");

    // Type matching is case-insensitive, so "TABLE" and "table" choose the same query.
    type = type.toLowerCase();
    // With a null schema the SQL function current_schema replaces the placeholder, and no schema
    // parameter is bound later.
    String schemaCondition = (schema == null) ? "current_schema" : "?";

    String sql = null;

    String rel = RELATION_TYPE.get(type);
    if (rel != null) {
      // The relkind literal comes only from the fixed map above, never from the caller.
      sql = "SELECT COUNT(*) FROM pg_class clas JOIN pg_catalog.pg_namespace namespace ON clas.relnamespace = namespace.oid WHERE relname = ? AND namespace.nspname = " + schemaCondition + " AND clas.relkind = '" + rel + "'";

    } else if ("function".equals(type)) {
      // Overloaded functions give several rows, and any nonzero count counts as existing.
      sql = "SELECT COUNT(*) FROM pg_proc proc JOIN pg_catalog.pg_namespace namespace ON proc.pronamespace = namespace.oid WHERE proc.proname = ? AND namespace.nspname = " + schemaCondition + " ";

    } else if ("column".equals(type)) {
      // Only tables and views are searched. attnum > 0 skips system columns and NOT attisdropped
      // skips dropped ones.
      sql = "SELECT COUNT(*) FROM pg_class clas JOIN pg_catalog.pg_namespace namespace ON clas.relnamespace = namespace.oid JOIN pg_attribute col ON col.attrelid = clas.oid WHERE relname = ? AND namespace.nspname = " + schemaCondition + " AND clas.relkind in ('r', 'v') AND attname = ? AND NOT attisdropped AND attnum > 0";

    }

    if (sql != null) {
      try (DsProxyPreparedStatement stmt = prepareStatement(sql)) {
        // Parameters are bound in placeholder order: object, then schema if given, then column.
        // With a schema and a column that is indices 1, 2 and 3; without a schema, the column
        // takes index 2.
        int index = 1;
        stmt.setString(index++, identifierToMetadata(object));
        if (schema != null) {
          stmt.setString(index++, identifierToMetadata(schema));
        }
        if ("column".equals(type)) {
          // A null column binds an empty name, which no column has, so the count is 0.
          stmt.setString(index++, column != null ? identifierToMetadata(column) : "");
        }
        try (DsProxyResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            // COUNT(*) always yields one row, and any nonzero value means the object exists.
            return rs.getLong(1) != 0;
          } else {
            return false;
          }
        }
      }
    }

    // Any type other than table, view, index, sequence, function or column ends here. The message
    // shows the lowercased type.
    throw new SQLFeatureNotSupportedException("Method objectExists for type \"" + type + "\" not implemented");
  }

  /**
   * Returns SQL text only and runs nothing. The schemas string is pasted verbatim inside
   * parentheses, so "'public','app'" becomes IN ('public','app'), and the caller must supply
   * already quoted literals. Only view-to-object pairs whose schemas are both in the list are
   * reported, with names uppercased.
   */
  @Override
  public String getObjectDependencyStatement(String schemas) throws SQLException {
    // TODO: support other dependencies than view->table

    final String DEPENDENCY_QUERY = """
        SELECT DISTINCT
               UPPER(dependent_ns.nspname) AS object_owner
             , UPPER(dependent_view.relname) AS object_name
             , 'VIEW' AS object_type
             , UPPER(source_ns.nspname) AS referenced_object_owner
             , UPPER(source_table.relname) AS referenced_object_name
             , CASE WHEN tabs.table_type = 'VIEW' THEN 'VIEW' ELSE 'TABLE' END AS referenced_object_type
             , NULL referenced_connection
          FROM pg_depend
          JOIN pg_rewrite ON pg_depend.objid = pg_rewrite.oid
          JOIN pg_class as dependent_view ON pg_rewrite.ev_class = dependent_view.oid
          JOIN pg_class as source_table ON pg_depend.refobjid = source_table.oid
          JOIN pg_namespace dependent_ns ON dependent_ns.oid = dependent_view.relnamespace
          JOIN pg_namespace source_ns ON source_ns.oid = source_table.relnamespace
          JOIN information_schema.tables tabs ON source_ns.nspname = tabs.table_schema
           AND source_table.relname = tabs.table_name
         WHERE NOT (dependent_ns.nspname = source_ns.nspname AND dependent_view.relname = source_table.relname)
           AND source_ns.nspname IN ${schema_list}
           AND dependent_ns.nspname IN ${schema_list}
    """.replace("${schema_list}", "(" + schemas + ")");

    return DEPENDENCY_QUERY;
  }

  @Override
  public void doValidateSQLStatement(String SQLStatement) throws SQLException {
    // preparing the statement and fetching its metadata lets the server parse it

    try (DsProxyPreparedStatement statement = prepareStatement(SQLStatement)) {
      // Fetching the metadata forces the server to parse the statement without running it.
      statement.getMetaData();
    } catch (Exception e) {
      // Any exception, not only SQLException, becomes a ValidateException. The error code is -1
      // and the position comes from the message.
      String errorMessage = e.getMessage();
      if (errorMessage == null || errorMessage.length() == 0) {
        errorMessage = "Unknown Error during Validation";
      }

      throw new ValidateException(errorMessage, -1, postgresErrorPosition(errorMessage));
    }
  }

  private static int postgresErrorPosition(String errorMessage) {
    // reads the 0-based position from a trailing "Position: n" line of the error message
    if (errorMessage == null) {
      return -1;
    }

    // lastIndexOf gives -1 when there is no newline, so substring(0) checks the whole message as
    // the last line.
    int startIndex = errorMessage.lastIndexOf("\n");
    String lastLine = errorMessage.substring(startIndex+1);
    if (!lastLine.matches("^ *Position: [0-9]+$")) {
      return -1;
    }

    // Example: a last line of "  Position: 15" gives 15 - 1 = 14. A digit run beyond int range
    // makes parseInt throw NumberFormatException.
    return Integer.parseInt(lastLine.replaceAll(" *Position: ", "")) - 1;
  }

  @Override
  public List<DsProxyDatabaseObject> doGetQueryDependencies(String SQLStatement) throws SQLException {

    // a helper view over the statement lets pg_depend report the objects it references

    List<DsProxyDatabaseObject> depList = new ArrayList<>();
    // The name is quoted everywhere it is used, so its mixed case is kept exactly, matching the
    // relname literal in the query below.
    String viewName = "vw_IXVINIX_" + Long.toUnsignedString(System.nanoTime());

    boolean canGetDependencies = true;
    // With auto-commit off the helper work is rolled back to this savepoint, so the caller's
    // pending changes stay.
    Savepoint savepoint = null;

    try {
      // The savepoint is taken before CREATE VIEW so the later rollback also removes the view.
      // Under auto-commit the view is committed, and only the DROP below removes it.
      savepoint = getIsAutoCommit() ? null : setSavepoint();
      // The statement becomes a subquery that returns no rows (WHERE 1=0) but still references
      // every object. Selecting a constant means its column names and types do not matter. The
      // newline keeps a trailing "--" comment from swallowing the closing parenthesis.
      final String stmt = "CREATE OR REPLACE VIEW \"" + viewName + "\" AS (SELECT 1 huhu FROM (" + SQLStatement + "\n" +
          ") a WHERE 1=0)";

      try (DsProxyPreparedStatement createViewStatement = prepareStatement(stmt)) {
        createViewStatement.execute();
      }
    } catch (Exception e) {
      // no way to get the data
      canGetDependencies = false;
    }

    if (canGetDependencies) {
      try {

        // An unqualified CREATE VIEW lands in current_schema(), so the helper view is looked up
        // there by its exact name.
        final String depQuery = """
             SELECT DISTINCT UPPER(source_ns.nspname) AS referenced_object_schema
                   , UPPER(source_table.relname) AS referenced_object_name
                   , CASE WHEN tabs.table_type = 'VIEW' THEN 'VIEW' ELSE 'TABLE' END AS referenced_object_type
                FROM pg_depend
                JOIN pg_rewrite ON pg_depend.objid = pg_rewrite.oid
                JOIN pg_class as dependent_view ON pg_rewrite.ev_class = dependent_view.oid
                JOIN pg_class as source_table ON pg_depend.refobjid = source_table.oid
                JOIN pg_namespace dependent_ns ON dependent_ns.oid = dependent_view.relnamespace
                JOIN pg_namespace source_ns ON source_ns.oid = source_table.relnamespace
                JOIN information_schema.tables tabs
                   ON source_ns.nspname = tabs.table_schema
                  AND source_table.relname = tabs.table_name
                  AND dependent_view.relname = '%s'
                  AND dependent_ns.nspname = current_schema()
                WHERE NOT (dependent_ns.nspname = source_ns.nspname
                  AND dependent_view.relname = source_table.relname)
            """.formatted(viewName);


        try (DsProxyStatement getDependencyStatement = createStatement();
            DsProxyResultSet getDependencyResultSet = getDependencyStatement.executeQuery(depQuery)) {
          while (getDependencyResultSet.next()) {
            String referencedOwner = getDependencyResultSet.getString("referenced_object_schema");
            // Schema and type stay as the query returns them, with the schema uppercased. Only the
            // name passes through identifierToLower.
            String referencedName = identifierToLower(getDependencyResultSet.getString("referenced_object_name"));
            String referencedType = getDependencyResultSet.getString("referenced_object_type");
            depList.add(new DsProxyDatabaseObject(referencedOwner, referencedName, referencedType));
          }
        }
      } catch (Exception e) {
        // no way to get the data
        canGetDependencies = false;
      } finally {
        // Runs whether or not reading succeeded, and errors are ignored. Outside auto-commit the
        // rollback that follows would also undo the view.
        try (DsProxyPreparedStatement dropViewStatement = prepareStatement("DROP VIEW \"" + viewName + "\"")) {
          dropViewStatement.execute();
        } catch (Exception e) {
          // ignore errors while dropping the helper view
        }
        try {
          // Rolls back the work done by this method to its savepoint; under autocommit there is
          // none. Errors from the rollback are ignored.
          if (savepoint != null) {
            // The rollback happens before the release, because releasing first would discard the
            // savepoint the rollback needs.
            rollback(savepoint);
            releaseSavepoint(savepoint);
          }
        } catch (Exception e) {
          // nothing to do
        }
      }
    }

    if (!canGetDependencies) {
      // Null means the dependencies could not be determined, unlike an empty list, which means the
      // statement references nothing. Rows read before a failure are discarded.
      return null;
    }

    return depList;
  }
}
