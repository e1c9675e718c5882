package de.ixvinix.dsproxy.postgres;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyPreparedStatement;
import de.ixvinix.dsproxy.DsProxyResultSet;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.Arrays;

/**
 * Prepared statement that wraps each execution in a savepoint when autocommit is off. A failing
 * statement then leaves the surrounding transaction usable.
 */
public class DsProxyPostgresPreparedStatement extends DsProxyPreparedStatement {

  private ParameterMetaData parameterMetaData;
  private boolean avoidSavepoint = false;

  public DsProxyPostgresPreparedStatement(DsProxyConnection connection, Connection physicalConnection) throws SQLException {
    super(connection, physicalConnection);
  }

  @Override
  public void setSql(String sql) throws SQLException {
    if (sql != null) {
      // A comment such as "-- <savepoint=false>" anywhere in the SQL, in any case, turns the
      // savepoint off. A null sql keeps the previous flag.
      this.avoidSavepoint = sql.matches("(?is).*--\\s*<\\s*savepoint\\s*=\\s*false\\s*>.*");
    }
    if( sql != null && "ixvinix".equals(connection.getUseMapDataType()) ) {
      // map Oracle-style type names and syntax to PostgreSQL
      super.setSql(sql.replaceAll(" \\bVARCHAR2\\b", " VARCHAR")
          .replaceAll(" \\bCLOB\\b", " VARCHAR")
          .replaceAll(" \\bBLOB\\b", " BYTEA")
          .replaceAll(" \\bNUMBER\\b", " BIGINT")
          .replaceAll("CREATE LOCAL TEMPORARY TABLE", "CREATE TEMP TABLE")
          .replaceAll("\\bMINUS\\b", "EXCEPT")
          );
    } else {
      super.setSql(sql);
    }
  }


  @Override
  public boolean execute() throws SQLException {

    boolean error = true;

    Savepoint savepoint = null;
    // PostgreSQL aborts the whole transaction on any error. Rolling back to this savepoint keeps
    // the earlier work of the transaction.
    if (!connection.getIsAutoCommit() && !this.avoidSavepoint) {
      savepoint = physicalConnection.setSavepoint("ixvinix");
    }
    try {
      boolean result = physicalPreparedStatement.execute();
      error = false;

      if(savepoint != null) {
        try {
          physicalConnection.releaseSavepoint(savepoint);
        } catch (Exception e2) {
          // exotic jdbc driver? We don't really care, it's just a savepoint
        }
      }

      return result;
    } finally {
      // Without a savepoint the whole transaction is rolled back, so the connection leaves the
      // aborted state.
      if(error && !connection.getIsAutoCommit()) {
        try {
          if(savepoint != null) {
            physicalConnection.rollback(savepoint);
          } else {
            physicalConnection.rollback();
          }
        } catch (Exception e2) {
          // exotic jdbc driver? We don't really care, it's just a savepoint
        }
      }
    }
  }

  @Override
  public DsProxyResultSet executeQuery() throws SQLException {

    boolean error = true;

    Savepoint savepoint = null;
    if(!connection.getIsAutoCommit() && !this.avoidSavepoint) {
      savepoint = physicalConnection.setSavepoint("ixvinix");
    }
    try {
      ResultSet resultSet = physicalPreparedStatement.executeQuery();
      error = false;

      if(savepoint != null) {
        try {
          physicalConnection.releaseSavepoint(savepoint);
        } catch (Exception e2) {
          // exotic jdbc driver? We don't really care, it's just a savepoint
        }
      }

      return createResultSet(resultSet);
    } finally {
      if(error && !connection.getIsAutoCommit()) {
        try {
          if(savepoint != null) {
            physicalConnection.rollback(savepoint);
          } else {
            physicalConnection.rollback();
          }
        } catch (Exception e2) {
          // exotic jdbc driver? We don't really care, it's just a savepoint
        }
      }
    }
  }

  @Override
  public int executeUpdate() throws SQLException {

    boolean error = true;

    Savepoint savepoint = null;
    if(!connection.getIsAutoCommit() && !this.avoidSavepoint) {
      savepoint = physicalConnection.setSavepoint("ixvinix");
    }
    try {
      int result = physicalPreparedStatement.executeUpdate();
      error = false;

      if(savepoint != null) {
        try {
          physicalConnection.releaseSavepoint(savepoint);
        } catch (Exception e2) {
          // exotic jdbc driver? We don't really care, it's just a savepoint
        }
      }

      return result;
    } finally {
      if(error && !connection.getIsAutoCommit()) {
        try {
          if(savepoint != null) {
            physicalConnection.rollback(savepoint);
          } else {
            physicalConnection.rollback();
          }
        } catch (Exception e2) {
          // exotic jdbc driver? We don't really care, it's just a savepoint
        }
      }
    }
  }



  @Override
  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    // CLOB nulls are sent as VARCHAR, matching the CLOB-to-VARCHAR type mapping.
    physicalPreparedStatement.setNull(parameterIndex, sqlType==Types.CLOB ? Types.VARCHAR : sqlType);
  }


  /**
   * Returns null for null text or text that is no number of the parameter's kind. "12" gives 12;
   * "1.5" gives 1.5 for a fractional parameter and null for a whole-number one.
   */
  private Number toNumber(String str, boolean fractional) {
    Number result = null;
    try {
      if (str != null) {
        result = fractional ? new BigDecimal(str) : Long.parseLong(str);
      }
    } catch (NumberFormatException ex) {
      // nothing to do
    }
    return result;
  }

  @Override
  public void setString(int parameterIndex, String x) throws SQLException {
    // The metadata is kept for the rest of this statement's life.
    if (parameterMetaData == null) {
      // fetched lazily on the first setString call
      parameterMetaData = physicalPreparedStatement.getParameterMetaData();
    }

    // numeric parameters get the string converted to a number
    if (Arrays.asList(new Integer[] {
        Types.BIGINT,
        Types.DECIMAL,
        Types.DOUBLE,
        Types.FLOAT,
        Types.INTEGER,
        Types.NUMERIC,
        Types.REAL,
        Types.SMALLINT,
        Types.TINYINT
        }).contains(parameterMetaData.getParameterType(parameterIndex))) {
      // DECIMAL, NUMERIC, DOUBLE, FLOAT and REAL parameters take decimals, the others only whole
      // numbers. Any value that cannot be parsed becomes SQL NULL of the parameter's type.
      Number number = toNumber(x, Arrays.asList(Types.DECIMAL, Types.DOUBLE, Types.FLOAT, Types.NUMERIC, Types.REAL)
          .contains(parameterMetaData.getParameterType(parameterIndex)));
      if (number == null) {
        physicalPreparedStatement.setNull(parameterIndex, parameterMetaData.getParameterType(parameterIndex));
      } else {
        physicalPreparedStatement.setObject(parameterIndex, number);
      }
    } else {
      physicalPreparedStatement.setString(parameterIndex, x);
    }
  }
}
