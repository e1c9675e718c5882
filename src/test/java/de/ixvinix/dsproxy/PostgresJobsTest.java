/*
 * Runs the PostgreSQL flavour against a live server, opening each connection through DriverManager
 * with a jdbc:dsproxy:postgresql URL built from settings. A @BeforeAll step drops and recreates
 * the schema named after the user once per class, so every test uses its own table names and none
 * drops them again. The tests cover identifier case folding, closing of statements with their
 * connection, the CLOB wrapper, Oracle-style types and MINUS, savepoint guards inside
 * transactions, string-to-number binding, objectExists, resolving views to base tables, query
 * dependencies, validation errors and procedure calls.
 */
package de.ixvinix.dsproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.ixvinix.dsproxy.TestSupport.describe;
import static de.ixvinix.dsproxy.TestSupport.rows;
import static de.ixvinix.dsproxy.TestSupport.run;

import de.ixvinix.dsproxy.postgres.DsProxyPostgresConnection;

import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The PostgreSQL flavour against a real server (see the README for its settings). Everything runs
 * in the schema named like the user, which the server's search path puts first.
 */
public class PostgresJobsTest {

    private static final String HOST = TestSupport.setting("dsproxy.pg.host", "DSPROXY_PG_HOST", "127.0.0.1");
    private static final String PORT = TestSupport.setting("dsproxy.pg.port", "DSPROXY_PG_PORT", "5432");
    private static final String USER = TestSupport.setting("dsproxy.pg.user", "DSPROXY_PG_USER", "dsproxy");
    private static final String PASSWORD = TestSupport.setting("dsproxy.pg.password", "DSPROXY_PG_PASSWORD", "dsproxy");
    private static final String DATABASE = TestSupport.setting("dsproxy.pg.database", "DSPROXY_PG_DATABASE", "dsproxy");
    /**
     * The dsproxy: prefix routes DriverManager to the proxy driver, and postgresql after it
     * selects the flavour that the first test checks.
     */
    private static final String URL = "jdbc:dsproxy:postgresql://" + HOST + ":" + PORT + "/" + DATABASE;

    private static DsProxyConnection open() throws SQLException {
        Properties info = new Properties();
        info.setProperty("user", USER);
        info.setProperty("password", PASSWORD);
        // The cast succeeds only because the dsproxy URL is handled by the proxy driver, which
        // returns its own connection type.
        return (DsProxyConnection) DriverManager.getConnection(URL, info);
    }

    @BeforeAll
    static void freshSchema() throws SQLException {
        try (DsProxyConnection con = open()) {
            // CASCADE also removes the tables, views, sequences, functions and procedures that
            // earlier runs left in the schema, so every CREATE below meets an empty schema.
            run(con, "DROP SCHEMA IF EXISTS " + USER + " CASCADE", "CREATE SCHEMA " + USER);
        }
    }

    @Test
    void flavourFoldsToLowerCaseAndCallsWithoutEscape() throws SQLException {
        try (DsProxyConnection con = open()) {
            assertInstanceOf(DsProxyPostgresConnection.class, con);
            // identifierToMetadata folds the unquoted name ABC to lower case, and
            // identifierToQuoted wraps MixedCase in double quotes but leaves the lower-case abc
            // bare.
            assertEquals("abc", con.identifierToMetadata("ABC"));
            assertEquals("\"MixedCase\"", con.identifierToQuoted("MixedCase"));
            assertEquals("abc", con.identifierToQuoted("abc"));
            assertTrue(con.getSupportsProcedureCalls());
            // prepareCallProcedure puts the word call before the text, without any JDBC {call ...}
            // escape, as getSql shows.
            assertEquals("call p(1)", con.prepareCallProcedure("p(1)").getSql());
        }
        // the flavour's statements are registered with the connection without its factory adding them
        DsProxyConnection con = open();
        DsProxyStatement statement = con.createStatement();
        DsProxyPreparedStatement prepared = con.prepareStatement("SELECT 1");
        // Neither object was closed on its own, so both must be closed by closing the connection.
        con.close();
        assertTrue(statement.isClosed());
        assertTrue(prepared.isClosed());
    }

