package de.ixvinix.dsproxy;

import de.ixvinix.connectioninfo.ConnectionReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Helpers the tests share. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Writes a connection file with the given entries and points the connection reader at it. */
    public static void useConnectionFile(String content) throws IOException {
        Path file = Files.createTempFile("dsproxy-connections", ".properties");
        // The file is removed only when the JVM exits normally, and the property keeps pointing at
        // it, so later tests in the same run read this file until the next call replaces it.
        file.toFile().deleteOnExit();
        Files.writeString(file, content);
        System.setProperty(ConnectionReader.FILE_PROPERTY, file.toString());
    }

    /** A test setting from a system property, then the environment variable, then the default. */
    public static String setting(String property, String environment, String defaultValue) {
        // A property set to an empty string still wins; the default comes only when neither the
        // property nor the variable is set.
        String value = System.getProperty(property, System.getenv(environment));
        return value != null ? value : defaultValue;
    }

    public static void run(Connection con, String... sqls) throws SQLException {
        try (Statement statement = con.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /** The rows of a query, each as its values joined by "|". */
    public static List<String> rows(Connection con, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int index = 1; index <= rs.getMetaData().getColumnCount(); index++) {
                    row.add(rs.getString(index));
                }
                // String.valueOf turns a SQL NULL into the text null, so a row of 1 and NULL reads
                // 1|null.
                rows.add(row.stream().map(String::valueOf).collect(Collectors.joining("|")));
            }
        }
        return rows;
    }

    /** Dependencies as schema.name.type. */
    public static List<String> describe(List<DsProxyDatabaseObject> objects) {
        return objects.stream().map(d -> d.getSchemaName() + "." + d.getObjectName() + "." + d.getType()).collect(Collectors.toList());
    }
}
