/*
 * Covers the flavours reached through jdbc:dsproxy:<provider>:standin:<db> URLs, where the
 * provider segment picks the connection class and the last segment names the database. One test
 * checks the class and a simple query for each provider. The others check each flavour's own
 * handling: Oracle client properties, DDL type rewrites and validation; the SQL Server statement
 * prefix and validation that leaves data untouched; Snowflake bulk loading through temp and stage
 * folders with commit, rollback and close; parser-based dependency lookup for Teradata and
 * Vertica; and batches with commit for Exasol and OpenEdge.
 */
package de.ixvinix.dsproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.ixvinix.dsproxy.TestSupport.describe;
import static de.ixvinix.dsproxy.TestSupport.rows;
import static de.ixvinix.dsproxy.TestSupport.run;

import de.ixvinix.dsproxy.exasol.DsProxyExasolConnection;
import de.ixvinix.dsproxy.openedge.DsProxyOpenEdgeConnection;
import de.ixvinix.dsproxy.oracle.DsProxyOracleConnection;
import de.ixvinix.dsproxy.snowflake.DsProxySnowflakeConnection;
import de.ixvinix.dsproxy.sqlserver.DsProxySqlServerConnection;
import de.ixvinix.dsproxy.teradata.DsProxyTeradataConnection;
import de.ixvinix.dsproxy.vertica.DsProxyVerticaConnection;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The flavours of the servers that can't run here, on the stand-in in stubs/ (see the README). */
public class StandinJobsTest {

    /**
     * Opens a connection with no properties; the provider goes right after dsproxy: and may itself
     * contain a colon, as datadirect:openedge does.
     */
    private static DsProxyConnection open(String provider, String db) throws SQLException {
        return (DsProxyConnection) DriverManager.getConnection("jdbc:dsproxy:" + provider + ":standin:" + db);
    }

    @Test
    void eachProviderGivesItsFlavourAndRunsAQuery() throws SQLException {
        // db2 is mapped to the base DsProxyConnection class, and openedge and datadirect:openedge
        // share one class.
        Map<String, Class<?>> flavours = Map.of(
                "oracle", DsProxyOracleConnection.class,
                "sqlserver", DsProxySqlServerConnection.class,
                "snowflake", DsProxySnowflakeConnection.class,
                "teradata", DsProxyTeradataConnection.class,
                "vertica", DsProxyVerticaConnection.class,
                "exa", DsProxyExasolConnection.class,
                "openedge", DsProxyOpenEdgeConnection.class,
                "datadirect:openedge", DsProxyOpenEdgeConnection.class,
                "db2", DsProxyConnection.class);
        for (Map.Entry<String, Class<?>> flavour : flavours.entrySet()) {
            try (DsProxyConnection con = open(flavour.getKey(), "routing")) {
                // assertSame demands the exact class, so for db2 a subclass would fail where an
                // instanceof check would pass.
                assertSame(flavour.getValue(), con.getClass(), flavour.getKey());
                assertEquals(List.of("2"), rows(con, "SELECT 1 + 1"));
            }
        }
    }

    @Test
    void oracleFlavour() throws Exception {
        Properties info = new Properties();
        // The Properties object starts empty, and the flavour writes remarksReporting into it as
        // well as setting it as client info, as the third assertion shows.
        try (DsProxyConnection con = (DsProxyConnection) DriverManager.getConnection("jdbc:dsproxy:oracle:standin:oracle", info)) {
            assertEquals("true", con.getClientInfo("remarksReporting"));
            assertEquals("true", con.getClientInfo("oracle.jdbc.RetainV9LongBindBehavior"));
            assertEquals("true", info.getProperty("remarksReporting"));

            try (DsProxyStatement statement = con.createStatement()) {
                statement.execute("CREATE TABLE MAPPED (A VARCHAR(20), B VARCHAR, C BIGINT)");
                // The flavour rewrites the DDL before running it: VARCHAR(20) becomes
                // VARCHAR2(20), the unsized VARCHAR becomes CLOB and BIGINT becomes NUMBER,
                // leaving a double space where BIGINT stood.
                assertEquals("CREATE TABLE MAPPED (A VARCHAR2(20), B CLOB, C  NUMBER)", statement.getSql());
            }
            try (DsProxyPreparedStatement prepared = con.prepareStatement("CREATE TABLE MAPPED2 (A VARCHAR (5), B BIGINT)")) {
                // Prepared statements get the same rewrite, including VARCHAR with a space before
                // its size.
                assertEquals("CREATE TABLE MAPPED2 (A VARCHAR2(5), B  NUMBER)", prepared.getSql());
                prepared.execute();
            }
            // The rewritten DDL really ran, and the catalog reports a type for each of the three
            // columns in order.
            assertEquals(List.of("CHARACTER VARYING", "CHARACTER LARGE OBJECT", "DECFLOAT"),
                    rows(con, "SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'MAPPED' ORDER BY ORDINAL_POSITION"));

            con.validateSQLStatement("SELECT A FROM MAPPED");
            SQLException invalid = assertThrows(SQLException.class, () -> con.validateSQLStatement("SELECT NOPE FROM MAPPED"));
            // In this flavour a bad column surfaces as a plain SQLException, not as the
            // ValidateException that the SQL Server and PostgreSQL tests expect.
            assertFalse(invalid instanceof DsProxyConnection.ValidateException);

            assertTrue(con.queryReturnsNoRows("SELECT A FROM MAPPED"));
            run(con, "INSERT INTO MAPPED VALUES ('a', 'b', 1)");
            assertFalse(con.queryReturnsNoRows("SELECT A FROM MAPPED"));
        }
        // A connection file entry with a plain jdbc:oracle:standin URL is opened by name through
        // createConnection.
        TestSupport.useConnectionFile("ORA.url=jdbc:oracle:standin:oracle\n");
        try (DsProxyConnection con = DsProxyConnection.createConnection("ORA")) {
            run(con, "CREATE TABLE TYPED (NAME VARCHAR2(50), AMOUNT NUMBER(10,2))");
            // Columns loaded from a query report VARCHAR2 with CHAR length semantics and NUMBER
            // with precision and scale.
            assertEquals(List.of("VARCHAR2(50 CHAR)", "NUMBER(10,2)"), con.loadColumnInfo("SELECT NAME, AMOUNT FROM TYPED")
                    .stream().map(DsProxyColumn::getCompleteType).collect(Collectors.toList()));
        }
    }