    @Test
    void genericClobProviderWritesAndReadsText() throws Exception {
        try (DsProxyConnection con = open()) {
            // Row 1 is written as a literal, so the first CLOB is read back from a value stored on
            // the server.
            run(con, "CREATE TABLE clobs (id INT, c TEXT)", "INSERT INTO clobs VALUES (1, 'first text')");
            Clob first;
            try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery("SELECT c FROM clobs")) {
                rs.next();
                first = rs.getClob(1);
            }
            // getClob returns the proxy's DsProxyClob, and the next insert binds that same object
            // again with setClob.
            assertInstanceOf(DsProxyClob.class, first);
            DsProxyPreparedStatement insert = con.prepareStatement("INSERT INTO clobs VALUES (?, ?)");
            insert.setInt(1, 2);
            insert.setClob(2, first);
            insert.executeUpdate();
            insert.setInt(1, 3);
            // Row 3 holds SQL NULL, which getClob must return as null when the row is read back.
            insert.setNull(2, Types.CLOB);
            insert.executeUpdate();
            // The created CLOB is filled and inserted inside a transaction that the commit after
            // row 4 ends.
            con.setAutoCommit(false);
            Clob created = con.createClob();
            created.setString(1, "Longing in East Egg, he said");
            // CLOB positions are 1-based: the text is 28 characters long, East fills positions 12
            // to 15, and writing West from position 12 gives Longing in West Egg, he said.
            try (Writer writer = created.setCharacterStream(12)) {
                writer.write("West");
            }
            // Keeps the first 19 characters, which is Longing in West Egg, the value checked at
            // the end.
            created.truncate(19);
            insert.setInt(1, 4);
            insert.setClob(2, created);
            insert.executeUpdate();
            con.commit();

            try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery("SELECT c FROM clobs WHERE id > 1 ORDER BY id")) {
                rs.next();
                Clob second = rs.getClob("c");
                // getSubString takes a 1-based start and a length, and length() is a long, so it
                // is cast to int to read the whole text.
                assertEquals("first text", second.getSubString(1, (int) second.length()));
                rs.next();
                assertNull(rs.getClob(1));
                rs.next();
                assertEquals("Longing in West Egg", rs.getClob(1).getSubString(1, 19));
            }
        }
    }

    @Test
    void oracleStyleTypesAndMinusAreMapped() throws SQLException {
        try (DsProxyConnection con = open()) {
            run(con, "CREATE TABLE mapped (a VARCHAR2(10), b NUMBER, c CLOB)", "INSERT INTO mapped VALUES ('x', 1, 'long'), ('y', 2, 'text')");
            // MINUS is not PostgreSQL syntax, so the flavour must translate it before the server
            // runs it; x has b = 1, so only y is left.
            assertEquals(List.of("y"), rows(con, "SELECT a FROM mapped MINUS SELECT a FROM mapped WHERE b = 1"));
            DsProxyPreparedStatement prepared = con.prepareStatement("SELECT a FROM mapped MINUS SELECT a FROM mapped WHERE b = ?");
            // Binding 2 removes y and leaves x, so the MINUS translation also works for prepared
            // statements with parameters.
            prepared.setLong(1, 2);
            try (ResultSet rs = prepared.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("x", rs.getString(1));
            }
            // VARCHAR2, NUMBER and CLOB were created as character varying, bigint and character
            // varying, as information_schema reports.
            assertEquals(List.of("character varying", "bigint", "character varying"),
                    rows(con, "SELECT data_type FROM information_schema.columns WHERE table_name = 'mapped' ORDER BY ordinal_position"));
        }
    }

    @Test
    void savepointsKeepTheTransactionUnlessTurnedOff() throws SQLException {
        // The observer is a second connection, so it sees only rows that con has committed.
        try (DsProxyConnection con = open(); DsProxyConnection observer = open()) {
            run(con, "CREATE TABLE saved (id INT PRIMARY KEY)");
            con.setAutoCommit(false);
            run(con, "INSERT INTO saved VALUES (1)");
            // Both duplicate inserts fail, yet the insert of 2 and the commit still succeed; in
            // plain PostgreSQL a failed statement aborts the transaction and rejects every later
            // one, so the flavour guards each statement with a savepoint.
            assertThrows(SQLException.class, () -> run(con, "INSERT INTO saved VALUES (1)"));
            DsProxyPreparedStatement duplicate = con.prepareStatement("INSERT INTO saved VALUES (?)");
            duplicate.setInt(1, 1);
            assertThrows(SQLException.class, duplicate::executeUpdate);
            run(con, "INSERT INTO saved VALUES (2)");
            con.commit();
            assertEquals(List.of("1", "2"), rows(observer, "SELECT id FROM saved ORDER BY id"));

            run(con, "INSERT INTO saved VALUES (3)");
            // The trailing comment with savepoint=false turns the guard off for this statement:
            // when it fails, row 3, inserted before it, is lost, while row 4, inserted after it,
            // is committed.
            DsProxyPreparedStatement noSavepoint = con.prepareStatement("INSERT INTO saved VALUES (?) -- <savepoint=false>");
            noSavepoint.setInt(1, 1);
            assertThrows(SQLException.class, noSavepoint::execute);
            run(con, "INSERT INTO saved VALUES (4)");
            con.commit();
            assertEquals(List.of("1", "2", "4"), rows(observer, "SELECT id FROM saved ORDER BY id"));
        }
    }

    @Test
    void setStringOnANumericParameterBindsTheNumber() throws SQLException {
        try (DsProxyConnection con = open()) {
            run(con, "CREATE TABLE numbers (id INT, n BIGINT, s VARCHAR(10), d DECIMAL(5,2))");
            DsProxyPreparedStatement insert = con.prepareStatement("INSERT INTO numbers VALUES (?, ?, ?, ?)");
            // setString on the INT, BIGINT and DECIMAL parameters binds the number the text holds,
            // while the VARCHAR column receives the text as it is.
            insert.setString(1, "1");
            insert.setString(2, "12");
            insert.setString(3, "12");
            insert.setString(4, "12");
            insert.executeUpdate();
            insert.setString(1, "2");
            // 1.5 is not a whole number, so the BIGINT column n is null in row 2, while
            // DECIMAL(5,2) stores it as 1.50.
            insert.setString(2, "1.5");
            insert.setString(3, "1.5");
            insert.setString(4, "1.5");
            insert.executeUpdate();
            assertEquals(List.of("12|12|12.00", "null|1.5|1.50"), rows(con, "SELECT n, s, d FROM numbers ORDER BY id"));
        }
    }

    @Test
    void objectExistsForEachType() throws SQLException {
        try (DsProxyConnection con = open()) {
            run(con, "CREATE TABLE ex_table (ex_col INT)", "CREATE VIEW ex_view AS SELECT ex_col FROM ex_table",
                    "CREATE INDEX ex_index ON ex_table (ex_col)", "CREATE SEQUENCE ex_sequence",
                    "CREATE FUNCTION ex_function() RETURNS INT LANGUAGE SQL AS 'SELECT 1'");
            // The type names and EX_TABLE are matched regardless of case, although the server
            // stores ex_table, and a null schema is accepted.
            assertTrue(con.objectExists("TABLE", USER, "EX_TABLE", null));
            assertTrue(con.objectExists("table", null, "ex_table", null));
            // A table does not count as a view, and the column check below also finds the columns
            // of a view.
            assertFalse(con.objectExists("view", null, "ex_table", null));
            assertTrue(con.objectExists("view", null, "ex_view", null));
            assertTrue(con.objectExists("index", USER, "ex_index", null));
            assertTrue(con.objectExists("sequence", null, "ex_sequence", null));
            assertTrue(con.objectExists("function", USER, "ex_function", null));
            assertTrue(con.objectExists("column", null, "ex_view", "EX_COL"));
            assertFalse(con.objectExists("column", USER, "ex_table", "other"));
            // The public schema holds no ex_table, so an explicit schema limits the lookup.
            assertFalse(con.objectExists("table", "public", "ex_table", null));
            // trigger is not a handled type and raises SQLFeatureNotSupportedException rather than
            // returning false.
            assertThrows(SQLFeatureNotSupportedException.class, () -> con.objectExists("trigger", null, "ex_table", null));
        }
    }

    @Test
    void viewsResolveToTheirOneBaseTable() throws Exception {
        // Defines the name PG with the dsproxy URL, so DsProxyConnection.createConnection can open
        // it by that name.
        TestSupport.useConnectionFile("PG.url=" + URL + "\nPG.user=" + USER + "\nPG.password=" + PASSWORD + "\n");
        try (DsProxyConnection con = DsProxyConnection.createConnection("PG")) {
            run(con, "CREATE TABLE base_a (id INT PRIMARY KEY, name VARCHAR(20))", "CREATE TABLE base_b (id INT PRIMARY KEY)",
                    "CREATE VIEW one_base AS SELECT name FROM base_a", "CREATE VIEW over_one AS SELECT * FROM one_base",
                    "CREATE VIEW two_bases AS SELECT a.id FROM base_a a JOIN base_b b ON a.id = b.id");
            // over_one is a view on the view one_base, so the lookup follows views down to base_a;
            // two_bases reads two tables and has no single base, so the view itself comes back.
            assertEquals("base_a", con.getObjectDepTable(USER, "over_one").getObjectName());
            assertEquals("TABLE", con.getObjectDepTable(USER, "one_base").getType());
            assertEquals("two_bases", con.getObjectDepTable(USER, "two_bases").getObjectName());
            // The column info for one_base lists id and name, the columns of base_a, although the
            // view selects only name.
            assertEquals(List.of("id", "name"), con.loadColumnInfo(USER, "one_base").stream().map(DsProxyColumn::getColumnName).collect(Collectors.toList()));
            // Primary keys are taken from the base table, a null schema works as well, and the
            // two-table view gives an empty string rather than null.
            assertEquals("id", con.getPkColumns(USER, "one_base"));
            assertEquals("id", con.getPkColumns(null, "over_one"));
            assertEquals("", con.getPkColumns(USER, "two_bases"));
        }
    }

    @Test
    void queryDependenciesThroughTheHelperViewAndObjectDependencies() throws SQLException {
        try (DsProxyConnection con = open()) {
            run(con, "CREATE TABLE dep_table (id INT)", "CREATE VIEW dep_view AS SELECT id FROM dep_table");
            // Both the view and the table are found, reported with the schema in upper case, the
            // name as written and the object type.
            List<DsProxyDatabaseObject> deps = con.getQueryDependencies("SELECT * FROM dep_view v JOIN dep_table t ON v.id = t.id");
            assertEquals(List.of(USER.toUpperCase() + ".dep_table.TABLE", USER.toUpperCase() + ".dep_view.VIEW"), describe(deps).stream().sorted().collect(Collectors.toList()));
            // the helper view can't be created: the JSqlParser path answers
            assertEquals(List.of(USER.toUpperCase() + ".no_such_table.TABLE"), describe(con.getQueryDependencies("SELECT * FROM no_such_table")));
            // with auto-commit off only the helper work is undone: the caller's pending row stays
            con.setAutoCommit(false);
            run(con, "INSERT INTO dep_table VALUES (1)");
            // The helper-view lookup also works inside the caller's open transaction and still
            // returns both objects.
            assertEquals(2, con.getQueryDependencies("SELECT * FROM dep_view v JOIN dep_table t ON v.id = t.id").size());
            con.getQueryDependencies("SELECT * FROM no_such_table");
            con.commit();
            // Row 1 survives both lookups and the commit, so neither lookup rolled back or
            // committed the caller's insert.
            assertEquals(List.of("1"), rows(con, "SELECT id FROM dep_table"));
            con.setAutoCommit(true);

            List<String> rows = new ArrayList<>();
            // getObjectDependency takes an array of schema names, and its rows give names in upper
            // case, as DEP_VIEW->DEP_TABLE:TABLE shows.
            try (DsProxyResultSet rs = con.getMetaData().getObjectDependency(new String[] {USER})) {
                while (rs.next()) {
                    rows.add(rs.getString("object_name") + "->" + rs.getString("referenced_object_name") + ":" + rs.getString("referenced_object_type"));
                }
            }
            assertTrue(rows.contains("DEP_VIEW->DEP_TABLE:TABLE"), rows.toString());
            // An empty schema array yields null rather than an empty result set.
            assertNull(con.getMetaData().getObjectDependency(new String[0]));
        }
    }

    @Test
    void validationReportsTheErrorPosition() throws SQLException {
        try (DsProxyConnection con = open()) {
            con.validateSQLStatement("SELECT 1");
            DsProxyConnection.ValidateException error = assertThrows(DsProxyConnection.ValidateException.class,
                    () -> con.validateSQLStatement("SELECT * FROM no_such_table"));
            // 14 is the zero-based offset of no_such_table in the statement, whose first letter is
            // its 15th character; the error code is -1.
            assertEquals(14, error.getErrorPosition());
            assertEquals(-1, error.getErrorCode());
        }
    }

    @Test
    void proceduresArePreparedAndCalled() throws SQLException {
        try (DsProxyConnection con = open()) {
            run(con, "CREATE TABLE proc_rows (id INT)",
                    "CREATE PROCEDURE add_row(x INT) LANGUAGE SQL AS $$ INSERT INTO proc_rows VALUES (x) $$");
            // prepareExecuteProcedure takes schema, procedure name and the argument list (?)
            // separately, and callProcedure returns 0 for this call.
            CallableStatement call = con.prepareExecuteProcedure(USER, "add_row", "(?)");
            call.setInt(1, 1);
            assertEquals(0, con.callProcedure(call));
            // The text form takes literal arguments, and both calls insert their rows, as the
            // query below shows.
            con.callProcedure(con.prepareCallProcedure("add_row(2)"));
            assertEquals(List.of("1", "2"), rows(con, "SELECT id FROM proc_rows ORDER BY id"));
        }
    }
}
