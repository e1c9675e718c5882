/*
 * Splits one keyed entry of a loaded Properties object into fixed fields and three name-to-value
 * sections, then hands them out through getters. The constructor reads each value under "key."
 * plus a suffix. For the sections, section gathers every property whose name starts with a given
 * prefix and strips that prefix.
 */
package de.ixvinix.connectioninfo;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * One entry of the connection file, see {@link ConnectionReader}.
 */
public class ConnectionInfo {

    private final String url;
    private final String user;
    private final String password;
    private final String schema;
    private final Map<String, String> dbOptions;
    private final Map<String, String> schemaNames;
    private final Map<String, String> params;

    /**
     * A missing key leaves its field null. The three sections are never null, only empty, so
     * lookups in them return null instead of failing.
     */
    public ConnectionInfo(String key, Properties properties) {
        url = properties.getProperty(key + ".url");
        user = properties.getProperty(key + ".user");
        password = properties.getProperty(key + ".password");
        schema = properties.getProperty(key + ".schema");
        dbOptions = section(properties, key + ".option.");
        schemaNames = section(properties, key + ".schemaName.");
        params = section(properties, key + ".param.");
    }

    /**
     * For key K, the property K.option.MODE=MySQL under prefix "K.option." becomes MODE -> MySQL.
     * The TreeMap keeps the names sorted, so the key sets iterate in name order.
     */
    private static Map<String, String> section(Properties properties, String prefix) {
        Map<String, String> values = new TreeMap<>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                values.put(name.substring(prefix.length()), properties.getProperty(name));
            }
        }
        return values;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getSchema() {
        return schema;
    }

    /**
     * TreeMap.keySet is a live view of the map, so removing a key from the returned set removes
     * that option from this entry.
     */
    public Set<String> getDbOptionKeys() {
        return dbOptions.keySet();
    }

    public String getDbOptionsName(String key) {
        return dbOptions.get(key);
    }

    public Set<String> getSchemaKeys() {
        return schemaNames.keySet();
    }

    public String getSchemaName(String key) {
        return schemaNames.get(key);
    }

    public String getParam(String name) {
        return params.get(name);
    }
}
