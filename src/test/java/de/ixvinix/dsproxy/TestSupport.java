package de.ixvinix.dsproxy;

import de.ixvinix.connectioninfo.ConnectionReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Helpers the tests share. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Writes a connection file with the given entries and points the connection reader at it. */
    public static void useConnectionFile(String content) throws IOException {
        Path file = Files.createTempFile("dsproxy-connections", ".properties");
        file.toFile().deleteOnExit();
        Files.writeString(file, content);
        System.setProperty(ConnectionReader.FILE_PROPERTY, file.toString());
    }

    /** A test setting from a system property, then the environment variable, then the default. */
    public static String setting(String property, String environment, String defaultValue) {
        String value = System.getProperty(property, System.getenv(environment));
        return value != null ? value : defaultValue;
    }
}
