/*
 * STAND-IN, test classpath only: a JDBC driver that plays the database servers that can't run on
 * these machines (Oracle, SQL Server, Snowflake, Teradata, Vertica, Exasol, OpenEdge). It answers
 * only URLs of the form jdbc:<vendor>:standin:<name>, hands the SQL on to an in-memory H2 database
 * <name> (in the vendor's compatibility mode where H2 has one) and reports the vendor's product
 * name in its metadata. For SQL Server it keeps, per connection, whether "set noexec on" is in
 * force; while it is, a statement sent to execute is only prepared on H2, so that H2 checks it, and
 * not run. Everything else is H2's own answer. The vendors' catalog SQL is not emulated.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandinDriver implements Driver {

    private static final Pattern URL = Pattern.compile("jdbc:(datadirect:openedge|\\w+):standin:(\\w+)");

    /** Vendor of the URL: its product name and H2's compatibility mode for it. */
    private static final Map<String, String[]> VENDORS = Map.of(
            "oracle", new String[] {"Oracle", "Oracle"},
            "sqlserver", new String[] {"Microsoft SQL Server", "MSSQLServer"},
            "snowflake", new String[] {"Snowflake", null},
            "teradata", new String[] {"Teradata", null},
            "vertica", new String[] {"Vertica Database", null},
            "exa", new String[] {"EXASolution", null},
            "openedge", new String[] {"OpenEdge", null},
            "datadirect:openedge", new String[] {"OpenEdge", null});

    /** Calls whose first argument is SQL text. */
    private static final Set<String> SQL_CALLS = Set.of("prepareStatement", "prepareCall", "nativeSQL",
            "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");

    /** Oracle's type names for the H2 types that differ. */
    private static final Map<String, String> ORACLE_TYPES = Map.of(
            "CHARACTER VARYING", "VARCHAR2",
            "CHARACTER", "CHAR",
            "NUMERIC", "NUMBER",
            "DECIMAL", "NUMBER",
            "CHARACTER LARGE OBJECT", "CLOB",
            "BINARY LARGE OBJECT", "BLOB");

    /** SQL Server's "set noexec on|off", and the H2 connections it is on for. */
    private static final Pattern NOEXEC_SWITCH = Pattern.compile("(?i)\\s*set\\s+noexec\\s+(on|off)\\s*;?\\s*");
    private static final Set<Connection> NOEXEC_ON = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    static {
        try {
            DriverManager.registerDriver(new StandinDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && URL.matcher(url).matches();
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher matcher = url == null ? null : URL.matcher(url);
        if (matcher == null || !matcher.matches()) {
            return null;
        }
        String vendor = matcher.group(1);
        String[] settings = VENDORS.getOrDefault(vendor, new String[] {null, null});
        String h2Url = "jdbc:h2:mem:" + matcher.group(2) + ";DB_CLOSE_DELAY=-1" + (settings[1] == null ? "" : ";MODE=" + settings[1]);
        Connection h2 = DriverManager.getConnection(h2Url, info);
        Connection connection = wrap(h2, Connection.class, vendor, settings[0], h2);
        return "oracle".equals(vendor) ? StandinOracleConnection.create(connection) : connection;
    }

    /**
     * Wraps an H2 object in the interface its caller asked for, so that the vendor's answers and
     * SQL rules apply to what comes back from it too.
     */
    private static <T> T wrap(Object target, Class<T> type, String vendor, String productName, Connection h2) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String sql && SQL_CALLS.contains(method.getName())) {
                args[0] = sql = rewrite(vendor, sql);
                if ("sqlserver".equals(vendor) && "execute".equals(method.getName())) {
                    Matcher noexec = NOEXEC_SWITCH.matcher(sql);
                    if (noexec.matches()) {
                        if ("on".equalsIgnoreCase(noexec.group(1))) {
                            NOEXEC_ON.add(h2);
                        } else {
                            NOEXEC_ON.remove(h2);
                        }
                        return false;
                    }
                    if (NOEXEC_ON.contains(h2)) {
                        // Only execute is held back while noexec is on; executeQuery,
                        // executeUpdate and prepared statements still run on H2, unlike SQL
                        // Server, which compiles every statement without running it.
                        h2.prepareStatement(sql).close();
                        return false;
                    }
                }
                if ("snowflake".equals(vendor) && "prepareStatement".equals(method.getName())) {
                    PreparedStatement command = StandinSnowflakeCommands.prepare(sql, h2);
                    if (command != null) {
                        return command;
                    }
                }
            }
            if (productName != null && "getDatabaseProductName".equals(method.getName())) {
                return productName;
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if ("oracle".equals(vendor) && "getColumnTypeName".equals(method.getName())) {
                // Only result-set metadata gets Oracle type names; types missing from the map, and
                // the type names from DatabaseMetaData, stay H2's, unlike Oracle, which reports
                // INTEGER columns as NUMBER.
                return ORACLE_TYPES.getOrDefault((String) result, (String) result);
            }
            Class<?> returned = method.getReturnType();
            if (result != null && (returned == DatabaseMetaData.class || returned == Statement.class || returned == PreparedStatement.class
                    || returned == CallableStatement.class || returned == ResultSet.class || returned == ResultSetMetaData.class)) {
                return wrap(result, returned, vendor, productName, h2);
            }
            return result;
        };
        return type.cast(Proxy.newProxyInstance(StandinDriver.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** SQL Server takes a leading ";" as the end of an empty statement before it. */
    private static String rewrite(String vendor, String sql) {
        return "sqlserver".equals(vendor) ? sql.replaceFirst("^[;\\s]+", "") : sql;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("standin");
    }
}
