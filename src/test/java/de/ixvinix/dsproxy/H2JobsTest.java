/*
 * Runs the proxy driver against in-memory H2 databases. Each test uses its own database name, so
 * data never carries over between tests. Some tests write a connection file through TestSupport
 * and select entries by key or by database id. Other tests check, by their visible effects, how
 * the proxy wraps statements, closes them, and relays commits and rollbacks. Process-wide state is
 * touched as well: the connection-file system property, and a handler that closeLogging adds to
 * the package logger and removes again.
 */
package de.ixvinix.dsproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.ixvinix.dsproxy.TestSupport.describe;
import static de.ixvinix.dsproxy.TestSupport.run;

import de.ixvinix.connectioninfo.ConnectionReader;
import de.ixvinix.dsproxy.h2.DsProxyH2Connection;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The generic jobs of the driver on an embedded H2 database. */
public class H2JobsTest {

    /**
     * The dsproxy prefix makes DriverManager choose the proxy driver, which returns a
     * DsProxyConnection. DB_CLOSE_DELAY=-1 keeps the named database after its last connection
     * closes.
     */
    private static DsProxyConnection open(String db) throws SQLException {
        return (DsProxyConnection) DriverManager.getConnection("jdbc:dsproxy:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
    }

    /**
     * The table name goes into the SQL unchanged, so callers pass quoted names such as
     * "\"Target\"" for mixed case.
     */
    private static long count(Connection con, String table) throws SQLException {
        try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void driverRoutesUrlsAndCreatesConnections() throws SQLException {
        try (Connection con = DriverManager.getConnection("jdbc:dsproxy:h2:mem:routing")) {
            assertInstanceOf(DsProxyH2Connection.class, con);
            // A connection made through DriverManager keeps the JDBC default of autocommit on.
            assertTrue(con.getAutoCommit());
        }
        DsProxyDriver driver = new DsProxyDriver();
        // The driver refuses a plain H2 URL and the bare prefix with no database part. connect
        // returns null for a URL it does not accept, which lets DriverManager try other drivers.
        assertFalse(driver.acceptsURL("jdbc:h2:mem:routing"));
        assertFalse(driver.acceptsURL("jdbc:dsproxy:h2"));
        assertNull(driver.connect("jdbc:h2:mem:routing", new Properties()));

        // createConnection takes the physical URL and reports it with the dsproxy prefix added.
        // Such connections start with autocommit off.
        try (DsProxyConnection con = DsProxyDriver.createConnection("jdbc:h2:mem:routing", new Properties())) {
            assertInstanceOf(DsProxyH2Connection.class, con);
            assertEquals("jdbc:dsproxy:h2:mem:routing", con.getUrl());
            assertFalse(con.getAutoCommit());
        }
        // An unrecognised URL gives null, while a null URL raises SQLException.
        assertNull(DsProxyDriver.createConnection("dummy", new Properties()));
        assertThrows(SQLException.class, () -> DsProxyDriver.createConnection(null, new Properties()));
    }

    @Test
    void connectsByKeyAndDatabaseIdFromTheConnectionFile() throws Exception {
        // createConnection(42L) finds the entry under the key SQTS_DB_42 and reports 42 as its
        // database id. option.MODE reaches H2 as a connection setting, which the query reads back
        // from INFORMATION_SCHEMA.SETTINGS.
        TestSupport.useConnectionFile("""
                SQTS_DB_42.url=jdbc:h2:mem:bykey
                SQTS_DB_42.user=KEYUSER
                SQTS_DB_42.password=secret
                SQTS_DB_42.schema=STAGE
                SQTS_DB_42.option.MODE=MySQL
                SQTS_DB_42.schemaName.stage=STAGE_1
                NO_PASSWORD.url=jdbc:h2:mem:nopassword
                NO_PASSWORD.user=OTHER
                """);
        try (DsProxyConnection con = DsProxyDriver.createConnection(42L)) {
            assertEquals(42L, con.getDatabaseID());
            assertEquals("KEYUSER", con.getConnectionUser());
            assertEquals("STAGE", con.getConnectionSchema());
            // ${stage} is replaced from schemaName.stage, while the unknown placeholder ${other}
            // is left untouched.
            assertEquals("SELECT * FROM STAGE_1.T", con.replaceSchema("SELECT * FROM ${stage}.T"));
            assertEquals("SELECT * FROM ${other}.T", con.replaceSchema("SELECT * FROM ${other}.T"));
            try (Statement statement = con.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT CURRENT_USER, (SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'MODE')")) {
                rs.next();
                assertEquals("KEYUSER", rs.getString(1));
                assertEquals("MySQL", rs.getString(2));
            }
        }
        // without a password no credentials are sent: H2 then connects as its default user
        try (DsProxyConnection con = DsProxyConnection.createConnection("NO_PASSWORD")) {
            // With no schema key in the entry, the schema is H2's default, PUBLIC.
            assertEquals("PUBLIC", con.getConnectionSchema());
            try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery("SELECT CURRENT_USER")) {
                rs.next();
                assertEquals("", rs.getString(1));
            }
        }
        // The error message names the missing key.
        SQLException unknown = assertThrows(SQLException.class, () -> DsProxyDriver.createConnection("SQTS_DB_43"));
        assertTrue(unknown.getMessage().contains("SQTS_DB_43"));
        // Once the property is cleared, the reader has no file and even a known key fails. Later
        // tests set a file again before using one.
        System.clearProperty(ConnectionReader.FILE_PROPERTY);
        assertThrows(SQLException.class, () -> DsProxyDriver.createConnection("SQTS_DB_42"));
    }

    @Test
    void poolHandsOutReleasedConnectionsAndPurgesFreeOnes() throws Exception {
        TestSupport.useConnectionFile("""
                SQTS_DB_7.url=jdbc:h2:mem:pool7
                SQTS_DB_8.url=jdbc:h2:mem:pool8
                """);
        // The pool is checked per database id, so two ids are set up.
        DsProxyConnection first = DsProxyConnection.getPooledConnection(7L);
        DsProxyConnection second = DsProxyConnection.getPooledConnection(7L);
        // While first is still held, a second request for id 7 opens a new connection.
        assertNotSame(first, second);
        DsProxyConnection other = DsProxyConnection.getPooledConnection(8L);
        // close() on a pooled connection only returns it to the pool. It stays open, and the next
        // request for id 7 hands back the same object.
        first.close();
        assertFalse(first.isClosed());
        assertSame(first, DsProxyConnection.getPooledConnection(7L));
        // A null database id gives null rather than an exception.
        assertNull(DsProxyConnection.getPooledConnection(null));

        second.close();
        // purgePool closes the free connections and returns how many are in use. Here first,
        // handed out again, and other remain in use, so the count is at least 2.
        int inUse = DsProxyConnectionPool.purgePool();
        assertTrue(second.isClosed());
        assertFalse(first.isClosed());
        assertTrue(inUse >= 2);
        first.close();
        other.close();
        // After both are released, a second purge closes them.
        DsProxyConnectionPool.purgePool();
        assertTrue(first.isClosed());
        assertTrue(other.isClosed());
    }

    @Test
    void statementsAndResultSetsAreWrappedAndClosedWithTheConnection() throws Exception {
        DsProxyConnection con = open("statements");
        // TWICE maps to Math.multiplyExact, so the call below returns 6 * 7 = 42 through its out
        // parameter.
        run(con, "CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(20))",
                "CREATE ALIAS TWICE FOR 'java.lang.Math.multiplyExact(int,int)'");

        DsProxyStatement statement = con.createStatement();
        assertEquals(1, statement.executeUpdate("INSERT INTO T VALUES (1, 'one')"));
        DsProxyResultSet rs = statement.executeQuery("SELECT NAME FROM T");
        // The result set points back to the proxy statement and connection, not to the physical
        // ones.
        assertSame(statement, rs.getStatement());
        assertSame(con, rs.getConnection());
        assertTrue(rs.next());
        assertEquals("one", rs.getString(1));
        // getSql reports the SQL of the last query run on the statement.
        assertEquals("SELECT NAME FROM T", statement.getSql());
        assertTrue(statement.execute("SELECT ID FROM T"));
        assertInstanceOf(DsProxyResultSet.class, statement.getResultSet());

        DsProxyPreparedStatement prepared = con.prepareStatement("SELECT NAME FROM T WHERE ID = ?");
        prepared.setInt(1, 1);
        DsProxyResultSet preparedRs = prepared.executeQuery();
        assertTrue(preparedRs.next());
        assertEquals("one", preparedRs.getString("NAME"));

        DsProxyPreparedStatement insert = con.prepareStatement("INSERT INTO T (ID, NAME) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
        insert.setInt(1, 2);
        insert.setNull(2, Types.VARCHAR);
        assertEquals(1, insert.executeUpdate());
        ResultSet keys = insert.getGeneratedKeys();
        assertInstanceOf(DsProxyResultSet.class, keys);

        DsProxyCallableStatement call = con.prepareCall("{? = call TWICE(?, ?)}");
        call.registerOutParameter(1, Types.INTEGER);
        call.setInt(2, 6);
        call.setInt(3, 7);
        call.execute();
        assertEquals(42, call.getInt(1));

        // With batch size 0 the row stays pending; the batch is one of the objects that closing
        // the connection must close.
        DsProxyBatch batch = con.createDsProxyBatch("PUBLIC", "T", new String[] {"ID", "NAME"}, 0, false);
        batch.appendRow(new Object[] {3, "three"});

        // A statement closed early must not upset the connection's closing of everything else.
        DsProxyStatement closedEarly = con.createStatement();
        closedEarly.close();
        assertTrue(closedEarly.isClosed());
        DsProxyStatement behindEmpty = con.createStatement();
        // A result set over null still closes its statement when setCloseStatementOnClose was
        // called.
        DsProxyResultSet empty = con.createResultSet(null, behindEmpty);
        empty.setCloseStatementOnClose();
        empty.close();
        assertTrue(behindEmpty.isClosed());

        // Closing the connection closes every wrapper it created, including the result sets and
        // the open batch.
        con.close();
        assertTrue(statement.isClosed());
        assertTrue(rs.isClosed());
        assertTrue(preparedRs.isClosed());
        assertTrue(insert.isClosed());
        assertTrue(call.isClosed());
        assertFalse(batch.isOpen());
        assertTrue(con.isClosed());
    }

    /**
     * Opens a connection with printOpenObjectsOnClose set to mode, leaves one statement and its
     * result set open, and closes the connection. It returns whatever the package logger received
     * during that time.
     */
    private static List<String> closeLogging(String mode) throws SQLException {
        Properties info = new Properties();
        info.setProperty("printOpenObjectsOnClose", mode);
        DsProxyConnection con = (DsProxyConnection) DriverManager.getConnection("jdbc:dsproxy:h2:mem:logging", info);
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord logRecord) {
                messages.add(logRecord.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("de.ixvinix.dsproxy");
        logger.addHandler(handler);
        try {
            DsProxyStatement statement = con.createStatement();
            // The alias contains a doubled quote, which the detail output must reproduce
            // unchanged.
            statement.executeQuery("SELECT 1 AS \"A\"\"B\"");
            con.close();
        } finally {
            // Removing the handler in finally keeps later tests from collecting messages.
            logger.removeHandler(handler);
        }
        return messages;
    }

    @Test
    void openObjectsAreLoggedOnCloseAsSummaryOrDetail() throws SQLException {
        List<String> summary = closeLogging("summary");
        // Summary mode logs two messages; the second counts the open objects by class name.
        assertEquals(2, summary.size());
        assertTrue(summary.get(1).contains("de.ixvinix.dsproxy.DsProxyStatement=1"), summary.get(1));
        assertTrue(summary.get(1).contains("de.ixvinix.dsproxy.DsProxyResultSet=1"), summary.get(1));

        // The mode is given in upper case here and in lower case above, and both take effect.
        String detail = String.join("\n", closeLogging("DETAIL"));
        // Detail entries show the count, the type, the SQL in triple-quoted blocks, the
        // closeStatementOnClose flag, and a stack trace that includes closeLogging.
        assertTrue(detail.contains("openCount: 2"), detail);
        assertTrue(detail.contains("type: \"DsProxyStatement\""), detail);
        assertTrue(detail.contains("sql: '''\nSELECT 1 AS \"A\"\"B\"\n"), detail);
        assertTrue(detail.contains("statementSql: '''"), detail);
        assertTrue(detail.contains("closeStatementOnClose: false"), detail);
        assertTrue(detail.contains("H2JobsTest.closeLogging"), detail);

        // "off" logs nothing.
        assertTrue(closeLogging("off").isEmpty());
    }

    @Test
    void commitAndRollbackReachThePhysicalConnection() throws SQLException {
        // observer is a plain H2 connection to the same database, so it sees only committed rows.
        try (DsProxyConnection con = open("transactions"); Connection observer = DriverManager.getConnection("jdbc:h2:mem:transactions")) {
            run(con, "CREATE TABLE T (ID INT)");
            con.setAutoCommit(false);
            run(con, "INSERT INTO T VALUES (1)");
            // The rollback through the proxy undoes the insert on the physical connection.
            con.rollback();
            assertEquals(0, count(con, "T"));
            run(con, "INSERT INTO T VALUES (2)");
            // Row 2 stays invisible to observer until commit.
            assertEquals(0, count(observer, "T"));
            con.commit();
            assertEquals(1, count(observer, "T"));
        }
    }

    @Test
    void clobsAreCreatedWrittenReadAndFreed() throws SQLException {
        try (DsProxyConnection con = open("clobs")) {
            run(con, "CREATE TABLE T (ID INT, C CLOB)");
            // createClob returns an empty clob, which setString at position 1 fills.
            DsProxyClob clob = con.createClob();
            clob.setString(1, "long text");
            DsProxyPreparedStatement insert = con.prepareStatement("INSERT INTO T VALUES (?, ?)");
            insert.setInt(1, 1);
            insert.setClob(2, clob);
            insert.executeUpdate();
            insert.setInt(1, 2);
            insert.setNull(2, Types.CLOB);
            insert.executeUpdate();
            // Freeing afterwards is fine, since the value has already been sent.
            clob.free();

            try (DsProxyStatement statement = con.createStatement(); ResultSet rs = statement.executeQuery("SELECT C FROM T ORDER BY ID")) {
                rs.next();
                Clob read = rs.getClob(1);
                // Clobs read back are wrapped in DsProxyClob.
                assertInstanceOf(DsProxyClob.class, read);
                assertEquals("long text", read.getSubString(1, (int) read.length()));
                read.free();
                rs.next();
                assertNull(rs.getClob("C"));
            }
        }
    }

    @Test
    void metadataRemapsArgumentsAndColumnExistsEscapesUnderscores() throws SQLException {
        try (DsProxyConnection con = open("metadata")) {
            // The table names differ only where A_B has an underscore, which metadata patterns
            // treat as a single-character wildcard. If it were not escaped, A_B would also match
            // AXB and its column CXD.
            run(con, "CREATE TABLE AXB (CXD INT, ID INT PRIMARY KEY)", "CREATE TABLE A_B (C_D INT)");
            DsProxyDatabaseMetaData meta = con.getMetaData();
            assertSame(con, meta.getConnection());
            // A catalog that does not exist still finds the table.
            try (ResultSet rs = meta.getTables("no such catalog", "PUBLIC", "AXB", null)) {
                assertTrue(rs.next());
            }
            try (ResultSet rs = meta.getColumns("no such catalog", "PUBLIC", "AXB", "CXD")) {
                assertTrue(rs.next());
            }
            try (ResultSet rs = meta.getPrimaryKeys("no such catalog", "PUBLIC", "AXB")) {
                assertTrue(rs.next());
                assertEquals("ID", rs.getString("COLUMN_NAME"));
            }
            // Lower-case names are found, and a null schema does not restrict the search.
            assertTrue(meta.columnExists("public", "a_b", "c_d"));
            assertTrue(meta.columnExists(null, "axb", "cxd"));
            // False because the underscore is escaped: A_B has no CXD column.
            assertFalse(meta.columnExists(null, "A_B", "CXD"));
            assertFalse(meta.columnExists("PUBLIC", "A_B", "C_X"));
            // A null column name gives false.
            assertFalse(meta.columnExists("PUBLIC", "A_B", null));
        }
    }

    @Test
    void identifierHelpersColumnInfoAndPrimaryKeys() throws Exception {
        // An entry with only a url is enough to connect.
        TestSupport.useConnectionFile("COLUMNS.url=jdbc:h2:mem:columns\n");
        try (DsProxyConnection con = DsProxyConnection.createConnection("COLUMNS")) {
            // Plain upper-case names stay unquoted; mixed case or a space adds double quotes.
            assertEquals("ABC", con.identifierToQuoted("ABC"));
            assertEquals("\"MixedCase\"", con.identifierToQuoted("MixedCase"));
            assertEquals("\"a b\"", con.identifierToQuoted("a b"));
            // An all-lower-case name is turned to the upper case H2 stores, while mixed case is
            // kept.
            assertEquals("ABC", con.identifierToMetadata("abc"));
            assertEquals("MixedCase", con.identifierToMetadata("MixedCase"));
            assertEquals("abc", con.identifierToLower("ABC"));
            assertEquals("ABC", con.identifierToUpper("abc"));
            // A name with a space is left unchanged.
            assertEquals("a b", con.identifierToUpper("a b"));
            // A lower-case name equals its upper-case form, mixed case does not, and null never
            // matches.
            assertTrue(con.identifierEquals("abc", "ABC"));
            assertFalse(con.identifierEquals("Abc", "ABC"));
            assertFalse(con.identifierEquals(null, "ABC"));

            run(con, "CREATE TABLE ORDERS (ID INT NOT NULL, CODE VARCHAR(20) NOT NULL, AMOUNT NUMERIC(10,2), NOTE VARCHAR(100000), SQDV_VALID_FROM_DT TIMESTAMP NOT NULL, PRIMARY KEY (ID, CODE, SQDV_VALID_FROM_DT))");
            // The lower-case name "orders" resolves to the table ORDERS.
            List<DsProxyColumn> columns = con.loadColumnInfo("PUBLIC", "orders");
            assertEquals(List.of("ID", "CODE", "AMOUNT", "NOTE", "SQDV_VALID_FROM_DT"), columns.stream().map(DsProxyColumn::getColumnName).collect(Collectors.toList()));
            // The complete type adds the length or precision and scale, but NOTE VARCHAR(100000)
            // comes back without a length.
            assertEquals("INTEGER", columns.get(0).getCompleteType());
            assertEquals("CHARACTER VARYING(20)", columns.get(1).getCompleteType());
            assertEquals("NUMERIC(10,2)", columns.get(2).getCompleteType());
            assertEquals("CHARACTER VARYING", columns.get(3).getCompleteType());
            assertFalse(columns.get(1).isNullable());
            assertTrue(columns.get(2).isNullable());
            assertEquals(3, columns.get(2).getIndex());
            // A second call with a null schema and the upper-case name returns the very same list
            // object.
            assertSame(columns, con.loadColumnInfo(null, "ORDERS"));

            // This overload reads the columns of a query's result, where labels replace the column
            // names.
            List<DsProxyColumn> query = con.loadColumnInfo("SELECT CODE AS \"Label\", AMOUNT * 2 AS TWICE FROM ORDERS");
            assertEquals("Label", query.get(0).getColumnName());
            assertEquals("TWICE", query.get(1).getColumnName());

            // The expected result leaves out SQDV_VALID_FROM_DT and gives the other key columns in
            // lower case, "code, id".
            assertEquals("code, id", con.getPkColumns(null, "ORDERS"));
        }
    }

    @Test
    void batchSendsRowsBySizeOnFlushAndOnCloseAndRollbackDropsPendingRows() throws SQLException {
        try (DsProxyConnection con = open("batch")) {
            // The mixed-case name forces quoting in the INSERT the batch builds.
            run(con, "CREATE TABLE \"Target\" (ID INT, NAME VARCHAR(20))");
            con.setAutoCommit(false);
            // Batch size 2: the second row appended sends the batch.
            DsProxyBatch batch = con.createDsProxyBatch("PUBLIC", "Target", new String[] {"ID", "NAME"}, 2, false);
            batch.appendRow(new Object[] {1, "a"});
            // After one row nothing has been sent yet.
            assertEquals(0, count(con, "\"Target\""));
            batch.appendRow(new Object[] {2, "b"});
            assertEquals(2, count(con, "\"Target\""));
            // Row 3 stays below the size; flush sends it, and its null goes through setObject.
            batch.appendRow(new Object[] {3, null});
            batch.flush();
            assertEquals(3, count(con, "\"Target\""));

            batch.appendRow(new Object[] {4, "d"});
            // The rollback drops pending row 4 and undoes rows 1 to 3, so the flush afterwards has
            // nothing to send.
            con.rollback();
            batch.flush();
            assertEquals(0, count(con, "\"Target\""));

            batch.appendRow(new Object[] {5, "e"});
            // commit sends the pending row before the physical commit.
            con.commit();
            assertEquals(1, count(con, "\"Target\""));
            batch.appendRow(new Object[] {6, "f"});
            // close sends row 6 first; the count sees it within the same open transaction.
            batch.close();
            assertFalse(batch.isOpen());
            assertEquals(2, count(con, "\"Target\""));
            // A second close returns at once, since the batch is no longer open.
            batch.close();
        }
    }

    /** Called by the H2 alias of the procedure test. */
    public static void addRow(Connection con, int id) throws SQLException {
        // H2 passes the calling session's connection as the first argument, so the row joins the
        // caller's work.
        try (Statement statement = con.createStatement()) {
            statement.executeUpdate("INSERT INTO T VALUES (" + id + ")");
        }
    }

    @Test
    void proceduresArePreparedAndCalled() throws SQLException {
        try (DsProxyConnection con = open("procedures")) {
            run(con, "CREATE TABLE T (ID INT)", "CREATE ALIAS ADD_ROW FOR '" + H2JobsTest.class.getName() + ".addRow'");
            // Schema, procedure name and parameter text; callProcedure returns 0 for this call.
            CallableStatement call = con.prepareExecuteProcedure("PUBLIC", "ADD_ROW", "(?)");
            call.setInt(1, 1);
            assertEquals(0, con.callProcedure(call));
            DsProxyStatement byName = con.prepareCallProcedure("ADD_ROW(2)");
            // The text is wrapped in the JDBC call escape, with a newline before the closing
            // brace.
            assertEquals("{call ADD_ROW(2)\n}", byName.getSql());
            con.callProcedure(byName);
            con.callProcedure(con.prepareExecuteProcedure("ADD_ROW", "(3)"));
            assertEquals(3, count(con, "T"));
            // A plain statement from createStatement is refused.
            assertThrows(SQLException.class, () -> con.callProcedure(con.createStatement()));
        }
    }

    @Test
    void queryReturnsNoRowsWithAndWithoutTheMarker() throws SQLException {
        try (DsProxyConnection con = open("norows")) {
            run(con, "CREATE TABLE T (ID INT)", "INSERT INTO T VALUES (1)");
            assertFalse(con.queryReturnsNoRows("SELECT * FROM T"));
            assertTrue(con.queryReturnsNoRows("SELECT * FROM T WHERE ID > 1"));
            // The marker separates the WITH part from the final SELECT, and the rows are still
            // counted through X.
            assertFalse(con.queryReturnsNoRows("WITH X AS (SELECT ID FROM T)\n/*dsr_end_before_statement*/\nSELECT * FROM X"));
            assertTrue(con.queryReturnsNoRows("WITH X AS (SELECT ID FROM T WHERE ID = 2)\n/*dsr_end_before_statement*/\nSELECT * FROM X"));
        }
    }

    @Test
    void queryDependenciesAndValidation() throws SQLException {
        try (DsProxyConnection con = open("dependencies")) {
            run(con, "CREATE SCHEMA OTHER", "CREATE TABLE T1 (ID INT)", "CREATE TABLE OTHER.T2 (ID INT)", "CREATE TABLE TV_ORDERS (ID INT)",
                    "CREATE VIEW VV_ORDERS AS SELECT * FROM TV_ORDERS");
            // T1 is listed once though it is joined twice, X is left out as a WITH name, and the
            // view VV_ORDERS resolves to its table TV_ORDERS. Object names come back in lower case
            // and schemas in upper case.
            List<DsProxyDatabaseObject> deps = con.getQueryDependencies(
                    "WITH X AS (SELECT ID FROM T1) SELECT * FROM X JOIN other.t2 ON X.ID = t2.ID JOIN T1 ON T1.ID = X.ID JOIN vv_orders v ON v.ID = X.ID");
            assertEquals(List.of("PUBLIC.t1.TABLE", "OTHER.t2.TABLE", "PUBLIC.tv_orders.TABLE"), describe(deps));
            // SQL that cannot be parsed gives null, not an exception.
            assertNull(con.getQueryDependencies("SELECT FROM WHERE"));

            con.validateSQLStatement("SELECT ID FROM OTHER.T2");
            // An unknown column makes validation raise SQLException.
            assertThrows(SQLException.class, () -> con.validateSQLStatement("SELECT NOPE FROM OTHER.T2"));
        }
    }
}
