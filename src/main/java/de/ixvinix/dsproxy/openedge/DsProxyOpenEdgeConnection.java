package de.ixvinix.dsproxy.openedge;

import de.ixvinix.dsproxy.DsProxyConnection;

import java.sql.SQLException;
import java.util.Properties;

/**
 * OpenEdge flavour of the proxy connection; it keeps the generic behaviour.
 */
public class DsProxyOpenEdgeConnection extends DsProxyConnection {

    public DsProxyOpenEdgeConnection(String url, String physicalUrl, Properties info) throws SQLException {
        // Passes all three values to the generic connection unchanged.
        super(url, physicalUrl, info);
    }
}
