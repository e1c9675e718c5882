/*
 * Adapts the generic proxy connection to Snowflake. Before the base constructor runs, the
 * connection properties get allowPutGet, which the bulk batch's PUT statement needs. Call escape
 * syntax is switched off and a generic clob provider is installed. The factory methods wrap the
 * same physical connection in the Snowflake statement, prepared statement, metadata and batch
 * classes, and the batch comes back already opened. Two dependency lookups are offered: a catalog
 * query matching views to tables by name, and a call to a table function that analyses a
 * statement's SQL text.
 */
package de.ixvinix.dsproxy.snowflake;

import de.ixvinix.dsproxy.DsProxyBatch;
import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyDatabaseObject;
import de.ixvinix.dsproxy.DsProxyPreparedStatement;
import de.ixvinix.dsproxy.DsProxyResultSet;
import de.ixvinix.dsproxy.generic.DsProxyGenericClobProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DsProxySnowflakeConnection extends DsProxyConnection {

	public DsProxySnowflakeConnection(String url, String physicalUrl, Properties info) throws SQLException {
		// addAllowPutGet is static so it can run inside the super call; it puts the entry into the
		// caller's Properties object itself.
		super(url, physicalUrl, addAllowPutGet(info));
		setUseEscapeSyntaxForCall(false);
		setDsProxyClobProvider(new DsProxyGenericClobProvider(this));
	}
	
	private static Properties addAllowPutGet(Properties info) {
		info.put("allowPutGet", "true");
		return info;
	}
	
	@Override
	public DsProxySnowflakeStatement createDsProxyStatement() throws SQLException {
		return new DsProxySnowflakeStatement(this, this.getPhysicalCon());
	}	
	
	@Override
	public DsProxySnowflakePreparedStatement createDsProxyPreparedStatement() throws SQLException {
		return new DsProxySnowflakePreparedStatement(this, this.getPhysicalCon());
	}

	@Override
	public DsProxySnowflakeDatabaseMetaData createDsProxyDatabaseMetaData() throws SQLException {
		return new DsProxySnowflakeDatabaseMetaData(this, this.getPhysicalCon());
	}
	
	@Override
	public DsProxyBatch createDsProxyBatch(String schemaName, String tableName, String[] columnNames, int batchSize, boolean useBulk) throws SQLException {
		DsProxyBatch dsProxyBatch = new DsProxySnowflakeBatch(this, this.getPhysicalCon(), schemaName, tableName, columnNames, batchSize, useBulk);
		// Opening here means that in bulk mode the CSV file and the PUT and COPY statements exist
		// before the first row is appended.
		dsProxyBatch.open();
		return dsProxyBatch;
	}
	
	@Override
	public String getObjectDependencyStatement(String schemas) throws SQLException {
		// Views (VV_/VD_) are matched to their base tables (TV_) by the name after the prefix
		final String DEPENDENCY_QUERY = "    SELECT vw.table_schema object_owner\n"
				                      + "         , vw.table_name object_name\n"
				                      + "         , 'VIEW' object_type\n"
				                      + "         , tab.table_schema referenced_object_owner\n"
					                  + "         , tab.table_name referenced_object_name\n"
					                  + "         , 'TABLE' referenced_object_type\n"
					                  + "         , NULL referenced_connection\n"
					                  + "     FROM information_schema.tables tab\n"
					                  + "     JOIN information_schema.tables vw\n"
					                  + "       ON tab.table_catalog = vw.table_catalog\n"
					                  + "      AND tab.table_schema = vw.table_schema\n"
					                  + "      AND SUBSTR(tab.table_name, 4) = SUBSTR(vw.table_name, 4)\n"
					                  + "    WHERE tab.table_schema IN ${schema_list}\n"
					                  + "      AND vw.table_schema = tab.table_schema\n"
					                  + "      AND tab.table_type = 'BASE TABLE'\n"
					                  + "      AND UPPER(SUBSTR(tab.table_name, 1, 3)) = 'TV_'\n"
					                  + "      AND vw.table_type = 'VIEW'\n"
					                  + "      AND UPPER(SUBSTR(vw.table_name, 1, 3)) IN ('VV_', 'VD_')\n";
		// schemas is placed verbatim in the parentheses, e.g. "'A','B'" gives IN ('A','B'); table
		// TV_ORDERS then pairs with views VV_ORDERS and VD_ORDERS.
		return DEPENDENCY_QUERY.replace("${schema_list}", "(" + schemas + ")");
	}

	/**
	 * Passes the SQL text to util.get_dependencies and turns each returned row into an object with
	 * owner, name and type. Any exception yields null rather than a list, so callers must tell
	 * null (failure) from an empty list (no dependencies).
	 */
	public List<DsProxyDatabaseObject> doGetQueryDependenciesV2(String SQLStatement) throws SQLException {
	
		List<DsProxyDatabaseObject> depList = new ArrayList<DsProxyDatabaseObject>();
		String depQuery = "SELECT * FROM TABLE(util.get_dependencies(?))";

		// try-with-resources closes the prepared statement when the loop ends or fails.
		try (DsProxyPreparedStatement getDependencyStatement = this.createDsProxyPreparedStatement()) {
			getDependencyStatement.open(depQuery);
			getDependencyStatement.setString(1, SQLStatement);
			DsProxyResultSet getDependencyResultSet = getDependencyStatement.executeQuery();
			while (getDependencyResultSet.next()) {
				String referencedOwner = getDependencyResultSet.getString("REFERENCED_SCHEMA_NAME");
				// ID is upper case
				String referencedName = identifierToLower(getDependencyResultSet.getString("REFERENCED_OBJECT_NAME"));
								
				// Owner and type are kept as returned; only the name goes through
				// identifierToLower.
				String referencedType = getDependencyResultSet.getString("REFERENCED_OBJECT_TYPE");
				depList.add(new DsProxyDatabaseObject(referencedOwner, referencedName, referencedType));
			}
		} catch (Exception e) {
			return null;
		}
		return depList;
	}
}
