package de.ixvinix.dsproxy.snowflake;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyDatabaseMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DsProxySnowflakeDatabaseMetaData extends DsProxyDatabaseMetaData {

	/**
	 * The cache is static, so it is shared by every connection and never cleared. The same
	 * ResultSet instance is returned on repeated calls, and its cursor is not reset.
	 */
	private static Map<String, ResultSet> cachedColumns = new HashMap<String, ResultSet>();
	
	public DsProxySnowflakeDatabaseMetaData(DsProxyConnection connection, Connection physicalConnection) throws SQLException {
		super(connection, physicalConnection);
	}
	
	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		return physicalDatabaseMetaData.getTables(catalog, schemaPattern, tableNamePattern, types);
	}
	
	private String nvl(String value) {
		return value == null ? "" : value;
	}
	
	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		// Result sets are cached per combination of the lookup arguments
		ResultSet res = cachedColumns.get(nvl(catalog) + "_" + nvl(schemaPattern) + "_" + nvl(tableNamePattern) + "_" + nvl(columnNamePattern));
		
		if (res == null) {
			res = physicalDatabaseMetaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
			cachedColumns.put(nvl(catalog) + "_" + nvl(schemaPattern) + "_" + nvl(tableNamePattern) + "_" + nvl(columnNamePattern), res);
		}
		
		return res;
	}
	
	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		// We always respond with no rows
		return getConnection().createResultSet(null, null);
	}
}
