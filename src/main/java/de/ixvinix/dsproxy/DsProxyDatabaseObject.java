package de.ixvinix.dsproxy;

import de.ixvinix.dsproxy.entity.DbObject;

/**
 * A database object a query depends on, as getQueryDependencies lists it.
 */
public class DsProxyDatabaseObject extends DbObject {

    /**
     * Adds no state; all three values go to DbObject unchanged.
     */
    public DsProxyDatabaseObject(String schema, String name, String type) {
        super(schema, name, type);
    }
}
