package de.ixvinix.dsproxy.h2;

import de.ixvinix.dsproxy.DsProxyConnection;

import java.sql.SQLException;
import java.util.Properties;

/**
 * H2 flavour of the proxy connection; it keeps the generic behaviour.
 */
public class DsProxyH2Connection extends DsProxyConnection {

    public DsProxyH2Connection(String url, String physicalUrl, Properties info) throws SQLException {
        // Passes all three values to the generic connection unchanged.
        super(url, physicalUrl, info);
    }
}
