package de.ixvinix.dsproxy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;

/**
 * Loads rows into one table. Rows are bound to a prepared INSERT and sent as a JDBC batch once
 * batchSize rows are pending (0: only on flush, commit and close). Subclasses replace the do*
 * steps, for example with a bulk load.
 */
public class DsProxyBatch implements AutoCloseable {

    private final DsProxyConnection dsProxyConnection;
    private final String schemaName;
    private final String tableName;
    private final String[] columnNames;
    private int batchSize;
    private final boolean useBulk;

    private DsProxyPreparedStatement dsProxyPreparedStatement;
    private boolean isOpen = false;
    private int pendingRows = 0;

    /**
     * The batch is registered with the connection from the start, so commit(), rollback() and
     * closeAll() of the connection reach it. It works through the proxy connection's statements;
     * physicalCon is part of the signature the vendor batches share.
     */
    public DsProxyBatch(DsProxyConnection dsProxyConnection, Connection physicalCon, String schemaName, String tableName, String[] columnNames, int batchSize, boolean useBulk) throws SQLException {
        this.dsProxyConnection = dsProxyConnection;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.columnNames = columnNames;
        this.batchSize = batchSize;
        this.useBulk = useBulk;
        dsProxyConnection.addResource(this);
    }

    /**
     * The batch moves behind the statements it opened in the connection's resources, so
     * closeAll() closes it, with its final flush, before them.
     */
    public void open() throws SQLException {
        doOpen();
        // Set only after doOpen succeeds, so if open fails, close() returns at once without
        // flushing or closing a missing statement.
        isOpen = true;
        dsProxyConnection.addResource(this);
    }

    protected void doOpen() throws SQLException {
        // One placeholder per column. For example, schema PUBLIC, table Target and columns ID,
        // NAME give INSERT INTO PUBLIC."Target" (ID, NAME) VALUES (?, ?).
        String sql = "INSERT INTO " + dsProxyConnection.identifierToQuoted(schemaName) + "." + dsProxyConnection.identifierToQuoted(tableName)
                + " (" + dsProxyConnection.toQuotedList(columnNames) + ") VALUES (" + String.join(", ", Collections.nCopies(columnNames.length, "?")) + ")";
        setDsProxyPreparedStatement(dsProxyConnection.prepareStatement(sql));
    }

    /**
     * Binds the values in order to parameters 1..n. The return value is the number of rows
     * pending, which appendRow adds up.
     */
    protected int doAppendRow(Object[] content) throws SQLException {
        for (int index = 0; index < content.length; index++) {
            dsProxyPreparedStatement.setObject(index + 1, content[index]);
        }
        dsProxyPreparedStatement.addBatch();
        return 1;
    }

    /**
     * isClose marks the final flush from close(); the generic version ignores it. Nothing is
     * executed while no row is pending.
     */
    protected void doFlush(boolean isClose) throws SQLException {
        if (!isEmpty()) {
            dsProxyPreparedStatement.executeBatch();
        }
    }

    protected void doClose() throws SQLException {
        dsProxyPreparedStatement.close();
    }

    /**
     * With batchSize 2 the second row sends both rows. With 0 or less, rows wait for flush, commit
     * or close.
     */
    public void appendRow(Object[] content) throws SQLException {
        pendingRows += doAppendRow(content);
        if (batchSize > 0 && pendingRows >= batchSize) {
            flush();
        }
    }

    /**
     * The count is reset only after doFlush returns, so if it throws, the rows still count as
     * pending.
     */
    public void flush() throws SQLException {
        doFlush(false);
        setEmpty();
    }

    @Override
    public void close() throws SQLException {
        // A second close, or a close before open, does nothing.
        if (!isOpen) {
            return;
        }
        // The final flush needs the statement, so it must come before doClose.
        try {
            doFlush(true);
            setEmpty();
            doClose();
        } finally {
            isOpen = false;
            dsProxyConnection.removeResource(this);
        }
    }

    /** Called by the connection's commit(): what is pending is sent. */
    public void commit() throws SQLException {
        flush();
    }

    /** Called by the connection's rollback(): what is pending is dropped. */
    public void rollback() throws SQLException {
        // Drops only rows not yet sent; rows already executed are undone by the connection's own
        // rollback.
        dsProxyPreparedStatement.clearBatch();
        setEmpty();
    }

    public boolean isUseBulk() {
        return useBulk;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isEmpty() {
        return pendingRows == 0;
    }

    public void setEmpty() {
        pendingRows = 0;
    }

    /**
     * Takes effect at the next appendRow. A size at or below the pending count sends at that
     * append.
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public DsProxyConnection getDsProxyConnection() {
        return dsProxyConnection;
    }

    public DsProxyPreparedStatement getDsProxyPreparedStatement() {
        return dsProxyPreparedStatement;
    }

    public void setDsProxyPreparedStatement(DsProxyPreparedStatement dsProxyPreparedStatement) {
        this.dsProxyPreparedStatement = dsProxyPreparedStatement;
    }
}
