/*
 * Exercises the MySQL flavour of the proxy driver end to end against a live server, with host,
 * port, user, password and database read through TestSupport.setting. One test opens a
 * jdbc:dsproxy:mysql URL through DsProxyDriver, recreates a cities table and checks that batch
 * rows and prepared inserts follow commit and rollback. The other opens a plain jdbc:mysql URL by
 * name through a connection file and checks metadata lookups, primary keys and loaded column info.
 * Both tests drop and recreate their tables first, so they can run again on the same database.
 */
package de.ixvinix.dsproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.ixvinix.dsproxy.TestSupport.run;

import de.ixvinix.dsproxy.mysql.DsProxyMySQLConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The MySQL flavour through MySQL Connector/J against a real MariaDB server (see the README). */
public class MySqlJobsTest {

    /**
     * TestSupport.setting gets a system property name, an environment variable name and a default
     * value for each connection setting.
     */
    private static final String HOST = TestSupport.setting("dsproxy.mysql.host", "DSPROXY_MYSQL_HOST", "127.0.0.1");
    private static final String PORT = TestSupport.setting("dsproxy.mysql.port", "DSPROXY_MYSQL_PORT", "3306");
    private static final String USER = TestSupport.setting("dsproxy.mysql.user", "DSPROXY_MYSQL_USER", "dsproxy");
    private static final String PASSWORD = TestSupport.setting("dsproxy.mysql.password", "DSPROXY_MYSQL_PASSWORD", "dsproxy");
    private static final String DATABASE = TestSupport.setting("dsproxy.mysql.database", "DSPROXY_MYSQL_DATABASE", "dsproxy");

    /**
     * COUNT(*) returns exactly one row, so the result of rs.next() is not checked before column 1
     * is read.
     */
    private static long count(DsProxyConnection con) throws SQLException {
        try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM cities")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void statementsBatchCommitAndRollbackRunThroughTheMySqlFlavour() throws SQLException {
        Properties info = new Properties();
        info.setProperty("user", USER);
        info.setProperty("password", PASSWORD);
        // The dsproxy: prefix followed by mysql picks the MySQL flavour, and the next assertion
        // checks it by class.
        try (DsProxyConnection con = DsProxyDriver.createConnection("jdbc:dsproxy:mysql://" + HOST + ":" + PORT + "/" + DATABASE, info)) {
            assertInstanceOf(DsProxyMySQLConnection.class, con);
            try (DsProxyStatement statement = con.createStatement()) {
                statement.execute("DROP TABLE IF EXISTS cities");
                statement.execute("CREATE TABLE cities (id INT PRIMARY KEY, name VARCHAR(40)) ENGINE=InnoDB");
            }
            // Rows 1 and 2 are committed and row 3 is appended after that commit and then rolled
            // back, so the table ends with 2 rows; this holds only if the batch's rows belong to
            // the connection's transaction.
            DsProxyBatch batch = con.createDsProxyBatch(DATABASE, "cities", new String[] {"id", "name"}, 0, false);
            batch.appendRow(new Object[] {1, "Hamburg"});
            batch.appendRow(new Object[] {2, "Bremen"});
            con.commit();
            batch.appendRow(new Object[] {3, "Kiel"});
            con.rollback();
            // The batch is closed only after the rollback, and the count of 2 shows that close did
            // not write Kiel either.
            batch.close();
            assertEquals(2, count(con));

            DsProxyPreparedStatement insert = con.prepareStatement("INSERT INTO cities VALUES (?, ?)");
            insert.setInt(1, 3);
            insert.setString(2, "Kiel");
            // No setAutoCommit(false) call is made on this connection, yet the count stays at 2
            // after the rollback below, so this insert was not auto-committed.
            assertEquals(1, insert.executeUpdate());
            con.rollback();
            assertEquals(2, count(con));

            DsProxyPreparedStatement query = con.prepareStatement("SELECT name FROM cities WHERE id = ?");
            query.setInt(1, 2);
            try (ResultSet rs = query.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("Bremen", rs.getString(1));
            }
        }
    }

    @Test
    void lowerCaseTablesAreFoundInTheMetadataAndTheirColumnsLoaded() throws Exception {
        // Defines the name GARDEN with a plain jdbc:mysql URL, user and password, and
        // createConnection("GARDEN") resolves that name through the file.
        TestSupport.useConnectionFile("GARDEN.url=jdbc:mysql://" + HOST + ":" + PORT + "/" + DATABASE + "\nGARDEN.user=" + USER + "\nGARDEN.password=" + PASSWORD + "\n");
        try (DsProxyConnection con = DsProxyDriver.createConnection("GARDEN")) {
            run(con, "DROP TABLE IF EXISTS plant", "CREATE TABLE plant (id INT PRIMARY KEY, name VARCHAR(40) NOT NULL, height DECIMAL(5,1))");
            assertTrue(con.getMetaData().columnExists(DATABASE, "plant", "height"));
            // without a schema term the database name goes on as the catalog, unescaped
            run(con, "DROP TABLE IF EXISTS " + DATABASE + "_names.plant", "CREATE TABLE " + DATABASE + "_names.plant (height INT)");
            assertTrue(con.getMetaData().columnExists(DATABASE + "_names", "plant", "height"));
            assertEquals("id", con.getPkColumns(DATABASE, "plant"));
            // loadColumnInfo keeps the table's column order, and getCompleteType includes length
            // or precision, such as DECIMAL(5,1) for height.
            assertEquals(List.of("id INT", "name VARCHAR(40)", "height DECIMAL(5,1)"), con.loadColumnInfo(DATABASE, "plant").stream()
                    .map(column -> column.getColumnName() + " " + column.getCompleteType()).collect(Collectors.toList()));
            // Passing {"id"} as the third argument still yields all 3 columns, so that argument
            // does not narrow the list for this table.
            assertEquals(3, con.loadColumnInfo(DATABASE, "plant", new String[] {"id"}).size());
        }
    }
}
