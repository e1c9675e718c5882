/*
 * Passes execute, executeQuery and executeUpdate straight to the physical statement, wrapping only
 * query results. setString turns text into numbers when the bound parameter has a numeric SQL
 * type, using parameter metadata read once and kept.
 */
package de.ixvinix.dsproxy.snowflake;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyPreparedStatement;
import de.ixvinix.dsproxy.DsProxyResultSet;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

public class DsProxySnowflakePreparedStatement extends DsProxyPreparedStatement {

	private ParameterMetaData parameterMetaData;
	
	public DsProxySnowflakePreparedStatement(DsProxyConnection connection, Connection physicalConnection) throws SQLException {
		super(connection, physicalConnection);
	}
	
	@Override
	public boolean execute() throws SQLException {
		return physicalPreparedStatement.execute();
	}
	
	@Override
	public DsProxyResultSet executeQuery() throws SQLException {
		return createResultSet(physicalPreparedStatement.executeQuery());
	}
	
	@Override
	public int executeUpdate() throws SQLException {
		return physicalPreparedStatement.executeUpdate();
	}	
	
	/**
	 * Tries long first, then decimal: "42" gives a Long, "1.5" or "9223372036854775808" a
	 * BigDecimal, and "abc" or null gives null.
	 */
	private Number toNumber(String value) {
		Number result = null;
		try {
			if (value != null) {
				result = Long.parseLong(value);
			}
		} catch (NumberFormatException e) {
			try {
				result = new BigDecimal(value);
			} catch (NumberFormatException e2) {}
		}
		return result;
	}
	
	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		// The metadata is read on the first setString and reused for every later call on this
		// statement.
		if (parameterMetaData == null) {
			parameterMetaData = physicalPreparedStatement.getParameterMetaData();
		}
		// For numeric parameters the string is bound as a long, or as a decimal where it has a
		// fraction such as "1.5".
		if (Arrays.asList(Types.BIGINT, Types.DECIMAL, Types.DOUBLE, Types.FLOAT, Types.INTEGER, 
						  Types.NUMERIC, Types.REAL, Types.SMALLINT, Types.TINYINT).contains(parameterMetaData.getParameterType(parameterIndex))) {
			
			if (x == null) {
				physicalPreparedStatement.setNull(parameterIndex, parameterMetaData.getParameterType(parameterIndex));
			} else {
				// toNumber returns null for text that is no number, which is then bound as NULL of the
				// parameter's type.
				physicalPreparedStatement.setObject(parameterIndex, toNumber(x), parameterMetaData.getParameterType(parameterIndex));
			}
		} else {
			// Parameters of any other type get the text unchanged.
			physicalPreparedStatement.setString(parameterIndex, x);
		}
	}
}
