package de.ixvinix.connectioninfo;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Reads connection entries from the properties file named by the system property
 * de.ixvinix.connectioninfo.file. An entry KEY has the keys KEY.url, KEY.user, KEY.password,
 * KEY.schema, KEY.option.NAME (driver options), KEY.schemaName.NAME (schema placeholders) and
 * KEY.param.NAME. The file is read on every call, so changes take effect at the next connect.
 */
public class ConnectionReader {

    public static final String FILE_PROPERTY = "de.ixvinix.connectioninfo.file";

    private static final ConnectionReader INSTANCE = new ConnectionReader();

    public static ConnectionReader getInstance() {
        return INSTANCE;
    }

    /**
     * Throws SQLException when the system property is unset, when the file cannot be read, or when
     * the key has no url. An entry exists only through its KEY.url.
     */
    public ConnectionInfo readConnectionInfo(String key) throws SQLException {
        String file = System.getProperty(FILE_PROPERTY);
        if (file == null) {
            throw new SQLException("No connection file: system property " + FILE_PROPERTY + " is not set");
        }
        Properties properties = new Properties();
        // Opened as a UTF-8 Reader, so Properties.load does not fall back to its ISO 8859-1 rule
        // for byte streams.
        try (Reader reader = Files.newBufferedReader(Path.of(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new SQLException("Cannot read connection file \"" + file + "\"", e);
        }
        if (properties.getProperty(key + ".url") == null) {
            throw new SQLException("Unknown connection key \"" + key + "\" in \"" + file + "\"");
        }
        return new ConnectionInfo(key, properties);
    }
}
