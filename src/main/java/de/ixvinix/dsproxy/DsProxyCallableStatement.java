/*
 * Wraps a driver CallableStatement so callers work through the proxy connection while most calls
 * reach one driver statement. One of the open overloads must run first. It prepares the call on
 * the physical connection and points the inherited physicalPreparedStatement and physicalStatement
 * at the same object, so superclass methods and the ones here act on one driver statement. Most
 * getters and setters forward unchanged. Blob, Array, NClob and SQLXML results are recorded with
 * the proxy connection through addResource. Clob reads and name-based Clob writes go through the
 * connection's clob provider instead of the driver.
 */
package de.ixvinix.dsproxy;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class DsProxyCallableStatement extends DsProxyPreparedStatement implements CallableStatement {

	/**
	 * Driver statement behind this proxy. It stays null until an open overload runs, so any
	 * delegating method called before open ends in a NullPointerException. After open it is the
	 * same object as the inherited physicalPreparedStatement and physicalStatement.
	 */
	private CallableStatement physicalCallableStatement = null;
	
	/**
	 * Only hands both connections to the superclass. physicalCallableStatement is not set here, so
	 * open has to follow before the statement is used.
	 */
	public DsProxyCallableStatement(DsProxyConnection connection, Connection physicalConnection) throws SQLException {
		super(connection, physicalConnection);
	}

	/**
	 * Prepares the call with the driver's default result set settings. sql is stored first, so if
	 * prepareCall throws, sql already holds the new text while the three physical references keep
	 * whatever they held before.
	 */
	@Override
	public void open(String sql) throws SQLException {
		this.sql = sql;
		physicalCallableStatement = this.physicalConnection.prepareCall(sql);
		// Pointing the inherited references at the same driver object lets superclass methods that
		// use physicalPreparedStatement or physicalStatement act on this prepared call. Without
		// these two lines they would not reach it.
		physicalPreparedStatement = physicalCallableStatement;
		physicalStatement = physicalCallableStatement;
	}
	
	/**
	 * Same as the one-argument open, but the driver builds result sets with the given type and
	 * concurrency, for example ResultSet.TYPE_SCROLL_INSENSITIVE with ResultSet.CONCUR_READ_ONLY.
	 */
	@Override
	public void open(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		this.sql = sql;
		physicalCallableStatement = this.physicalConnection.prepareCall(sql, resultSetType, resultSetConcurrency);	
		physicalPreparedStatement = physicalCallableStatement;
		physicalStatement = physicalCallableStatement;
	}

	/**
	 * Adds holdability to the type and concurrency passed to prepareCall. The reference wiring
	 * below is the same as in the other two overloads.
	 */
	@Override
	public void open(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		this.sql = sql;
		physicalCallableStatement = this.physicalConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);	
		physicalPreparedStatement = physicalCallableStatement;
		physicalStatement = physicalCallableStatement;
	}
	
	/**
	 * Out parameters are registered on the driver statement before execution so that the getters
	 * below can read them back afterwards. All six overloads, by index or by name, forward their
	 * arguments unchanged.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		physicalCallableStatement.registerOutParameter(parameterIndex, sqlType);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		physicalCallableStatement.registerOutParameter(parameterIndex, sqlType, scale);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		physicalCallableStatement.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	/**
	 * Name-based registration relies on the driver resolving parameterName against the called
	 * procedure. Nothing here maps names to indexes.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		physicalCallableStatement.registerOutParameter(parameterName, sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		physicalCallableStatement.registerOutParameter(parameterName, sqlType, scale);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		physicalCallableStatement.registerOutParameter(parameterName, sqlType, typeName);
	}

	/**
	 * Refers to the last value read from the driver statement, so it has to be called right after
	 * the getter whose value it checks.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		return physicalCallableStatement.wasNull();
	}

	/**
	 * From here on, the index-based getters return the driver's value as is, with no wrapping or
	 * registration. The exceptions are the Blob, Clob, Array, NClob and SQLXML getters.
	 */
	@Override
	public String getString(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getString(parameterIndex);
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getBoolean(parameterIndex);
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getByte(parameterIndex);
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getShort(parameterIndex);
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getInt(parameterIndex);
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getLong(parameterIndex);
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getFloat(parameterIndex);
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getDouble(parameterIndex);
	}

    /**
     * Deprecated in the JDBC interface. The scale is passed to the driver unchanged, with no
     * rounding done here.
     */
    @Override
    @Deprecated
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		return physicalCallableStatement.getBigDecimal(parameterIndex, scale);
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getBytes(parameterIndex);
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getDate(parameterIndex);
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getTime(parameterIndex);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getTimestamp(parameterIndex);
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getObject(parameterIndex);
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getBigDecimal(parameterIndex);
	}

	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
		return physicalCallableStatement.getObject(parameterIndex, map);
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getRef(parameterIndex);
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		// The driver's own Blob is returned, not a wrapper, after being recorded with the proxy
		// connection through addResource.
		Blob ret = physicalCallableStatement.getBlob(parameterIndex);
		getConnection().addResource(ret);
		return ret;
	}

	/**
	 * Unlike the other large-object getters, the Clob is not taken from the driver here. The
	 * connection's clob provider receives the driver statement and the index, and its result is
	 * returned as is.
	 */
	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		return getConnection().getDsProxyClobProvider().getClob(physicalCallableStatement, parameterIndex);
	}

	/**
	 * Array results are recorded with the connection through addResource in the same way as
	 * getBlob.
	 */
	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		Array ret = physicalCallableStatement.getArray(parameterIndex);
		getConnection().addResource(ret);
		return ret;
	}

	/**
	 * The Calendar variants pass the calendar through so the driver can use its time zone to build
	 * the date, time or timestamp.
	 */
	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		return physicalCallableStatement.getDate(parameterIndex, cal);
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return physicalCallableStatement.getTime(parameterIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		return physicalCallableStatement.getTimestamp(parameterIndex, cal);
	}

	/**
	 * URL results are returned without registration, like the other plain values.
	 */
	@Override
	public URL getURL(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getURL(parameterIndex);
	}

	/**
	 * From here on, the name-based setters forward straight to the driver statement. Only the
	 * setClob overloads route through the clob provider instead.
	 */
	@Override
	public void setURL(String parameterName, URL val) throws SQLException {
		physicalCallableStatement.setURL(parameterName, val);
	}

	/**
	 * sqlType is a java.sql.Types constant that the driver uses to bind a typed SQL NULL under the
	 * parameter name.
	 */
	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		physicalCallableStatement.setNull(parameterName, sqlType);
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		physicalCallableStatement.setBoolean(parameterName, x);
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException {
		physicalCallableStatement.setByte(parameterName, x);
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException {
		physicalCallableStatement.setShort(parameterName, x);
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException {
		physicalCallableStatement.setInt(parameterName, x);
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException {
		physicalCallableStatement.setLong(parameterName, x);
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException {
		physicalCallableStatement.setFloat(parameterName, x);
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException {
		physicalCallableStatement.setDouble(parameterName, x);
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		physicalCallableStatement.setBigDecimal(parameterName, x);
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException {
		physicalCallableStatement.setString(parameterName, x);
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		physicalCallableStatement.setBytes(parameterName, x);
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException {
		physicalCallableStatement.setDate(parameterName, x);
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException {
		physicalCallableStatement.setTime(parameterName, x);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		physicalCallableStatement.setTimestamp(parameterName, x);
	}

	/**
	 * The int-length stream setters forward the length as given. The long-length and length-less
	 * overloads follow further down.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		physicalCallableStatement.setAsciiStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		physicalCallableStatement.setBinaryStream(parameterName, x, length);
	}

	/**
	 * Target type and scale are forwarded to the driver, which does any conversion of x.
	 */
	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {		
		physicalCallableStatement.setObject(parameterName, x, targetSqlType, scale);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		physicalCallableStatement.setObject(parameterName, x, targetSqlType);
	}

	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		physicalCallableStatement.setObject(parameterName, x);
	}

	/**
	 * The reader is handed to the driver unread, so the driver consumes it.
	 */
	@Override
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		physicalCallableStatement.setCharacterStream(parameterName, reader, length);		
	}

	/**
	 * The Calendar setters forward the calendar so the driver uses its time zone when storing the
	 * value.
	 */
	@Override
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		physicalCallableStatement.setDate(parameterName, x, cal);		
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {		
		physicalCallableStatement.setTime(parameterName, x, cal);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		physicalCallableStatement.setTimestamp(parameterName, x, cal);		
	}

	/**
	 * typeName names a user-defined or REF type, which the driver needs when binding a typed NULL
	 * of that kind.
	 */
	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {		
		physicalCallableStatement.setNull(parameterName, sqlType, typeName);
	}

	/**
	 * The name-based getters mirror the index-based ones. Plain values forward directly, Blob,
	 * Array, NClob and SQLXML results are registered, and Clob goes through the provider.
	 */
	@Override
	public String getString(String parameterName) throws SQLException {
		return physicalCallableStatement.getString(parameterName);
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		return physicalCallableStatement.getBoolean(parameterName);
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		return physicalCallableStatement.getByte(parameterName);
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		return physicalCallableStatement.getShort(parameterName);
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		return physicalCallableStatement.getInt(parameterName);
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		return physicalCallableStatement.getLong(parameterName);
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		return physicalCallableStatement.getFloat(parameterName);
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		return physicalCallableStatement.getDouble(parameterName);
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		return physicalCallableStatement.getBytes(parameterName);
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		return physicalCallableStatement.getDate(parameterName);
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		return physicalCallableStatement.getTime(parameterName);
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return physicalCallableStatement.getTimestamp(parameterName);
	}

	@Override
	public Object getObject(String parameterName) throws SQLException {
		return physicalCallableStatement.getObject(parameterName);
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return physicalCallableStatement.getBigDecimal(parameterName);
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		return physicalCallableStatement.getObject(parameterName, map);
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		return physicalCallableStatement.getRef(parameterName);
	}

	/**
	 * Same registration as getBlob by index: the driver Blob is recorded with the connection and
	 * returned unwrapped.
	 */
	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		Blob ret = physicalCallableStatement.getBlob(parameterName);
		getConnection().addResource(ret);
		return ret;
	}

	/**
	 * Name-based Clob reads also go to the clob provider, which receives the driver statement and
	 * the parameter name.
	 */
	@Override
	public Clob getClob(String parameterName) throws SQLException {
		return getConnection().getDsProxyClobProvider().getClob(physicalCallableStatement, parameterName);
	}

	/**
	 * Registered with the connection like the index-based getArray.
	 */
	@Override
	public Array getArray(String parameterName) throws SQLException {
		Array ret = physicalCallableStatement.getArray(parameterName);
		getConnection().addResource(ret);
		return ret;
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return physicalCallableStatement.getDate(parameterName, cal);
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return physicalCallableStatement.getTime(parameterName, cal);
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		return physicalCallableStatement.getTimestamp(parameterName, cal);
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		return physicalCallableStatement.getURL(parameterName);
	}

	/**
	 * RowId values come back from the driver unregistered, unlike the large-object types.
	 */
	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getRowId(parameterIndex);
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		return physicalCallableStatement.getRowId(parameterName);
	}

	/**
	 * RowId is bound directly on the driver statement, so the value has to be one the driver
	 * accepts.
	 */
	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		physicalCallableStatement.setRowId(parameterName, x);
	}

	@Override
	public void setNString(String parameterName, String value) throws SQLException {
		physicalCallableStatement.setNString(parameterName, value);
	}

	/**
	 * length is a long here and is forwarded unchanged, so no narrowing to int happens in this
	 * method.
	 */
	@Override
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		physicalCallableStatement.setNCharacterStream(parameterName, value, length);
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException {
		physicalCallableStatement.setNClob(parameterName, value);
	}

	/**
	 * Clob writes by name go to the connection's clob provider together with the driver statement,
	 * reader and length, and the provider decides how the value is bound. NClob writes below still
	 * go straight to the driver.
	 */
	@Override
	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		getConnection().getDsProxyClobProvider().setClob(physicalCallableStatement, parameterName, reader, length);
	}

	/**
	 * Blob streams are bound directly on the driver statement, with no provider involved.
	 */
	@Override
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		physicalCallableStatement.setBlob(parameterName, inputStream, length);
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		physicalCallableStatement.setNClob(parameterName, reader, length);
	}

	/**
	 * NClob results are registered with the connection in the same way as Blob results, although
	 * NClob extends Clob and Clob results go through the provider.
	 */
	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		NClob ret = physicalCallableStatement.getNClob(parameterIndex);
		getConnection().addResource(ret);
		return ret;
	}

	/**
	 * Name-based counterpart of the getter above, with the same registration.
	 */
	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		NClob ret = physicalCallableStatement.getNClob(parameterName);
		getConnection().addResource(ret);
		return ret;
	}

	/**
	 * The SQLXML argument is passed to the driver as is, with no registration.
	 */
	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		physicalCallableStatement.setSQLXML(parameterName, xmlObject);
	}

	/**
	 * SQLXML results are recorded with the connection through addResource before being returned.
	 */
	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		SQLXML ret = physicalCallableStatement.getSQLXML(parameterIndex);
		getConnection().addResource(ret);
		return ret;
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		SQLXML ret = physicalCallableStatement.getSQLXML(parameterName);
		getConnection().addResource(ret);
		return ret;
	}

	/**
	 * National-character strings are plain values and are returned as the driver gives them.
	 */
	@Override
	public String getNString(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getNString(parameterIndex);
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		return physicalCallableStatement.getNString(parameterName);
	}

	/**
	 * Readers from these getters are handed back without registration.
	 */
	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getNCharacterStream(parameterIndex);
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return physicalCallableStatement.getNCharacterStream(parameterName);
	}

	/**
	 * Character streams are returned from the driver unregistered, even though the Clob getters
	 * for the same parameter go through the provider.
	 */
	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		return physicalCallableStatement.getCharacterStream(parameterIndex);
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		return physicalCallableStatement.getCharacterStream(parameterName);
	}

	/**
	 * Blob objects are bound directly, so a Blob obtained from getBlob, which is the driver's own
	 * object, can be passed back unchanged.
	 */
	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		physicalCallableStatement.setBlob(parameterName, x);
	}

	/**
	 * A Clob argument, which may be a DsProxyClob wrapper, goes to the provider together with the
	 * driver statement rather than straight to the driver.
	 */
	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		getConnection().getDsProxyClobProvider().setClob(physicalCallableStatement, parameterName, x);
	}

	/**
	 * The long-length stream setters forward the length unchanged to the driver.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		physicalCallableStatement.setAsciiStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		physicalCallableStatement.setBinaryStream(parameterName, x, length);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		physicalCallableStatement.setCharacterStream(parameterName, reader, length);
	}

	/**
	 * In the overloads without a length, the driver reads the stream up to its end.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		physicalCallableStatement.setAsciiStream(parameterName, x);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		physicalCallableStatement.setBinaryStream(parameterName, x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		physicalCallableStatement.setCharacterStream(parameterName, reader);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		physicalCallableStatement.setNCharacterStream(parameterName, value);
	}

	/**
	 * A Clob given as a reader without a length is also routed through the provider, matching the
	 * other name-based setClob overloads.
	 */
	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException {
		getConnection().getDsProxyClobProvider().setClob(physicalCallableStatement, parameterName, reader);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		physicalCallableStatement.setBlob(parameterName, inputStream);
	}

	/**
	 * NClob from a reader goes directly to the driver, unlike setClob above.
	 */
	@Override
	public void setNClob(String parameterName, Reader reader) throws SQLException {
		physicalCallableStatement.setNClob(parameterName, reader);
	}

	/**
	 * The driver does the conversion to type. The result is not registered, even if it is a
	 * large-object type.
	 */
	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {	
		return physicalCallableStatement.getObject(parameterName, type);
	}

	/**
	 * Index-based counterpart. The driver's result is returned unchanged.
	 */
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		return physicalCallableStatement.getObject(parameterIndex, type);
	}
}
