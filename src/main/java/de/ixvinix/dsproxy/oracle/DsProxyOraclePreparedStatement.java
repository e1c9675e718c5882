package de.ixvinix.dsproxy.oracle;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyPreparedStatement;

import java.sql.Connection;
import java.sql.SQLException;

public class DsProxyOraclePreparedStatement extends DsProxyPreparedStatement {

	public DsProxyOraclePreparedStatement(DsProxyConnection connection,
			Connection physicalConnection) throws SQLException {
		super(connection, physicalConnection);
	}

	@Override
	public void close() throws SQLException {
		super.close();
	}

    /**
     * Rewrites generic DDL types into Oracle types only when the connection's data-type mapping is
     * set to "ixvinix". For example, VARCHAR(20) becomes VARCHAR2(20), and a bare VARCHAR
     * becomes CLOB.
     */
    @Override
	public void setSql(String sql) throws SQLException {
		if (sql != null && "ixvinix".equals(connection.getUseMapDataType())) {
			// VARCHAR(xx) wird zu VARCHAR2(xx), VARCHAR ohne Laenge zu CLOB
			sql = sql.replaceAll("\\bVARCHAR\\b\\s*\\(", "VARCHAR2(").replaceAll("\\bVARCHAR\\b", "CLOB");
			// BIGINT wird zu NUMBER
			sql = sql.replaceAll("\\bBIGINT\\b", " NUMBER");

			// The longer WITH TIME ZONE forms are replaced first so the shorter TIMESTAMP pattern
			// does not leave "WITH TIME ZONE" behind.
			sql = sql.replace("sqdv_valid_from_dt TIMESTAMP WITH TIME ZONE", "sqdv_valid_from_dt DATE");
			sql = sql.replace("sqdv_valid_from_dt TIMESTAMP", "sqdv_valid_from_dt DATE");
			sql = sql.replace("sqdv_valid_to_dt TIMESTAMP WITH TIME ZONE", "sqdv_valid_to_dt DATE");
			sql = sql.replace("sqdv_valid_to_dt TIMESTAMP", "sqdv_valid_to_dt DATE");
			sql = sql.replace("sqdv_last_change_dt TIMESTAMP WITH TIME ZONE", "sqdv_last_change_dt DATE");
			sql = sql.replace("sqdv_last_change_dt TIMESTAMP", "sqdv_last_change_dt DATE");
			super.setSql(sql);
		} else {
			super.setSql(sql);
		}
	}

	/**
	 * Batch calls go straight to the physical statement and skip the proxy's own batch handling.
	 */
	@Override
	public void addBatch() throws SQLException
	{
		physicalPreparedStatement.addBatch();
	}

	@Override
	public void clearBatch() throws SQLException
	{
		physicalStatement.clearBatch();
	}

	@Override
	public int[] executeBatch() throws SQLException
	{
		return physicalStatement.executeBatch();
	}


    String removeComments(String sql) {
        // Step 1: Remove multi-line comments /* ... */
        sql = sql.replaceAll("(?s)/\\*.*?\\*/", "");
        // Step 2: Remove single-line comments -- ...
        sql = sql.replaceAll("(?m)--.*?$", "");
        return sql.trim();
    }

}
