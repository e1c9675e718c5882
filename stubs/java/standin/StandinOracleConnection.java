/*
 * STAND-IN, test classpath only: the physical connection of the Oracle stand-in. The Oracle
 * flavour casts its physical connection to the driver's abstract class
 * oracle.jdbc.driver.OracleConnection, so this creates a subclass of it at run time (Byte Buddy)
 * that forwards the java.sql.Connection calls to the stand-in's H2 connection and accepts
 * setIncludeSynonyms. Any other Oracle call is not supported.
 */
package standin;

import static net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static net.bytebuddy.matcher.ElementMatchers.isOverriddenFrom;
import static net.bytebuddy.matcher.ElementMatchers.named;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Wrapper;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import oracle.jdbc.driver.OracleConnection;

final class StandinOracleConnection {

    private static final String HANDLER = "standinHandler";

    private static Class<? extends OracleConnection> type;

    private StandinOracleConnection() {
    }

    private static synchronized Class<? extends OracleConnection> type() {
        if (type == null) {
            type = new ByteBuddy()
                    .subclass(OracleConnection.class)
                    .defineField(HANDLER, InvocationHandler.class, Visibility.PUBLIC)
                    .method(isOverriddenFrom(Connection.class).or(isOverriddenFrom(Wrapper.class))
                            .or(named("setIncludeSynonyms")).or(isAbstract()))
                    .intercept(InvocationHandlerAdapter.toField(HANDLER))
                    .make()
                    .load(StandinOracleConnection.class.getClassLoader())
                    .getLoaded();
        }
        return type;
    }

    static Connection create(Connection connection) {
        InvocationHandler handler = (proxy, method, args) -> {
            // This accepts and ignores setIncludeSynonyms, so metadata never lists synonyms,
            // unlike Oracle's connection, which then includes them.
            if ("setIncludeSynonyms".equals(method.getName())) {
                return null;
            }
            Method target;
            try {
                target = Connection.class.getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw new SQLFeatureNotSupportedException(method.getName() + " is not supported by the Oracle stand-in");
            }
            try {
                return target.invoke(connection, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        try {
            OracleConnection oracle = type().getDeclaredConstructor().newInstance();
            oracle.getClass().getField(HANDLER).set(oracle, handler);
            return oracle;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the Oracle stand-in connection", e);
        }
    }
}
