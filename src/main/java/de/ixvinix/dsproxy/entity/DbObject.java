package de.ixvinix.dsproxy.entity;

/**
 * A schema object, such as the table that getObjectDepTable resolves a view to.
 */
public class DbObject {

    private final String schemaName;
    private final String objectName;
    private final String type;

    /**
     * Values are fixed at construction and are not checked, so any of them may be null.
     */
    public DbObject(String schemaName, String objectName, String type) {
        this.schemaName = schemaName;
        this.objectName = objectName;
        this.type = type;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getType() {
        return type;
    }
}
