/*
 * STAND-IN, test classpath only: the two Snowflake bulk-load commands that the Snowflake batch
 * sends, carried out for the Snowflake stand-in. PUT file://<path> <stage> overwrite=true copies
 * the file into the stage folder; COPY INTO <table>(<columns>) FROM <stage>/<file> with a gzipped
 * CSV file format reads the file and inserts its rows through H2. In the CSV a quoted empty field
 * is an empty string, an empty field is NULL and doubled quotes inside quotes are one.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

final class StandinSnowflakeCommands {

    private static final Pattern PUT = Pattern.compile("PUT file://(\\S+) (\\S+) overwrite=true", Pattern.CASE_INSENSITIVE);
    private static final Pattern COPY = Pattern.compile(
            "COPY INTO (.+?)\\((.*)\\) FROM (\\S+) FILE_FORMAT = \\(TYPE = CSV FIELD_OPTIONALLY_ENCLOSED_BY = '\"' COMPRESSION = GZIP\\)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private StandinSnowflakeCommands() {
    }

    /** A statement that carries out the command, or null when the SQL is no bulk-load command. */
    static PreparedStatement prepare(String sql, Connection h2) {
        Matcher put = PUT.matcher(sql.trim());
        if (put.matches()) {
            return command(() -> put(Path.of(put.group(1)), Path.of(put.group(2))));
        }
        Matcher copy = COPY.matcher(sql.trim());
        if (copy.matches()) {
            return command(() -> copy(h2, copy.group(1), copy.group(2), Path.of(copy.group(3))));
        }
        return null;
    }

    private static PreparedStatement command(Callable<Integer> work) {
        boolean[] closed = {false};
        int[] updateCount = {-1};
        return (PreparedStatement) Proxy.newProxyInstance(StandinSnowflakeCommands.class.getClassLoader(), new Class<?>[] {PreparedStatement.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "execute", "executeUpdate" -> {
                        if (closed[0]) {
                            throw new SQLException("The statement is closed");
                        }
                        updateCount[0] = work.call();
                        // Both commands answer execute with false and report only an update count,
                        // unlike Snowflake, where PUT and COPY INTO each return a result set with
                        // one status row per file.
                        yield method.getName().equals("execute") ? Boolean.FALSE : (Object) updateCount[0];
                    }
                    case "getUpdateCount" -> updateCount[0];
                    case "close" -> closed[0] = true;
                    case "isClosed" -> closed[0];
                    default -> throw new SQLFeatureNotSupportedException(method.getName() + " is not supported on a bulk-load command");
                });
    }

    private static int put(Path file, Path stage) throws IOException {
        Files.createDirectories(stage);
        // The file is copied unchanged into a local folder named by the stage, unlike Snowflake's
        // PUT, which uploads to the stage and by default gzip-compresses a file that is not
        // already compressed.
        Files.copy(file, stage.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        return 1;
    }

    private static int copy(Connection h2, String table, String columns, Path file) throws IOException, SQLException {
        String text;
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<List<String>> rows = parseCsv(text);
        if (rows.isEmpty()) {
            return 0;
        }
        String values = String.join(", ", Collections.nCopies(rows.get(0).size(), "?"));
        try (PreparedStatement insert = h2.prepareStatement("INSERT INTO " + table + "(" + columns + ") VALUES (" + values + ")")) {
            for (List<String> row : rows) {
                for (int index = 0; index < row.size(); index++) {
                    insert.setString(index + 1, row.get(index));
                }
                insert.addBatch();
            }
            insert.executeBatch();
        }
        return rows.size();
    }

    private static List<List<String>> parseCsv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean inQuotes = false;
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            if (inQuotes) {
                if (c != '"') {
                    field.append(c);
                } else if (index + 1 < text.length() && text.charAt(index + 1) == '"') {
                    field.append('"');
                    index++;
                } else {
                    inQuotes = false;
                }
            } else if (c == '"' && field.length() == 0 && !quoted) {
                inQuotes = true;
                quoted = true;
            } else if (c == ',' || c == '\n') {
                row.add(quoted || field.length() > 0 ? field.toString() : null);
                field.setLength(0);
                quoted = false;
                if (c == '\n') {
                    rows.add(row);
                    row = new ArrayList<>();
                }
            } else if (c != '\r') {
                field.append(c);
            }
        }
        if (quoted || field.length() > 0 || !row.isEmpty()) {
            row.add(quoted || field.length() > 0 ? field.toString() : null);
            rows.add(row);
        }
        return rows;
    }
}
