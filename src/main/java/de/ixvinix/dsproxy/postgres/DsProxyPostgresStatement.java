package de.ixvinix.dsproxy.postgres;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyResultSet;
import de.ixvinix.dsproxy.DsProxyStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Plain statement with the same savepoint wrapping and type mapping as the prepared variant, but
 * without the savepoint=false opt-out.
 */
public class DsProxyPostgresStatement extends DsProxyStatement {

  public DsProxyPostgresStatement(DsProxyConnection connection, Connection physicalConnection) throws SQLException {
    super(connection, physicalConnection);
  }

  @Override
  public void setSql(String sql) throws SQLException {
    if (sql != null && "ixvinix".equals(connection.getUseMapDataType())) {
      // map Oracle-style type names and syntax to PostgreSQL
      super.setSql(sql.replaceAll(" \\bVARCHAR2\\b", " VARCHAR")
          .replaceAll(" \\bCLOB\\b", " VARCHAR")
          .replaceAll(" \\bBLOB\\b", " BYTEA")
          .replaceAll(" \\bNUMBER\\b", " BIGINT")
          .replaceAll("CREATE LOCAL TEMPORARY TABLE", "CREATE TEMP TABLE")
          .replaceAll("\\bMINUS\\b", "EXCEPT"));
    } else {
      super.setSql(sql);
    }
  }

  @Override
  public DsProxyResultSet executeQuery(String sql) throws SQLException {
    // setSql applies the type mapping first. The mapped text in this.sql is what gets executed.
    setSql(sql);

    boolean error = true;

    Savepoint savepoint = null;
    // PostgreSQL aborts the whole transaction on an error. The savepoint lets a failed statement
    // be undone alone.
    if (!connection.getIsAutoCommit()) {
      savepoint = physicalConnection.setSavepoint("ixvinix");
    }
    try {
      ResultSet resultSet = physicalStatement.executeQuery(this.sql);
      error = false;

      // The autocommit state is read again here. It has to match the state used when the savepoint
      // was set.
      if(!connection.getIsAutoCommit()) {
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
          // Only the work since the savepoint is undone, and earlier work of the transaction is
          // kept.
          physicalConnection.rollback(savepoint);
        } catch (Exception e2) {
          // exotic jdbc driver? We don't really care, it's just a savepoint
        }
      }
    }
  }

  @Override
  public int executeUpdate(String sql) throws SQLException {
    setSql(sql);

    boolean error = true;

    Savepoint savepoint = null;
    if(!connection.getIsAutoCommit()) {
      // Same savepoint handling as in executeQuery.
      savepoint = physicalConnection.setSavepoint("ixvinix");
    }
    try {
      int result = physicalStatement.executeUpdate(this.sql);
      error = false;

      if(!connection.getIsAutoCommit()) {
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
          physicalConnection.rollback(savepoint);
        } catch (Exception e2) {
          // exotic jdbc driver? We don't really care, it's just a savepoint
        }
      }
    }
  }


  @Override
  public boolean execute(String sql) throws SQLException {
    setSql(sql);

    boolean error = true;

    Savepoint savepoint = null;
    if(!connection.getIsAutoCommit()) {
      // Same savepoint handling as in executeQuery.
      savepoint = physicalConnection.setSavepoint("ixvinix");
    }
    try {
      boolean result = physicalStatement.execute(this.sql);
      error = false;

      if(!connection.getIsAutoCommit()) {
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
          physicalConnection.rollback(savepoint);
        } catch (Exception e2) {
          // exotic jdbc driver? We don't really care, it's just a savepoint
        }
      }
    }
  }

}
