/*
 * Wraps a JDBC ResultSet from the underlying driver so it can be handed out in its place, tied to
 * a DsProxyStatement and, through that statement, to a DsProxyConnection. Most calls are forwarded
 * unchanged to the wrapped result set. CLOB reads and writes go through the connection's
 * DsProxyClobProvider instead, and getStatement returns the proxy statement. The wrapped result
 * set may be null, which makes an empty wrapper: next and the position tests answer false,
 * isClosed answers true, the fetch setters do nothing, and the other operations throw
 * SQLException. Closing closes the driver's result set and deregisters this wrapper from the
 * connection; it also closes the statement if setCloseStatementOnClose was called.
 */
package de.ixvinix.dsproxy;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class DsProxyResultSet implements ResultSet {
  /**
   * The driver's result set that calls are forwarded to; null makes this an empty wrapper. Each
   * method that forwards to it checks it first, and the constructor stores it without any null
   * check.
   */
  protected ResultSet physicalResultSet;
  /**
   * Proxy statement that produced this result set. getConnection reaches the connection only
   * through it, so close and the CLOB methods need it to be non-null whenever the wrapped result
   * set is present.
   */
  protected DsProxyStatement statement;
  /**
   * Starts false and can only be switched on by setCloseStatementOnClose; close reads it to decide
   * whether the statement is closed as well.
   */
  protected boolean closeStatementOnClose;

  /**
   * Stores both references as given, with no copying and no null checks; nothing is registered
   * with the connection here, and the flag for closing the statement starts off.
   */
  public DsProxyResultSet(ResultSet physicalResultSet, DsProxyStatement statement) {
    this.physicalResultSet = physicalResultSet;
    this.statement = statement;
    this.closeStatementOnClose = false;
  }

  /**
   * The connection is reached only through the statement, so a wrapper built with a null statement
   * throws NullPointerException here. close and all CLOB methods call this and share that
   * requirement.
   */
  public DsProxyConnection getConnection() throws SQLException {
    return statement.getConnection();
  }

  /**
   * One-way switch with no reset; once it is called, the next close also closes the statement.
   * Calling it more than once has the same effect as calling it once.
   */
  public void setCloseStatementOnClose() {
    closeStatementOnClose = true;
  }

  /**
   * The steps run in a fixed order and stop at the first exception. If the driver's close throws,
   * the wrapper stays registered with the connection and the statement is not closed. The field is
   * not cleared, so a second close repeats every step.
   */
  @Override
  public void close() throws SQLException {
    // An empty wrapper skips this block: it is not removed from the connection, but it still
    // closes its statement when closeStatementOnClose is set.
    if (physicalResultSet != null) {
      physicalResultSet.close();
      // Passes this wrapper, not the driver's result set, to the connection's removeResource, and
      // runs only after the driver's close has returned normally.
      getConnection().removeResource(this);
    }
    // The statement is closed last, after this result set has been closed and deregistered. A
    // null statement, which only an empty wrapper can reach here with, is skipped.
    if (closeStatementOnClose && statement != null) {
      statement.close();
    }
  }

  /**
   * An empty wrapper counts as closed from the start, even before close is called, so callers that
   * test isClosed before reading will skip it. When a driver result set is present, the answer is
   * the driver's own.
   */
  @Override
  public boolean isClosed() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.isClosed();
    } else {
      return true;
    }
  }

  /**
   * Forwarded unchanged, so column numbering and type conversion are the driver's. An empty
   * wrapper throws instead of returning a value.
   */
  @Override
  public String getString(int columnIndex) throws SQLException {
    // This is the same guard used by the data methods throughout the class: a null driver result
    // set means an empty wrapper, and the SQLException below is thrown instead of forwarding.
    if (physicalResultSet != null) {
      return physicalResultSet.getString(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label lookup is done by the driver. The wrapper keeps no column map of its own, so labels
   * resolve exactly as they do on the driver's result set.
   */
  @Override
  public String getString(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getString(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * getBoolean returns a primitive, so an SQL NULL cannot be told apart from false without calling
   * wasNull afterwards on this same wrapper.
   */
  @Override
  public boolean getBoolean(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getBoolean(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * On an empty wrapper the SQLException is thrown before any label is looked at, so an unknown
   * label gives the same error as a known one.
   */
  @Override
  public boolean getBoolean(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getBoolean(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Narrowing to byte is the driver's work; the wrapper adds only the empty-wrapper check that
   * every column getter in this class shares.
   */
  @Override
  public byte getByte(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getByte(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Out-of-range values for short are handled by the driver, because nothing is converted or
   * checked here.
   */
  @Override
  public short getShort(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getShort(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The column index is passed through as given. With JDBC numbering the first column is 1, and
   * any range check is the driver's.
   */
  @Override
  public int getInt(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getInt(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label form of getInt. Since labels and indexes both go to the same driver result set, mixing
   * the two forms on one row reads the same columns.
   */
  @Override
  public int getInt(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getInt(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Primitive result: JDBC defines an SQL NULL read through getLong as 0, so pair this call with
   * wasNull when NULL must be detected.
   */
  @Override
  public long getLong(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getLong(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public long getLong(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getLong(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Any precision lost from the column type to float is lost in the driver; nothing here rounds or
   * converts.
   */
  @Override
  public float getFloat(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getFloat(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public float getFloat(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getFloat(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Like getFloat, this is a straight pass-through with a primitive result, so NULL detection
   * again needs wasNull.
   */
  @Override
  public double getDouble(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getDouble(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public double getDouble(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getDouble(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Implements a ResultSet method deprecated in the interface. The scale, which JDBC defines as
   * the number of digits after the decimal point, is passed straight through, so a scale of 2 asks
   * for values like 12.34.
   */
  @Override
  @Deprecated
  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getBigDecimal(columnLabel, scale);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Hands back the driver's array without copying it. On an empty wrapper it throws rather than
   * returning null.
   */
  @Override
  public byte[] getBytes(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getBytes(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Returns the driver's java.sql.Date. Without a Calendar, JDBC has the driver use the JVM's
   * default time zone; the Calendar overloads further down pass a zone through instead.
   */
  @Override
  public Date getDate(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getDate(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public Date getDate(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getDate(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label form of getTime; time zone handling is the driver's default here as well, since no
   * Calendar is given.
   */
  @Override
  public Time getTime(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getTime(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Returns the driver's Timestamp object unchanged, with any fractional seconds the driver
   * supplies.
   */
  @Override
  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getTimestamp(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label form of getTimestamp, with the same empty-wrapper exception as the index form.
   */
  @Override
  public Timestamp getTimestamp(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getTimestamp(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * JDBC expects such a stream to be read fully before the next getter call on the same row. This
   * wrapper does nothing to buffer it.
   */
  @Override
  public InputStream getAsciiStream(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getAsciiStream(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Implements a method deprecated in ResultSet. Forwarding is unchanged, so whether it works is
   * up to the driver.
   */
  @Override
  @Deprecated
  public InputStream getUnicodeStream(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getUnicodeStream(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The binary stream comes straight from the driver's result set; reading it after this wrapper
   * is closed runs into the driver's closed result set.
   */
  @Override
  public InputStream getBinaryStream(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getBinaryStream(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Reports on the last value read from the driver's result set. Because the column getters here
   * forward to that same object, a getter on this wrapper followed by wasNull gives the right
   * answer. On an empty wrapper this throws rather than returning false.
   */
  @Override
  public boolean wasNull() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.wasNull();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Index form of getByte; it behaves like the label form above, including the exception on an
   * empty wrapper.
   */
  @Override
  public byte getByte(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getByte(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Index form of getShort, forwarded with no conversion in the wrapper.
   */
  @Override
  public short getShort(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getShort(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Deprecated index form with a scale. The scale is forwarded unchanged, as in the label form
   * above.
   */
  @Override
  @Deprecated
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getBigDecimal(columnIndex, scale);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The byte array is returned as the driver gives it; there is no copy and no null substitution
   * here.
   */
  @Override
  public byte[] getBytes(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getBytes(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Index form of getTime without a Calendar; see the Calendar overloads further down for an
   * explicit time zone.
   */
  @Override
  public Time getTime(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getTime(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Like the label form, the returned stream is the driver's own and should be read before moving
   * on to another column.
   */
  @Override
  public InputStream getAsciiStream(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getAsciiStream(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Deprecated index form, forwarded exactly like the label form above.
   */
  @Override
  @Deprecated
  public InputStream getUnicodeStream(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getUnicodeStream(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Index form of getBinaryStream; the stream belongs to the driver's result set and is not
   * wrapped.
   */
  @Override
  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getBinaryStream(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Warnings come only from the driver's result set; the statement's and the connection's warnings
   * are not merged in. An empty wrapper throws even though it has nothing to warn about.
   */
  @Override
  public SQLWarning getWarnings() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getWarnings();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Unlike the fetch setters, this method has no quiet path on an empty wrapper; it throws.
   */
  @Override
  public void clearWarnings() throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.clearWarnings();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The cursor name is the driver's. The proxy adds no naming of its own, so positioned updates
   * must use the name returned here.
   */
  @Override
  public String getCursorName() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getCursorName();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Returns the driver's metadata object as is, not a proxy, so column counts and names describe
   * the driver's result set. An empty wrapper has no metadata and throws, so code that inspects
   * columns before iterating must handle that.
   */
  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getMetaData();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The Java type of the returned object is chosen by the driver. This overload passes no type
   * map, unlike the Map form further down.
   */
  @Override
  public Object getObject(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getObject(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label form of getObject; the result is whatever the driver maps the column to.
   */
  @Override
  public Object getObject(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getObject(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Maps a label to the driver's column index. The index-based methods of this same wrapper accept
   * that index unchanged, because both address the same driver result set.
   */
  @Override
  public int findColumn(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.findColumn(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Returns the driver's Reader directly. CLOB-like text read this way does not pass through
   * DsProxyClobProvider, which only getClob and updateClob use.
   */
  @Override
  public Reader getCharacterStream(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getCharacterStream(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label form of getCharacterStream, equally outside the provider path.
   */
  @Override
  public Reader getCharacterStream(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getCharacterStream(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The full-precision read: no scale is passed, so the BigDecimal keeps whatever scale the driver
   * gives it.
   */
  @Override
  @Deprecated
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getBigDecimal(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label form of the full-precision BigDecimal read.
   */
  @Override
  public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getBigDecimal(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * An empty wrapper returns false on the first call, so a standard while (next()) loop runs zero
   * times and never reaches the getters that would throw. This is how an empty wrapper passes for
   * a result set with no rows.
   */
  @Override
  public boolean next() throws SQLException {
    // Empty wrapper: report that there are no more rows instead of throwing.
    if (physicalResultSet != null) {
      return physicalResultSet.next();
    } else return false;
  }

  /**
   * On an empty wrapper this test and the three below answer false, which matches what JDBC
   * specifies for a result set with no rows.
   */
  @Override
  public boolean isBeforeFirst() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.isBeforeFirst();
    } else return false;
  }

  /**
   * False on an empty wrapper, as for a driver result set that contains no rows.
   */
  @Override
  public boolean isAfterLast() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.isAfterLast();
    } else return false;
  }

  /**
   * An empty wrapper has no first row, so this returns false without touching the driver.
   */
  @Override
  public boolean isFirst() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.isFirst();
    } else return false;
  }

  /**
   * Same empty-wrapper answer as isFirst; a driver result set decides for itself, and some drivers
   * need extra work to know whether a row is the last one.
   */
  @Override
  public boolean isLast() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.isLast();
    } else return false;
  }

  /**
   * Cursor moves, unlike the position tests above, throw on an empty wrapper. Scrolling also needs
   * a scrollable driver result set, which the driver decides.
   */
  @Override
  public void beforeFirst() throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.beforeFirst();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Like beforeFirst, this throws on an empty wrapper instead of acting as a no-op.
   */
  @Override
  public void afterLast() throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.afterLast();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * first returns a boolean like next, but an empty wrapper throws here instead of answering
   * false; only next and the position tests act like a zero-row result.
   */
  @Override
  public boolean first() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.first();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Throws on an empty wrapper; on a forward-only driver result set, JDBC has the driver throw
   * instead.
   */
  @Override
  public boolean last() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.last();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Row numbers come from the driver: 1 for the first row, and 0 when there is no current row, as
   * JDBC defines it.
   */
  @Override
  public int getRow() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getRow();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The row argument is passed unchanged, including negative values, which JDBC counts from the
   * end: absolute(-1) asks for the last row.
   */
  @Override
  public boolean absolute(int row) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.absolute(row);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * rows may be positive, negative or zero; relative(0) leaves the cursor where it is. The driver
   * decides what happens when the move runs past either end.
   */
  @Override
  public boolean relative(int rows) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.relative(rows);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Backward movement needs a scrollable driver result set; the wrapper does not check getType
   * first.
   */
  @Override
  public boolean previous() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.previous();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * On an empty wrapper the hint is dropped without an error, while the matching getter throws.
   * The value is not remembered, so it does not carry over to anything later.
   */
  @Override
  public void setFetchDirection(int direction) throws SQLException {
    // There is no else branch: unlike the getters, nothing is thrown when the wrapper is empty.
    if (physicalResultSet != null) {
      physicalResultSet.setFetchDirection(direction);
    }
  }

  /**
   * Throws on an empty wrapper even though setFetchDirection accepted a value there, because that
   * value was never stored.
   */
  @Override
  public int getFetchDirection() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getFetchDirection();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Like setFetchDirection, this is a quiet no-op on an empty wrapper. A value of 0 is passed
   * through, and JDBC treats it as letting the driver choose.
   */
  @Override
  public void setFetchSize(int rows) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.setFetchSize(rows);
    }
  }

  /**
   * Reads the driver's fetch size; there is no copy in the wrapper to fall back on when the
   * wrapper is empty.
   */
  @Override
  public int getFetchSize() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getFetchSize();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Reports the driver's scrollability type, and the wrapper adds no scrolling of its own.
   * TYPE_FORWARD_ONLY here means that first, last, absolute and the like fail in the driver.
   */
  @Override
  public int getType() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getType();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Whether the update methods below can succeed depends on this driver value; the wrapper
   * forwards updates without checking it.
   */
  @Override
  public int getConcurrency() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getConcurrency();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Reports only what the driver detects about the current row; the wrapper keeps no record of
   * updates it forwarded.
   */
  @Override
  public boolean rowUpdated() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.rowUpdated();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public boolean rowInserted() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.rowInserted();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public boolean rowDeleted() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.rowDeleted();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Update methods change only the current row in the driver's result set. Nothing is written to
   * the database until updateRow or insertRow is called.
   */
  @Override
  public void updateNull(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNull(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Each update method forwards the column and value unchanged and throws on an empty wrapper,
   * just like the getters.
   */
  @Override
  public void updateBoolean(int columnIndex, boolean x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBoolean(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateByte(int columnIndex, byte x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateByte(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateShort(int columnIndex, short x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateShort(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The int value is handed over as is; range checks against the column type are left to the
   * driver.
   */
  @Override
  public void updateInt(int columnIndex, int x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateInt(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateLong(int columnIndex, long x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateLong(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateFloat(int columnIndex, float x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateFloat(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateDouble(int columnIndex, double x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateDouble(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * A null BigDecimal is forwarded like any other value; what it means for the column is up to the
   * driver.
   */
  @Override
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBigDecimal(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * String updates go straight to the driver. Only CLOB updates take the provider path, so a long
   * text column written with updateString does not pass through DsProxyClobProvider.
   */
  @Override
  public void updateString(int columnIndex, String x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateString(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The array is passed without copying, so changing it before updateRow runs would affect what
   * the driver holds, if the driver kept a reference.
   */
  @Override
  public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBytes(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * No Calendar is involved in updates here, so any time zone handling is the driver's default.
   */
  @Override
  public void updateDate(int columnIndex, Date x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateDate(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateTime(int columnIndex, Time x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateTime(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateTimestamp(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The int-length overload; the long-length and no-length overloads further down forward to the
   * matching driver methods in the same way.
   */
  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateAsciiStream(columnIndex, x, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The stream is not read or closed here; the driver consumes it, up to length bytes.
   */
  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBinaryStream(columnIndex, x, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Character-stream update with an int length; it does not go through the CLOB provider even when
   * the target column is a CLOB.
   */
  @Override
  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateCharacterStream(columnIndex, x, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Per JDBC, scaleOrLength means digits after the decimal point for decimal types and length for
   * streams or readers; for other types the driver ignores it.
   */
  @Override
  public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateObject(columnIndex, x, scaleOrLength);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Without a scale or SQL type, the driver infers the target type from the Java class of x.
   */
  @Override
  public void updateObject(int columnIndex, Object x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateObject(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The label-based update overloads mirror the index-based ones above; label resolution is the
   * driver's.
   */
  @Override
  public void updateNull(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNull(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateBoolean(String columnLabel, boolean x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBoolean(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateByte(String columnLabel, byte x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateByte(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateShort(String columnLabel, short x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateShort(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateInt(String columnLabel, int x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateInt(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateLong(String columnLabel, long x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateLong(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateFloat(String columnLabel, float x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateFloat(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateDouble(String columnLabel, double x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateDouble(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBigDecimal(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label form of updateString, which likewise bypasses the CLOB provider.
   */
  @Override
  public void updateString(String columnLabel, String x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateString(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateBytes(String columnLabel, byte[] x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBytes(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateDate(String columnLabel, Date x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateDate(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateTime(String columnLabel, Time x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateTime(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateTimestamp(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateAsciiStream(columnLabel, x, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBinaryStream(columnLabel, x, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateCharacterStream(columnLabel, reader, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label form with scaleOrLength, which carries the same meaning as in the index form.
   */
  @Override
  public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateObject(columnLabel, x, scaleOrLength);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateObject(String columnLabel, Object x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateObject(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * JDBC requires the driver's cursor to be on the insert row, reached through moveToInsertRow;
   * the row built with the update methods is then written by the driver.
   */
  @Override
  public void insertRow() throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.insertRow();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Writes the current row's pending updates through the driver. JDBC has the driver reject this
   * call while the cursor is on the insert row.
   */
  @Override
  public void updateRow() throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateRow();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Deletes the current row through the driver; whether rowDeleted later reports it is the
   * driver's choice.
   */
  @Override
  public void deleteRow() throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.deleteRow();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Reloads the current row in the driver. Per JDBC, pending updates made since the last updateRow
   * are lost.
   */
  @Override
  public void refreshRow() throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.refreshRow();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Discards pending updates to the current row in the driver; it has no effect on rows already
   * written with updateRow.
   */
  @Override
  public void cancelRowUpdates() throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.cancelRowUpdates();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Together with moveToCurrentRow, this brackets the insert sequence: move here, set columns with
   * update methods, call insertRow, then move back.
   */
  @Override
  public void moveToInsertRow() throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.moveToInsertRow();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Returns the driver's cursor to the row it was on before moveToInsertRow.
   */
  @Override
  public void moveToCurrentRow() throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.moveToCurrentRow();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Returns the proxy statement held by this wrapper, not the driver's statement, so code that
   * walks back from the result set stays within the proxy classes. An empty wrapper throws here
   * even if the statement field is set.
   */
  @Override
  public DsProxyStatement getStatement() throws SQLException {
    // The check is on the driver's result set, not on the statement field that is returned.
    if (physicalResultSet != null) {
      return statement;
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The type map is handed to the driver as is, so any custom type mapping follows the driver's
   * rules.
   */
  @Override
  public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getObject(columnIndex, map);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * REF values are returned as the driver's own objects.
   */
  @Override
  public Ref getRef(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getRef(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * BLOBs are returned as the driver's own Blob objects; only CLOBs are routed through the
   * connection's provider.
   */
  @Override
  public Blob getBlob(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getBlob(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Delegates to the connection's DsProxyClobProvider with the driver's result set and the index,
   * so the kind of Clob returned is the provider's choice. getConnection runs on every call, so a
   * non-null statement is needed.
   */
  @Override
  public Clob getClob(int columnIndex) throws SQLException {
    // getConnection here goes through the statement, so the provider used belongs to the
    // connection that made the statement.
    if (physicalResultSet != null)
      return getConnection().getDsProxyClobProvider().getClob(physicalResultSet, columnIndex);
    else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * SQL ARRAY values come back as the driver's Array objects, without wrapping.
   */
  @Override
  public Array getArray(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getArray(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label form of the type-map read, forwarded with the map unchanged.
   */
  @Override
  public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getObject(columnLabel, map);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public Ref getRef(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getRef(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label form of getBlob, which also stays outside the provider path.
   */
  @Override
  public Blob getBlob(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getBlob(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label form of the provider call. The provider receives the label, not a resolved index, so it
   * handles the label itself.
   */
  @Override
  public Clob getClob(String columnLabel) throws SQLException {
    if (physicalResultSet != null)
      return getConnection().getDsProxyClobProvider().getClob(physicalResultSet, columnLabel);
    else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label form of getArray, forwarded directly to the driver.
   */
  @Override
  public Array getArray(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getArray(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The Calendar supplies the time zone the driver uses to build the date, and it is passed
   * through unchanged.
   */
  @Override
  public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getDate(columnIndex, cal);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public Date getDate(String columnLabel, Calendar cal) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getDate(columnLabel, cal);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Same Calendar pass-through as getDate, applied to a time value.
   */
  @Override
  public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getTime(columnIndex, cal);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public Time getTime(String columnLabel, Calendar cal) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getTime(columnLabel, cal);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The Calendar gives the time zone used to interpret the stored timestamp when the database
   * keeps none.
   */
  @Override
  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getTimestamp(columnIndex, cal);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getTimestamp(columnLabel, cal);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Conversion of the column value to java.net.URL happens in the driver; per JDBC, a malformed
   * value throws SQLException.
   */
  @Override
  public URL getURL(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getURL(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public URL getURL(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getURL(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The Ref is forwarded unchanged to the driver's current row.
   */
  @Override
  public void updateRef(int columnIndex, Ref x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateRef(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateRef(String columnLabel, Ref x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateRef(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Blob updates go straight to the driver, unlike the Clob update overloads, which use the
   * provider.
   */
  @Override
  public void updateBlob(int columnIndex, Blob x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBlob(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateBlob(String columnLabel, Blob x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBlob(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Writes also go through the provider. It receives the driver's result set, the column and the
   * Clob, but not this wrapper.
   */
  @Override
  public void updateClob(int columnIndex, Clob x) throws SQLException {
    if (physicalResultSet != null)
      getConnection().getDsProxyClobProvider().updateClob(physicalResultSet, columnIndex, x);
    else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Label form of the Clob update, again handled by the provider with the label unresolved.
   */
  @Override
  public void updateClob(String columnLabel, Clob x) throws SQLException {
    if (physicalResultSet != null)
      getConnection().getDsProxyClobProvider().updateClob(physicalResultSet, columnLabel, x);
    else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Array updates are forwarded to the driver without conversion.
   */
  @Override
  public void updateArray(int columnIndex, Array x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateArray(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateArray(String columnLabel, Array x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateArray(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Row identifiers are the driver's objects and are only meaningful to the database that produced
   * them.
   */
  @Override
  public RowId getRowId(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getRowId(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public RowId getRowId(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getRowId(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateRowId(int columnIndex, RowId x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateRowId(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateRowId(String columnLabel, RowId x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateRowId(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Reports whether the driver keeps this cursor open across commit. Closing this wrapper is not
   * affected by it.
   */
  @Override
  public int getHoldability() throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getHoldability();
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * National-character strings bypass the CLOB provider, like plain strings.
   */
  @Override
  public void updateNString(int columnIndex, String nString) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNString(columnIndex, nString);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateNString(String columnLabel, String nString) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNString(columnLabel, nString);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * NClob values go to the driver directly, even though NClob extends Clob. Only methods whose
   * parameter or return type is Clob use the provider.
   */
  @Override
  public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNClob(columnIndex, nClob);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNClob(columnLabel, nClob);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The read side of the same split: getNClob returns the driver's object and does not consult
   * DsProxyClobProvider.
   */
  @Override
  public NClob getNClob(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getNClob(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public NClob getNClob(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getNClob(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * XML values are returned as the driver's SQLXML objects.
   */
  @Override
  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getSQLXML(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getSQLXML(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The SQLXML object is forwarded as given; per JDBC it must have been created and filled by the
   * driver's connection.
   */
  @Override
  public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateSQLXML(columnIndex, xmlObject);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateSQLXML(columnLabel, xmlObject);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * National-character read, forwarded directly; there is no provider involvement.
   */
  @Override
  public String getNString(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getNString(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public String getNString(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getNString(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The Reader is the driver's own; as with other streams, it should be consumed before moving to
   * another column.
   */
  @Override
  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getNCharacterStream(columnIndex);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public Reader getNCharacterStream(String columnLabel) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getNCharacterStream(columnLabel);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The long-length overload; length counts characters, not bytes, for this Reader-based method.
   */
  @Override
  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNCharacterStream(columnIndex, x, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNCharacterStream(columnLabel, reader, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The long-length overload of the ASCII stream update; it behaves like the int overload apart
   * from the parameter type.
   */
  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateAsciiStream(columnIndex, x, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBinaryStream(columnIndex, x, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateCharacterStream(columnIndex, x, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateAsciiStream(columnLabel, x, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBinaryStream(columnLabel, x, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateCharacterStream(columnLabel, reader, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * length is the number of bytes the driver reads from the stream. The stream is not closed here.
   */
  @Override
  public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBlob(columnIndex, inputStream, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBlob(columnLabel, inputStream, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Reader-based CLOB writes with a length also go to the provider, which decides how the reader
   * is consumed.
   */
  @Override
  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
    if (physicalResultSet != null)
      getConnection().getDsProxyClobProvider().updateClob(physicalResultSet, columnIndex, reader, length);
    else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
    if (physicalResultSet != null)
      getConnection().getDsProxyClobProvider().updateClob(physicalResultSet, columnLabel, reader, length);
    else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * A Reader-based NClob write goes to the driver directly, unlike the matching updateClob
   * overload just above.
   */
  @Override
  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNClob(columnIndex, reader, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNClob(columnLabel, reader, length);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Per JDBC, the no-length overloads read until the end of the stream, so the whole Reader is
   * consumed by the driver.
   */
  @Override
  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNCharacterStream(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNCharacterStream(columnLabel, reader);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateAsciiStream(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBinaryStream(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateCharacterStream(columnIndex, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateAsciiStream(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBinaryStream(columnLabel, x);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateCharacterStream(columnLabel, reader);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * No-length BLOB write: the driver reads the stream to the end.
   */
  @Override
  public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBlob(columnIndex, inputStream);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateBlob(columnLabel, inputStream);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * No-length CLOB write, also routed through the provider; every updateClob overload in this
   * class goes that way.
   */
  @Override
  public void updateClob(int columnIndex, Reader reader) throws SQLException {
    if (physicalResultSet != null)
      getConnection().getDsProxyClobProvider().updateClob(physicalResultSet, columnIndex, reader);
    else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateClob(String columnLabel, Reader reader) throws SQLException {
    if (physicalResultSet != null)
      getConnection().getDsProxyClobProvider().updateClob(physicalResultSet, columnLabel, reader);
    else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * No-length NClob write, forwarded to the driver without the provider.
   */
  @Override
  public void updateNClob(int columnIndex, Reader reader) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNClob(columnIndex, reader);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateNClob(String columnLabel, Reader reader) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateNClob(columnLabel, reader);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * The target class is handed to the driver, which decides which conversions it supports, for
   * example LocalDate for a DATE column; none are added here.
   */
  @Override
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getObject(columnIndex, type);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.getObject(columnLabel, type);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * SQLType overloads pass the target type through; the driver decides whether it supports the
   * given type.
   */
  @Override
  public void updateObject(int columnIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateObject(columnIndex, x, targetSqlType, scaleOrLength);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateObject(String columnLabel, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateObject(columnLabel, x, targetSqlType, scaleOrLength);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Like the overload above but without scaleOrLength, so the driver uses its defaults for scale
   * and length.
   */
  @Override
  public void updateObject(int columnIndex, Object x, SQLType targetSqlType) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateObject(columnIndex, x, targetSqlType);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  @Override
  public void updateObject(String columnLabel, Object x, SQLType targetSqlType) throws SQLException {
    if (physicalResultSet != null) {
      physicalResultSet.updateObject(columnLabel, x, targetSqlType);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Only the driver's result set is asked, not this wrapper. An empty wrapper throws, even for
   * interfaces this class itself implements.
   */
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.unwrap(iface);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }

  /**
   * Same scope as unwrap: the answer describes the driver's result set, so a question about
   * DsProxyResultSet is answered entirely by the driver.
   */
  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    if (physicalResultSet != null) {
      return physicalResultSet.isWrapperFor(iface);
    } else throw new SQLException("Operation on empty ResultSet nicht permitted");
  }
}
