package de.ixvinix.dsproxy.snowflake;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyDatabaseMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class DsProxySnowflakeDatabaseMetaData extends DsProxyDatabaseMetaData {

	/**
	 * The cache is static, so it is shared by every connection and never cleared. It holds the
	 * rows of each lookup, read once from the driver's result set, which is then closed; every
	 * call gets its own copy with its own cursor.
	 */
	private static Map<String, CachedRowSet> cachedColumns = new ConcurrentHashMap<String, CachedRowSet>();
	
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
		String key = nvl(catalog) + "_" + nvl(schemaPattern) + "_" + nvl(tableNamePattern) + "_" + nvl(columnNamePattern);
		CachedRowSet res = cachedColumns.get(key);
		
		if (res == null) {
			res = RowSetProvider.newFactory().createCachedRowSet();
			try (ResultSet physicalColumns = physicalDatabaseMetaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern)) {
				res.populate(physicalColumns);
			}
			cachedColumns.put(key, res);
		}
		
		return res.createCopy();
	}
	
	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		// We always respond with no rows
		return getConnection().createResultSet(null, null);
	}
}
