/*
 * Wraps Clob values from the physical connection, result sets and callable statements in
 * DsProxyClob objects tied to the proxy connection given to the constructor. It also unwraps
 * DsProxyClob arguments to their physical Clob before passing them to the driver's update and set
 * calls. Reader-based and null-setting variants go straight to the statement or result set without
 * any wrapping.
 */
package de.ixvinix.dsproxy;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

@SuppressWarnings({"java:S100", "java:S1452"})
public class DsProxyClobProvider {

    // Proxy connection shared by every DsProxyClob this provider creates; its physical connection
    // is used only by createClob.
    private DsProxyConnection con;

    public DsProxyClobProvider(DsProxyConnection con) {
        this.con = con;
    }

    public DsProxyConnection getDsProxyConnection() {
        return con;
    }

    public DsProxyClob createClob() throws SQLException {
        // The new clob is created on the physical connection, so the driver's own Clob is what
        // gets wrapped.
        return DsProxyClob.createDsProxyClob(con, con.getPhysicalCon().createClob());
    }

    public DsProxyClob getClob(ResultSet resultSet, int columnIndex) throws SQLException {
        return DsProxyClob.createDsProxyClob(con, resultSet.getClob(columnIndex));
    }

    public DsProxyClob getClob(ResultSet resultSet, String columnLabel) throws SQLException {
        return DsProxyClob.createDsProxyClob(con, resultSet.getClob(columnLabel));
    }

    // Only a DsProxyClob is unwrapped; any other Clob, including null, is passed on unchanged
    // because instanceof is false for null.
    private static Clob getPhyClob(Clob x) {
        return x instanceof DsProxyClob dsProxyClob ? dsProxyClob.getPhysicalClob() : x;
    }

    public void updateClob(ResultSet resultSet, int columnIndex, Clob x) throws SQLException {
        // The physical clob is passed because the driver receiving it expects its own Clob, not
        // the proxy wrapper.
        resultSet.updateClob(columnIndex, getPhyClob(x));
    }

    public void updateClob(ResultSet resultSet, String columnLabel, Clob x) throws SQLException {
        resultSet.updateClob(columnLabel, getPhyClob(x));
    }

    public void updateClob(ResultSet resultSet, int columnIndex, Reader reader, long length) throws SQLException {
        // Reader and length go to the driver as given, with no wrapping.
        resultSet.updateClob(columnIndex, reader, length);
    }

    public void updateClob(ResultSet resultSet, String columnLabel, Reader reader, long length) throws SQLException {
        resultSet.updateClob(columnLabel, reader, length);
    }

    public void updateClob(ResultSet resultSet, int columnIndex, Reader reader) throws SQLException {
        resultSet.updateClob(columnIndex, reader);
    }

    public void updateClob(ResultSet resultSet, String columnLabel, Reader reader) throws SQLException {
        resultSet.updateClob(columnLabel, reader);
    }

    public DsProxyClob getClob(CallableStatement callableStatement, int parameterIndex) throws SQLException {
        return DsProxyClob.createDsProxyClob(con, callableStatement.getClob(parameterIndex));
    }

    public DsProxyClob getClob(CallableStatement callableStatement, String parameterName) throws SQLException {
        return DsProxyClob.createDsProxyClob(con, callableStatement.getClob(parameterName));
    }

    public void setClob(CallableStatement callableStatement, String parameterName, Clob x) throws SQLException {
        callableStatement.setClob(parameterName, getPhyClob(x));
    }

    public void setClob(CallableStatement callableStatement, String parameterName, Reader reader, long length) throws SQLException {
        callableStatement.setClob(parameterName, reader, length);
    }

    public void setClob(CallableStatement callableStatement, String parameterName, Reader reader) throws SQLException {
        callableStatement.setClob(parameterName, reader);
    }

    public void setClob(PreparedStatement preparedStatement, int parameterIndex, Clob x) throws SQLException {
        preparedStatement.setClob(parameterIndex, getPhyClob(x));
    }

    public void setClob(PreparedStatement preparedStatement, int parameterIndex, Reader reader, long length) throws SQLException {
        preparedStatement.setClob(parameterIndex, reader, length);
    }

    public void setClob(PreparedStatement preparedStatement, int parameterIndex, Reader reader) throws SQLException {
        preparedStatement.setClob(parameterIndex, reader);
    }

    public void setNull(PreparedStatement preparedStatement, int parameterIndex) throws SQLException {
        // Types.CLOB tells the driver the SQL type of the null parameter.
        preparedStatement.setNull(parameterIndex, Types.CLOB);
    }

    public void setNull(PreparedStatement preparedStatement, int parameterIndex, String typeName) throws SQLException {
        // The typeName overload passes the type name through to the driver along with Types.CLOB.
        preparedStatement.setNull(parameterIndex, Types.CLOB, typeName);
    }
}
