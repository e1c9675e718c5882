package de.ixvinix.dsproxy.exasol;

import de.ixvinix.dsproxy.DsProxyConnection;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Exasol flavour of the proxy connection; it keeps the generic behaviour.
 */
public class DsProxyExasolConnection extends DsProxyConnection {

    /**
     * Passes all three values to the generic connection unchanged.
     */
    public DsProxyExasolConnection(String url, String physicalUrl, Properties info) throws SQLException {
        super(url, physicalUrl, info);
    }
}