    @Test
    void sqlServerFlavour() throws SQLException {
        try (DsProxyConnection con = open("sqlserver", "sqlserver")) {
            assertFalse(con.getNeverChangeCaseStyle());
            run(con, "CREATE TABLE T (ID INT)", "INSERT INTO T VALUES (1)");
            try (DsProxyPreparedStatement prepared = con.prepareStatement("SELECT ID FROM T WHERE ID = ?")) {
                // The flavour puts a semicolon in front of prepared SQL, as getSql shows, and the
                // statement still runs and finds its row.
                assertEquals(";SELECT ID FROM T WHERE ID = ?", prepared.getSql());
                prepared.setInt(1, 1);
                try (ResultSet rs = prepared.executeQuery()) {
                    assertTrue(rs.next());
                }
            }
            assertFalse(con.queryReturnsNoRows("SELECT ID FROM T"));
            assertTrue(con.queryReturnsNoRows("SELECT ID FROM T WHERE ID = 2"));
            assertThrows(DsProxyConnection.ValidateException.class, () -> con.validateSQLStatement("SELECT NOPE FROM T"));
            con.validateSQLStatement("SELECT ID FROM T");
            // Validating DELETE FROM T leaves row 1 in place, so validation checks the statement
            // without executing it.
            con.validateSQLStatement("DELETE FROM T");
            assertEquals(List.of("1"), rows(con, "SELECT ID FROM T"));
        }
    }

