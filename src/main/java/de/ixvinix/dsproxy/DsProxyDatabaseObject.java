package de.ixvinix.dsproxy;

/**
 * A database object a query depends on, as getQueryDependencies lists it.
 */
public class DsProxyDatabaseObject {

    private final String schema;
    private final String name;
    private final String type;

    public DsProxyDatabaseObject(String schema, String name, String type) {
        this.schema = schema;
        this.name = name;
        this.type = type;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
