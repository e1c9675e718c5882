/*
 * Each execute method stores the SQL through setSql and then runs the field this.sql on the
 * physical statement, so any change setSql makes to the text is what reaches the database.
 */
package de.ixvinix.dsproxy.snowflake;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyResultSet;
import de.ixvinix.dsproxy.DsProxyStatement;

import java.sql.Connection;
import java.sql.SQLException;

public class DsProxySnowflakeStatement extends DsProxyStatement {

	public DsProxySnowflakeStatement(DsProxyConnection connection, Connection physicalConnection) throws SQLException {
		super(connection, physicalConnection);
	}
	
	@Override
	public DsProxyResultSet executeQuery(String sql) throws SQLException {
		setSql(sql);
		return createResultSet(physicalStatement.executeQuery(this.sql));
	}
	
	@Override
	public int executeUpdate(String sql) throws SQLException {
		setSql(sql);
		return physicalStatement.executeUpdate(this.sql);
	}		
	
	@Override
	public boolean execute(String sql) throws SQLException {
		setSql(sql);
		return physicalStatement.execute(this.sql);
	}

}