    @Test
    void snowflakeFlavour(@TempDir Path folder) throws SQLException {
        Properties info = new Properties();
        // bulktempdir and bulkstagedir point the bulk path at two folders inside the JUnit temp
        // folder, and only tmp is created beforehand.
        info.setProperty("bulktempdir", folder.resolve("tmp").toString());
        info.setProperty("bulkstagedir", folder.resolve("stage").toString());
        folder.resolve("tmp").toFile().mkdirs();
        try (DsProxyConnection con = (DsProxyConnection) DriverManager.getConnection("jdbc:dsproxy:snowflake:standin:snowflake", info)) {
            run(con, "CREATE TABLE LOADED (ID BIGINT, TEXT VARCHAR(40))");
            con.setAutoCommit(false);
            // The fifth argument true selects the bulk path; rows wait until commit, so the table
            // still looks empty before it.
            DsProxyBatch bulk = con.createDsProxyBatch("PUBLIC", "LOADED", new String[] {"ID", "TEXT"}, 1, true);
            // A value with quotes and a comma, an empty string and null must all survive the load,
            // and the empty string stays distinct from null: 2| against 3|null.
            bulk.appendRow(new Object[] {1, "say \"hi\", then go"});
            bulk.appendRow(new Object[] {2, ""});
            bulk.appendRow(new Object[] {3, null});
            assertEquals(List.of(), rows(con, "SELECT ID FROM LOADED"));
            con.commit();
            assertEquals(List.of("1|say \"hi\", then go", "2|", "3|null"), rows(con, "SELECT ID, TEXT FROM LOADED ORDER BY ID"));

            bulk.appendRow(new Object[] {4, "dropped"});
            // Row 4 is discarded by the rollback, so the following commit loads nothing for it;
            // row 5, with its line break intact, is written when the batch closes.
            con.rollback();
            con.commit();
            bulk.appendRow(new Object[] {5, "line\nbreak"});
            bulk.close();
            assertEquals(List.of("1", "2", "3", "5"), rows(con, "SELECT ID FROM LOADED ORDER BY ID"));
            assertEquals(List.of("line\nbreak"), rows(con, "SELECT TEXT FROM LOADED WHERE ID = 5"));

            // With false the batch writes without the bulk path, and its row is visible once it is
            // closed.
            DsProxyBatch plain = con.createDsProxyBatch("PUBLIC", "LOADED", new String[] {"ID", "TEXT"}, 1, false);
            plain.appendRow(new Object[] {6, "plain"});
            plain.close();
            assertEquals(List.of("plain"), rows(con, "SELECT TEXT FROM LOADED WHERE ID = 6"));

            DsProxyPreparedStatement insert = con.prepareStatement("INSERT INTO LOADED (ID) VALUES (?)");
            // setString on the BIGINT parameter binds the number, and 1.5 bound the same way into
            // DECIMAL(5,2) reads back as 1.50.
            insert.setString(1, "7");
            insert.executeUpdate();
            assertEquals(List.of("7"), rows(con, "SELECT ID FROM LOADED WHERE ID = 7"));
            run(con, "CREATE TABLE PRICED (PRICE DECIMAL(5,2))");
            DsProxyPreparedStatement price = con.prepareStatement("INSERT INTO PRICED VALUES (?)");
            price.setString(1, "1.5");
            price.executeUpdate();
            assertEquals(List.of("1.50"), rows(con, "SELECT PRICE FROM PRICED"));

            DsProxyDatabaseMetaData meta = con.getMetaData();
            // The column lookup runs twice through getMetaData(), and each run must list ID first.
            for (int lookup = 0; lookup < 2; lookup++) {
                try (ResultSet columns = con.getMetaData().getColumns(null, "PUBLIC", "LOADED", "%")) {
                    assertTrue(columns.next());
                    assertEquals("ID", columns.getString("COLUMN_NAME"));
                }
            }
            try (ResultSet procedures = meta.getProcedures(null, null, "%")) {
                assertFalse(procedures.next());
            }

            // closing the connection closes the batch, which loads its rows, before its statements
            con.setAutoCommit(true);
            // The batch is never closed here; row 8 is read back over a new connection, so closing
            // con must have loaded it while auto-commit was on.
            con.createDsProxyBatch("PUBLIC", "LOADED", new String[] {"ID", "TEXT"}, 1, true).appendRow(new Object[] {8, "on close"});
        }
        try (DsProxyConnection con = open("snowflake", "snowflake")) {
            assertEquals(List.of("on close"), rows(con, "SELECT TEXT FROM LOADED WHERE ID = 8"));
        }
    }

    @Test
    void teradataAndVerticaFallBackToTheParserForDependencies() throws SQLException {
        for (String provider : List.of("teradata", "vertica")) {
            try (DsProxyConnection con = open(provider, provider)) {
                // IF NOT EXISTS keeps the CREATE from failing when ORDERS is already present in
                // the database.
                run(con, "CREATE TABLE IF NOT EXISTS ORDERS (ID INT)");
                List<DsProxyDatabaseObject> deps = con.getQueryDependencies("SELECT ID FROM ORDERS");
                // The parser path reports the table under PUBLIC in lower case, and the empty view
                // list shows that no helper view is left in the schema.
                assertEquals(List.of("PUBLIC.orders.TABLE"), describe(deps), provider);
                assertEquals(List.of(), rows(con, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = 'PUBLIC'"), provider);
            }
        }
    }

    @Test
    void exasolAndOpenEdgeRunStatementsBatchesAndCommit() throws SQLException {
        for (String provider : List.of("exa", "openedge")) {
            // The observer opens the same database separately, so it sees batch rows only after
            // con commits.
            try (DsProxyConnection con = open(provider, provider); DsProxyConnection observer = open(provider, provider)) {
                run(con, "CREATE TABLE CITIES (ID INT, NAME VARCHAR(20))");
                con.setAutoCommit(false);
                // With auto-commit off, the rows appended here stay uncommitted until
                // con.commit().
                DsProxyBatch batch = con.createDsProxyBatch("PUBLIC", "CITIES", new String[] {"ID", "NAME"}, 0, false);
                batch.appendRow(new Object[] {1, "Essen"});
                batch.appendRow(new Object[] {2, "Ulm"});
                assertEquals(List.of(), rows(observer, "SELECT ID FROM CITIES"));
                con.commit();
                assertEquals(List.of("1|Essen", "2|Ulm"), rows(observer, "SELECT ID, NAME FROM CITIES ORDER BY ID"));
            }
        }
    }
}
