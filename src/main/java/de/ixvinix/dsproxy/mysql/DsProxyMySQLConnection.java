package de.ixvinix.dsproxy.mysql;

import de.ixvinix.dsproxy.DsProxyConnection;

import java.sql.SQLException;
import java.util.Properties;

/**
 * MySQL flavour of the proxy connection. MySQL keeps table names as they are written, so names are
 * looked up in the metadata in lower case; otherwise it keeps the generic behaviour.
 */
public class DsProxyMySQLConnection extends DsProxyConnection {

    public DsProxyMySQLConnection(String url, String physicalUrl, Properties info) throws SQLException {
        super(url, physicalUrl, info);
        // Turns the upper-case folding off for this flavour only; the other flavours keep it.
        setStoresUpperCaseIdentifiers(false);
    }
}
