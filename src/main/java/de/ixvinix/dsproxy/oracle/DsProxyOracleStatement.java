/*
 * Wraps a statement for Oracle connections: setSql rewrites generic column types to Oracle types
 * when the connection's data-type mapping is "ixvinix", and otherwise passes the text unchanged to
 * the base class.
 */
package de.ixvinix.dsproxy.oracle;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyStatement;

import java.sql.Connection;
import java.sql.SQLException;

public class DsProxyOracleStatement extends DsProxyStatement {

	public DsProxyOracleStatement(DsProxyConnection connection,
			Connection physicalConnection) throws SQLException {
		super(connection, physicalConnection);
	}
	
	@Override
	public void setSql(String sql) throws SQLException {
		// A null text skips the rewrite. VARCHAR2 produced by the first replacement is not turned
		// into CLOB, because the trailing 2 breaks the word boundary of the bare-VARCHAR pattern.
		if (sql != null && "ixvinix".equals(connection.getUseMapDataType())) {
			// VARCHAR(xx) wird zu VARCHAR2(xx), VARCHAR ohne Laenge zu CLOB
			sql = sql.replaceAll("\\bVARCHAR\\b\\s*\\(", "VARCHAR2(").replaceAll("\\bVARCHAR\\b", "CLOB");
			// BIGINT wird zu NUMBER
			sql = sql.replaceAll("\\bBIGINT\\b", " NUMBER");

			// The WITH TIME ZONE form must be replaced before the bare TIMESTAMP form. Otherwise
			// "sqdv_valid_from_dt TIMESTAMP WITH TIME ZONE" would become "sqdv_valid_from_dt DATE
			// WITH TIME ZONE".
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
}
