/*
 * Prefixes every non-null SQL text with a semicolon before handing it to the base prepared
 * statement; the SQL Server connection creates this type in createDsProxyPreparedStatement.
 */
package de.ixvinix.dsproxy.sqlserver;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyPreparedStatement;

import java.sql.Connection;
import java.sql.SQLException;

public class DsProxySqlServerPreparedStatement extends DsProxyPreparedStatement
{
    public DsProxySqlServerPreparedStatement(DsProxyConnection connection, Connection physicalConnection) throws SQLException
    {
        super(connection, physicalConnection);
    }

    @Override
    public void setSql(String sql) throws SQLException
    {
        // null passes through unchanged, while "SELECT 1" is stored as ";SELECT 1".
        if (sql == null)
        {
            super.setSql(sql);
        }
        else
        {
            super.setSql(";" + sql);
        }
    }
}
