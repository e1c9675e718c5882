/*
 * Serves the proxy's clob calls for drivers that keep clob columns as character strings. Reads
 * fetch the column or out parameter as a string and wrap it in a SerialClob inside a DsProxyClob
 * tied to getDsProxyConnection. Writes that pass a Clob turn it into its full text with toText.
 * Writes that pass a Reader go straight to the character-stream setters. Nulls are bound as
 * VARCHAR. createClob instead wraps an empty DsProxyGenericClob, so text can be written into it
 * before it is bound.
 */
package de.ixvinix.dsproxy.generic;

import de.ixvinix.dsproxy.DsProxyClob;
import de.ixvinix.dsproxy.DsProxyClobProvider;
import de.ixvinix.dsproxy.DsProxyConnection;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.rowset.serial.SerialClob;

/**
 * Clob provider for drivers that keep clob text as character data: values are read and written
 * as strings, and the clobs handed out are in-memory clobs; those from createClob grow as text is
 * written into them.
 */
public class DsProxyGenericClobProvider extends DsProxyClobProvider {

    public DsProxyGenericClobProvider(DsProxyConnection con) {
        super(con);
    }

    private DsProxyClob toClob(String text) throws SQLException {
        // A SQL NULL string becomes a null clob, not an empty one. The test expects null from
        // getClob for the row inserted with setNull.
        return text == null ? null : DsProxyClob.createDsProxyClob(getDsProxyConnection(), new SerialClob(text.toCharArray()));
    }

    private static String toText(Clob x) throws SQLException {
        // Reads the whole text from position 1, so the value is bound as one string rather than
        // streamed. A null Clob stays null.
        return x == null ? null : x.getSubString(1, (int) x.length());
    }

    @Override
    public DsProxyClob createClob() throws SQLException {
        // Starts empty. setString(1, text) fills it, as the test does before binding the clob to
        // an INSERT.
        return DsProxyClob.createDsProxyClob(getDsProxyConnection(), new DsProxyGenericClob());
    }

    @Override
    public DsProxyClob getClob(ResultSet resultSet, int columnIndex) throws SQLException {
        return toClob(resultSet.getString(columnIndex));
    }

    @Override
    public DsProxyClob getClob(ResultSet resultSet, String columnLabel) throws SQLException {
        return toClob(resultSet.getString(columnLabel));
    }

    @Override
    public DsProxyClob getClob(CallableStatement callableStatement, int parameterIndex) throws SQLException {
        return toClob(callableStatement.getString(parameterIndex));
    }

    @Override
    public DsProxyClob getClob(CallableStatement callableStatement, String parameterName) throws SQLException {
        return toClob(callableStatement.getString(parameterName));
    }

    @Override
    public void updateClob(ResultSet resultSet, int columnIndex, Clob x) throws SQLException {
        // The clob's full text is written as an ordinary string column value.
        resultSet.updateString(columnIndex, toText(x));
    }

    @Override
    public void updateClob(ResultSet resultSet, String columnLabel, Clob x) throws SQLException {
        resultSet.updateString(columnLabel, toText(x));
    }

    @Override
    public void updateClob(ResultSet resultSet, int columnIndex, Reader reader, long length) throws SQLException {
        // The reader is passed on unread; the driver consumes it with the given length.
        resultSet.updateCharacterStream(columnIndex, reader, length);
    }

    @Override
    public void updateClob(ResultSet resultSet, String columnLabel, Reader reader, long length) throws SQLException {
        resultSet.updateCharacterStream(columnLabel, reader, length);
    }

    @Override
    public void updateClob(ResultSet resultSet, int columnIndex, Reader reader) throws SQLException {
        // Without a length, the driver reads the reader up to its end.
        resultSet.updateCharacterStream(columnIndex, reader);
    }

    @Override
    public void updateClob(ResultSet resultSet, String columnLabel, Reader reader) throws SQLException {
        resultSet.updateCharacterStream(columnLabel, reader);
    }

    @Override
    public void setClob(CallableStatement callableStatement, String parameterName, Clob x) throws SQLException {
        // Callable parameters named by parameterName get the clob's full text, the same as the
        // update methods.
        callableStatement.setString(parameterName, toText(x));
    }

    @Override
    public void setClob(CallableStatement callableStatement, String parameterName, Reader reader, long length) throws SQLException {
        callableStatement.setCharacterStream(parameterName, reader, length);
    }

    @Override
    public void setClob(CallableStatement callableStatement, String parameterName, Reader reader) throws SQLException {
        callableStatement.setCharacterStream(parameterName, reader);
    }

    @Override
    public void setClob(PreparedStatement preparedStatement, int parameterIndex, Clob x) throws SQLException {
        preparedStatement.setString(parameterIndex, toText(x));
    }

    @Override
    public void setClob(PreparedStatement preparedStatement, int parameterIndex, Reader reader, long length) throws SQLException {
        // The reader goes to the driver as a character stream; no DsProxyClob is built on this
        // path.
        preparedStatement.setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setClob(PreparedStatement preparedStatement, int parameterIndex, Reader reader) throws SQLException {
        preparedStatement.setCharacterStream(parameterIndex, reader);
    }

    @Override
    public void setNull(PreparedStatement preparedStatement, int parameterIndex) throws SQLException {
        // The null is typed VARCHAR to match how these drivers keep clob text.
        preparedStatement.setNull(parameterIndex, Types.VARCHAR);
    }

    @Override
    public void setNull(PreparedStatement preparedStatement, int parameterIndex, String typeName) throws SQLException {
        // typeName is passed on unchanged next to the VARCHAR type.
        preparedStatement.setNull(parameterIndex, Types.VARCHAR, typeName);
    }
}
