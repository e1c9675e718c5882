/*
 * A JDBC driver that registers itself with DriverManager when the class loads and accepts URLs of
 * the form jdbc:dsproxy:<provider>:<rest>. connect removes the dsproxy segment to get the URL of
 * the real database and picks a provider-specific DsProxyConnection subclass by the provider
 * segment. The static createConnection overloads form a chain: a database id becomes a key,
 * ConnectionReader turns the key into a URL, credentials and options, these become Properties, and
 * the URL is rewritten into dsproxy form so DriverManager routes it back to connect.
 */
package de.ixvinix.dsproxy;

import de.ixvinix.connectioninfo.ConnectionInfo;
import de.ixvinix.connectioninfo.ConnectionReader;
import de.ixvinix.dsproxy.exasol.DsProxyExasolConnection;
import de.ixvinix.dsproxy.h2.DsProxyH2Connection;
import de.ixvinix.dsproxy.mysql.DsProxyMySQLConnection;
import de.ixvinix.dsproxy.openedge.DsProxyOpenEdgeConnection;
import de.ixvinix.dsproxy.oracle.DsProxyOracleConnection;
import de.ixvinix.dsproxy.postgres.DsProxyPostgresConnection;
import de.ixvinix.dsproxy.snowflake.DsProxySnowflakeConnection;
import de.ixvinix.dsproxy.sqlserver.DsProxySqlServerConnection;
import de.ixvinix.dsproxy.teradata.DsProxyTeradataConnection;
import de.ixvinix.dsproxy.vertica.DsProxyVerticaConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DsProxyDriver implements Driver {

    private static final int DSJDBC_MAJOR_VERSION = 1;
    private static final int DSJDBC_MINOR_VERSION = 1;

    private static final String JDBC_INITIAL = "jdbc";
    private static final String JDBC_DSJDBC = "dsproxy";

    /**
     * Indexes into the four parts produced by splitting the URL on colons.
     */
    private static final int SECTION_JDBC = 0;
    private static final int SECTION_DSJDBC = 1;
    private static final int SECTION_PROVIDER = 2;
    private static final int SECTION_TRAILING = 3;

    /**
     * Indexes into the two-element array returned by splitAndCheckUrl.
     */
    private static final int URL_PROVIDER = 0;
    private static final int URL_FINAL_URL = 1;

    static {
        try {
            DriverManager.registerDriver( new DsProxyDriver() );
        } catch( SQLException e ) {
            // Wrapping the exception in a RuntimeException makes class initialisation fail if
            // registration fails.
            throw new RuntimeException( e );
        }
    }

    private String[] splitAndCheckUrl(String url) {
        String[] sections = url.split( ":", 4 );
        String[] result = new String[2];
        if (sections.length == 4
            && JDBC_INITIAL.equalsIgnoreCase( sections[SECTION_JDBC] )
            && JDBC_DSJDBC.equalsIgnoreCase( sections[SECTION_DSJDBC] )
           ) {
                result[URL_PROVIDER] = sections[SECTION_PROVIDER];
                result[URL_FINAL_URL] = JDBC_INITIAL + ":" + sections[SECTION_PROVIDER] + ":" + sections[SECTION_TRAILING];
                return result;
        } else {
            // A URL with fewer than four parts or a different prefix gives null.
            return null;
        }
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return splitAndCheckUrl( url ) != null;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        String[] urlParts = splitAndCheckUrl( url );
        if( urlParts == null ) {
            // Returning null for a URL this driver does not accept lets DriverManager try other
            // drivers.
            return null;
        }

        // The provider is compared case-sensitively, unlike the case-insensitive prefix check in
        // splitAndCheckUrl.
        if( "postgresql".equals( urlParts[URL_PROVIDER] ) ) {
            return new DsProxyPostgresConnection( url, urlParts[URL_FINAL_URL], info );
        } else if( "snowflake".equals( urlParts[URL_PROVIDER] ) ) {
            return new DsProxySnowflakeConnection( url, urlParts[URL_FINAL_URL], info );
        } else if( "oracle".equals( urlParts[URL_PROVIDER] ) ) {
            return new DsProxyOracleConnection( url, urlParts[URL_FINAL_URL], info );
        } else if( "sqlserver".equals( urlParts[URL_PROVIDER] ) ) {
            return new DsProxySqlServerConnection( url, urlParts[URL_FINAL_URL], info );
        } else if( "mysql".equals( urlParts[URL_PROVIDER] ) ) {
            return new DsProxyMySQLConnection( url, urlParts[URL_FINAL_URL], info );
        } else if( urlParts[URL_FINAL_URL].startsWith( "jdbc:datadirect:openedge:" ) ) {
            return new DsProxyOpenEdgeConnection( url, urlParts[URL_FINAL_URL], info );
        } else if( "openedge".equals( urlParts[URL_PROVIDER] ) ) {
            return new DsProxyOpenEdgeConnection( url, urlParts[URL_FINAL_URL], info );
        } else if( "h2".equals( urlParts[URL_PROVIDER] ) ) {
            return new DsProxyH2Connection( url, urlParts[URL_FINAL_URL], info );
        } else if( "exa".equals( urlParts[URL_PROVIDER] ) ) {
            return new DsProxyExasolConnection( url, urlParts[URL_FINAL_URL], info );
        } else if( "teradata".equals( urlParts[URL_PROVIDER] ) ) {
            return new DsProxyTeradataConnection( url, urlParts[URL_FINAL_URL], info );
        } else if( "vertica".equals( urlParts[URL_PROVIDER] ) ) {
            return new DsProxyVerticaConnection( url, urlParts[URL_FINAL_URL], info );
        } else {
            // Any provider not listed gets the generic proxy connection.
            return new DsProxyConnection( url, urlParts[URL_FINAL_URL], info );
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        throw new UnsupportedOperationException( "Unimplemented method 'getPropertyInfo'" );
    }

    @Override
    public int getMajorVersion() {
        return DSJDBC_MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion() {
        return DSJDBC_MINOR_VERSION;
    }

    @Override
    public boolean jdbcCompliant() {
        return true;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException( "Unimplemented method 'getParentLogger'" );
    }

    public static DsProxyConnection createConnection( long databaseID ) throws SQLException {
        // The id is turned into a lookup key; id 42 gives "SQTS_DB_42". The id is recorded only
        // when a connection comes back, which is not the case for a "dummy" URL.
        DsProxyConnection proxyCon = createConnection( "SQTS_DB_" + databaseID );
        if( proxyCon != null ) {
            proxyCon.setDatabaseID( databaseID );
        }
        return proxyCon;
    }

    public static DsProxyConnection createConnection( String databaseKey ) throws SQLException {
        ConnectionReader connectionReader = ConnectionReader.getInstance();
        ConnectionInfo connectionInfo = connectionReader.readConnectionInfo( databaseKey );

        String conURL = connectionInfo.getUrl();
        String conUser = connectionInfo.getUser();
        String conPassword = connectionInfo.getPassword();

        return createConnection( conURL, conUser, conPassword, connectionInfo );
    }

    public static DsProxyConnection createConnection( String conURL, String conUser, String conPassword, ConnectionInfo connectionInfo ) throws SQLException {

        Properties connProperties = new Properties();
        // User and password are set only when both are non-null; otherwise neither is set.
        if( conUser != null && conPassword != null ) {
            connProperties.put( "user", conUser );
            connProperties.put( "password", conPassword );
        }
        if( connectionInfo != null && connectionInfo.getDbOptionKeys() != null ) {
            // Each option key is copied into the properties with the value from getDbOptionsName.
            for( String key : connectionInfo.getDbOptionKeys() ) {
                connProperties.put( key, connectionInfo.getDbOptionsName( key ) );
            }
        }
        DsProxyConnection proxyCon = createConnection( conURL, connProperties );
        if( proxyCon != null ) {
            proxyCon.setConnectionInfo( connectionInfo );
        }
        return proxyCon;
    }

    public static DsProxyConnection createConnection( String url, Properties properties ) throws SQLException {
        // A null URL fails here; "dummy" returns null instead, and callers check for that.
        if( url == null ) {
            throw new SQLException( "Missing jdbc url of remote database" );
        }
        if( "dummy".equals( url ) ) {
            return null;
        }

        String jdbcPrefix = "jdbc:";
        String proxyPrefix = jdbcPrefix + JDBC_DSJDBC + ":";
        // Any other jdbc URL is moved into dsproxy form, for example "jdbc:oracle:thin:..."
        // becomes "jdbc:dsproxy:oracle:thin:...". URLs already in dsproxy form, or not starting
        // with "jdbc:", stay unchanged; the prefix test ignores case, and the rest keeps its
        // original case.
        if( !url.toLowerCase().startsWith( proxyPrefix )
            && url.toLowerCase().startsWith( jdbcPrefix ) ) {
            url = proxyPrefix + url.substring( jdbcPrefix.length() );
        }
        // DriverManager chooses the driver, so the result is checked and rejected unless it is a
        // DsProxyConnection.
        Connection con = DriverManager.getConnection( url, properties );
        if( con instanceof DsProxyConnection proxyCon) {

            // Every connection returned by this method has autocommit turned off.
            proxyCon.setAutoCommit( false );

        return proxyCon;
        } else {
            throw new SQLException( "\"" + url + "\" is not a dsproxy connection" );
        }
    }
    
}
