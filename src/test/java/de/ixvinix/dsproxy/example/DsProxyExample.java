package de.ixvinix.dsproxy.example;

import de.ixvinix.dsproxy.DsProxyBatch;
import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyResultSet;
import de.ixvinix.dsproxy.DsProxyStatement;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Opens database 1 of a connection file (an in-memory H2 database) from the pool, loads three
 * rows through a batch, commits and prints them.
 */
public class DsProxyExample {

    public static void main(String[] args) throws Exception {
        Path connectionFile = Files.createTempFile("dsproxy-connections", ".properties");
        // Without DB_CLOSE_DELAY, H2 drops an in-memory database when its last connection closes,
        // so the table lives only while a connection to it stays open.
        Files.writeString(connectionFile, """
                SQTS_DB_1.url=jdbc:h2:mem:example
                SQTS_DB_1.user=sa
                SQTS_DB_1.password=
                """);
        System.setProperty("de.ixvinix.connectioninfo.file", connectionFile.toString());

        // Database 1 is the one the SQTS_DB_1 entries written above describe.
        DsProxyConnection con = DsProxyConnection.getPooledConnection(1L);
        try (DsProxyStatement statement = con.createStatement()) {
            statement.execute("CREATE TABLE PUBLIC.CITY (ID INT PRIMARY KEY, NAME VARCHAR(40))");
        }
        DsProxyBatch batch = con.createDsProxyBatch("PUBLIC", "CITY", new String[] {"ID", "NAME"}, 100, false);
        batch.appendRow(new Object[] {1, "Hamburg"});
        batch.appendRow(new Object[] {2, "Köln"});
        batch.appendRow(new Object[] {3, "München"});
        // commit sends the pending rows of the batch, then commits
        con.commit();
        try (DsProxyStatement statement = con.createStatement();
             DsProxyResultSet rs = statement.executeQuery("SELECT ID, NAME FROM PUBLIC.CITY ORDER BY ID")) {
            while (rs.next()) {
                System.out.println(rs.getInt("ID") + " " + rs.getString("NAME"));
            }
        }
        // closing releases the connection to the pool and closes the batch with it
        con.close();
        Files.delete(connectionFile);
    }
}
