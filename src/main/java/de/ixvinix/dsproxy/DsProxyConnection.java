package de.ixvinix.dsproxy;

import de.ixvinix.connectioninfo.ConnectionInfo;
import de.ixvinix.dsproxy.entity.DbObject;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.util.TablesNamesFinder;

@SuppressWarnings({"java:S3776","java:S6508"})
public class DsProxyConnection implements Connection {

    private static final Logger LOGGER = Logger.getLogger("de.ixvinix.dsproxy");

    private static AtomicInteger connectionCounter = new AtomicInteger(0);
    private Connection physicalCon = null;
    private Properties info;
    private String url;
    private long databaseID;
    private ConnectionInfo connectionInfo;
    private DsProxyClobProvider dsProxyClobProvider;

    private boolean isPooled = false;

    private int connectionNumber = connectionCounter.incrementAndGet();

    private boolean isAutoCommit = false;

    private DsProxyDatabaseMetaData meta;
    private boolean neverChangeCaseStyle = false;
    private boolean supportsIdentifierCase = true;
    private boolean storesUpperCaseIdentifiers = true;
    private boolean quoteMixedCase = true;
    boolean hasTransaction = true;
    private String identifierPattern;
    private String identifierQuote;
    private String databaseProductName;
    private boolean useEscapeSyntaxForCall = true;
    private boolean supportsProcedureCalls = true;
    private boolean supportsBatchUpdates = true;
    private boolean hasSchemaTerm;
    private String currentCatalog;
    private String useMapDataType;
    private String escapeChar = "\\";

    private Map<String,String> pkColumnCache = new HashMap<>();
    private Map<String, List<DsProxyColumn>> columnCache = new HashMap<>();

    public DsProxyConnection(String url, String physicalUrl, Properties info) throws SQLException {
        this.url = url;
        Properties requestedInfo = null;
        if (info != null){
            requestedInfo = new Properties();
            requestedInfo.putAll(info);
        }
        Driver phyDriver = DriverManager.getDriver(physicalUrl);
        physicalCon = phyDriver.connect(physicalUrl, info);
        this.info = new Properties();
        if (physicalCon.getClientInfo() != null) {
            this.info.putAll(physicalCon.getClientInfo());
        }
        if (requestedInfo != null) {
            this.info.putAll(requestedInfo);
        }

        useMapDataType = getClientInfo("MapDataType", "ixvinix");
        trackOpenResourceStacks = "detail".equalsIgnoreCase(getClientInfo("printOpenObjectsOnClose", "off"));

        meta = createDsProxyDatabaseMetaData();

        databaseProductName = meta.getDatabaseProductName();
        if (databaseProductName == null) {
            databaseProductName = "unknown";
        }
        hasTransaction = meta.supportsTransactions();
        if (meta.getDriverName() != null && meta.getDriverName().startsWith("ixvinix ")) {
            storesUpperCaseIdentifiers = meta.storesUpperCaseIdentifiers();
            supportsProcedureCalls = false;
            hasTransaction = false;
        }
        else if (databaseProductName.startsWith("Apache Hive") || "Google BigQuery".equals(databaseProductName)) {
            hasTransaction = false;
        }
        if (hasTransaction) {
            isAutoCommit = physicalCon.getAutoCommit();
        }
        String extraNameCharacters = meta.getExtraNameCharacters();
        if (extraNameCharacters == null) {
            extraNameCharacters = "";
        }

        // unquoted identifiers: letters, digits, underscore and the driver's extra name characters
        identifierPattern = "^[\\p{L}\\p{N}_\\Q" + extraNameCharacters + "\\E]*$";

        identifierQuote = meta.getIdentifierQuoteString();
        supportsBatchUpdates = meta.supportsBatchUpdates();

        hasSchemaTerm = meta.supportsSchemasInTableDefinitions();
        currentCatalog = null;
        try {
            if (hasSchemaTerm) {
                if (meta.supportsCatalogsInTableDefinitions()) {
                    currentCatalog = physicalCon.getCatalog();
                }
            }
        }
        catch (Exception e) {
            // do nothing
        }

        try {
            escapeChar = meta.getSearchStringEscape();
        }
        catch (Exception e) {
        }

        dsProxyClobProvider = new DsProxyClobProvider(this);
    }

    public void setDsProxyClobProvider(DsProxyClobProvider dsProxyClobProvider) {
        this.dsProxyClobProvider = dsProxyClobProvider;
    }

    public DsProxyClobProvider getDsProxyClobProvider() {
        return this.dsProxyClobProvider;
    }

    public void setIsPooled(boolean isPooled) {
        this.isPooled = isPooled;
    }

    public String getUrl() {
        return url;
    }

    public Connection getPhysicalCon() {
        return physicalCon;
    }

    public void setConnectionNumber() {
        this.connectionNumber = connectionCounter.incrementAndGet();
    }

    public int getConnectionNumber() {
        return connectionNumber;
    }

    public String getUseMapDataType() {
        return this.useMapDataType;
    }

    public boolean getIsAutoCommit() {
        return this.isAutoCommit;
    }

    public DsProxyDatabaseMetaData getMeta() {
        return this.meta;
    }

    public void setDatabaseID(long databaseID) {
        this.databaseID = databaseID;
    }

    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    protected void setStoresUpperCaseIdentifiers(boolean storesUpperCaseIdentifiers) {
        this.storesUpperCaseIdentifiers = storesUpperCaseIdentifiers;
    }

    protected void setSupportsIdentifierCase(boolean supportsIdentifierCase) {
        this.supportsIdentifierCase = supportsIdentifierCase;
    }

    protected void setNeverChangeCaseStyle(boolean neverChangeCaseStyle) {
        this.neverChangeCaseStyle = neverChangeCaseStyle;
    }

    protected void setQuoteMixedCase(boolean quoteMixedCase) {
        this.quoteMixedCase = quoteMixedCase;
    }

    protected void setUseEscapeSyntaxForCall(boolean useEscapeSyntaxForCall) {
        this.useEscapeSyntaxForCall = useEscapeSyntaxForCall;
    }

    protected void setSupportsProcedureCalls(boolean supportsProcedureCalls) {
        this.supportsProcedureCalls = supportsProcedureCalls;
    }

    public boolean getHasTransaction() {
        return this.hasTransaction;
    }

    public boolean getStoresUpperCaseIdentifiers() {
        return storesUpperCaseIdentifiers;
    }

    public boolean getSupportsIdentifierCase() {
        return this.supportsIdentifierCase;
    }

    public boolean getNeverChangeCaseStyle() {
        return this.neverChangeCaseStyle;
    }

    public boolean getQuoteMixedCase() {
        return this.quoteMixedCase;
    }

    public boolean getUseEscapeSyntaxForCall() {
        return this.useEscapeSyntaxForCall;
    }

    public boolean getSupportsProcedureCalls() {
        return this.supportsProcedureCalls;
    }

    public boolean getSupportsBatchUpdates() {
        return this.supportsBatchUpdates;
    }

    public boolean getHasSchemaTerm() {
        return this.hasSchemaTerm;
    }

    public String getCurrentCatalog() {
        return currentCatalog;
    }


    public String getDatabaseProductName() {
        return databaseProductName;
    }

    public String identifierToQuoted(String identifier) {
        if (this.getNeverChangeCaseStyle() || identifier == null || identifier.length() == 0) {
            return identifier;
        }

        boolean useQuote = !identifier.matches(identifierPattern);
        if (this.getQuoteMixedCase() && identifier.matches(".*[\\p{Lu}].*") && identifier.matches(".*[\\p{Ll}].*")) {
            useQuote = true;
        }

        if (useQuote) {
            return identifierQuote + identifier + identifierQuote;
        }
        return identifier;
    }

    public String identifierToLower(String identifier) {
        if (this.getNeverChangeCaseStyle() || identifier == null || identifier.length() == 0) {
            return identifier;
        }

        if (!identifier.matches(identifierPattern)) {
            return identifier;
        }

        if (this.getSupportsIdentifierCase() && identifier.matches(".*[\\p{Lu}].*") && identifier.matches(".*[\\p{Ll}].*")) {
            return identifier;
        }
        return identifier.toLowerCase();
    }

    public String identifierToUpper(String identifier) {
        if (this.neverChangeCaseStyle || identifier == null || identifier.length() == 0) {
            return identifier;
        }

        if (!identifier.matches(identifierPattern)) {
            return identifier;
        }

        if (this.supportsIdentifierCase && identifier.matches(".*[\\p{Lu}].*") && identifier.matches(".*[\\p{Ll}].*")) {
            return identifier;
        }
        return identifier.toUpperCase();
    }


    public String identifierFromMetadata(String identifier) {
        if (Set.of("Microsoft SQL Server", "MySQL", "PostgreSQL", "Teradata").contains(databaseProductName)) {
            return identifierToUpper(identifier);
        }
        return identifier;
    }

    public String identifierToMetadata(String identifier) {
        if (this.getNeverChangeCaseStyle() || identifier == null || identifier.length() == 0) {
            return identifier;
        }

        if (!identifier.matches(identifierPattern)) {
            return identifier;
        }

        if (this.getSupportsIdentifierCase() && identifier.matches(".*[\\p{Lu}].*") && identifier.matches(".*[\\p{Ll}].*")) {
            return identifier;
        }

        if (storesUpperCaseIdentifiers) {
            return identifier.toUpperCase();
        }
        else {
            return identifier.toLowerCase();
        }
    }

    public boolean identifierEquals(String identifier1, String identifier2) {
        if (identifier1 == null || identifier1.length() == 0) {
            return false;
        }
        if (identifier2 == null || identifier2.length() == 0) {
            return false;
        }
        boolean isMixed1 = identifier1.matches(".*[\\p{Lu}].*") && identifier1.matches(".*[\\p{Ll}].*");
        boolean isMixed2 = identifier2.matches(".*[\\p{Lu}].*") && identifier2.matches(".*[\\p{Ll}].*");
        if (this.getNeverChangeCaseStyle() || (this.getSupportsIdentifierCase() && (isMixed2 || isMixed1))) {
            return identifier1.equals(identifier2);
        }
        else {
            return identifier1.toLowerCase().equals(identifier2.toLowerCase());
        }
    }

    private class MetaInfo {
        public String catalog;
        public String schema;
        public String table;
        public String key;
    }

    private MetaInfo getMetaInfo(String schema, String table) throws SQLException {
        MetaInfo metaInfo = new MetaInfo();
        metaInfo.schema = schema!=null?schema:getCurrentSchema();
        metaInfo.table = table;
        if (getHasSchemaTerm()) {
            metaInfo.catalog = getCurrentCatalog();
        }
        else {
            metaInfo.catalog = schema;
            metaInfo.schema = null;
        }

        try {
            DbObject srcObject = getObjectDepTable(metaInfo.schema, table);
            metaInfo.schema = srcObject.getSchemaName();
            metaInfo.table = srcObject.getObjectName();
        }
        catch (SQLException e) {
            if ("0A001".equals(e.getSQLState())) {
                if (table.toLowerCase().startsWith("vv_")) {
                    metaInfo.table = (table.startsWith("V")?"T":"t") + table.substring(1);
                }
            }
            else {
                throw e;
            }
        }

        metaInfo.schema = identifierToMetadata(metaInfo.schema);
        metaInfo.table = identifierToMetadata(metaInfo.table);

        metaInfo.key = (metaInfo.catalog==null?"":metaInfo.catalog) + "_" + (metaInfo.schema==null?"":metaInfo.schema) + "_" + (metaInfo.table==null?"":metaInfo.table);


        return metaInfo;
    }

    public void setCompleteType(DsProxyColumn cd) throws SQLException {

        String completeType = cd.getColumnType();
        int sqlType = cd.getSqlType();
        int size = cd.getSize();
        int digits = Objects.requireNonNullElse(cd.getDigits(), -1);
        if ((sqlType == Types.CHAR || sqlType == Types.VARCHAR) && size < 65536 && size > 0) {
                completeType = completeType + "(" + size + ")";
        }
        else if (sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) {
            if (size > 0 && digits >= 0) {
                completeType = completeType + "(" + size + "," + digits + ")";
            }
            else if (size > 0) {
                completeType = completeType + "(" + size + ")";
            }
        }
        cd.setCompleteType(completeType);
    }

    String toQuotedList(String[] columnNames) throws SQLException {
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < columnNames.length; ++index) {
            sb.append((index==0?"":", ") + identifierToQuoted(columnNames[index]));
        }
        return sb.toString();

    }

    public List<DsProxyColumn> loadColumnInfo(String sql) throws SQLException {
        List<DsProxyColumn> colList = columnCache.get(sql);

        if (colList == null) {
            colList = new ArrayList<>();
            ResultSet rs = null;
            try (DsProxyPreparedStatement ps = prepareStatement(sql)) {
                boolean executeQueryMetadata = "true".equals(getConnectionInfo().getParam("executeQueryMetadata"));
                ResultSetMetaData rsMetaData;
                if (executeQueryMetadata) {
                    rs = ps.executeQuery();
                    rsMetaData = rs.getMetaData();
                }
                else {
                    rsMetaData = ps.getMetaData();
                }
                int numberOfColumns = rsMetaData.getColumnCount();
                for (int i = 1; i <= numberOfColumns; i++) {
                    String columnName = identifierToMetadata(rsMetaData.getColumnLabel(i));
                    String columnType = rsMetaData.getColumnTypeName(i).toUpperCase();
                    int sqlType = rsMetaData.getColumnType(i);
                    boolean nullable = rsMetaData.isNullable(i) != ResultSetMetaData.columnNoNulls;
                    int size = rsMetaData.getPrecision(i);
                    int scale = rsMetaData.getScale(i);
                    DsProxyColumn cd = new DsProxyColumn(i, columnName, sqlType, columnType, nullable, size, scale, null);
                    setCompleteType(cd);
                    colList.add(cd);
                }
            }
            finally {
                if (rs != null) {
                    rs.close();
                }
            }
            columnCache.put(sql, colList);
        }

        return colList;
    }

    public List<DsProxyColumn> loadColumnInfo(String schema, String table, String[] columns) throws SQLException {
        MetaInfo metaInfo = getMetaInfo(schema, table);
        String qualifier = metaInfo.schema != null ? metaInfo.schema : metaInfo.catalog;
        String sql = "SELECT * FROM " + (qualifier == null ? "" : identifierToQuoted(qualifier) + ".") + identifierToQuoted(metaInfo.table);
        if (requiresColumnClauseInSelect()) {
            sql = sql + " COLUMNS (" + toQuotedList(columns) + ")";
        }

        return loadColumnInfo(sql);
    }

    public List<DsProxyColumn> loadColumnInfo(String schema, String table) throws SQLException {
        MetaInfo metaInfo = getMetaInfo(schema, table);
        String qualifier = metaInfo.schema != null ? metaInfo.schema : metaInfo.catalog;
        String sql = "SELECT * FROM " + (qualifier == null ? "" : identifierToQuoted(qualifier) + ".") + identifierToQuoted(metaInfo.table);
        if (requiresColumnClauseInSelect()) {
            sql = sql + " COLUMNS (\"?\")";
        }

        return loadColumnInfo(sql);
    }

    public String getPkColumns(String schema, String table) throws SQLException {

        MetaInfo metaInfo = getMetaInfo(schema, table);
        String result = pkColumnCache.get(metaInfo.key);
        if (result != null) {
            return result;
        }

        result = "";
        try (ResultSet primaryKeys = meta.getPrimaryKeys(metaInfo.catalog, metaInfo.schema, metaInfo.table)) {
            while(primaryKeys.next()){
                String columName = identifierToLower(primaryKeys.getString("COLUMN_NAME"));
                if (!Set.of("SQDV_VALID_FROM_DT", "SQDV_VALID_TO_DT", "SQDV_DELETE_FLAG", "SQDV_INSERT_TRX_ID", "SQDV_LAST_VERSIONED_TRX_ID", "SQDV_LAST_CHANGE_TRX_ID").contains(columName.toUpperCase())) {
                    if (!result.isEmpty()) {
                        result += ", ";
                    }
                    result += columName;
                }
            }
        }
        pkColumnCache.put(metaInfo.key, result);

        return result;
    }

    public boolean requiresColumnClauseInSelect() throws SQLException {
        String hasColumnClauseInSelect = null;
        if (getDatabaseProductName().startsWith("ixvinix")) {
            hasColumnClauseInSelect = this.getClientInfo("requiresColumnClauseInSelect", "false");
        }
        return "true".equals(hasColumnClauseInSelect);
    }

    public DbObject getObjectDepTable(String schemaName, String objectName) throws SQLException {
        throw new SQLException("getObjectDepTable not implemented", "0A001");
    }

    private void printOpenObjectsOnClose() throws SQLException {
        String printOpenObjectsOnClose = getClientInfo("printOpenObjectsOnClose", "off");
        if ("summary".equalsIgnoreCase(printOpenObjectsOnClose)) {
            Map<String,Integer> classes = new HashMap<>();

            for (Object obj : resources) {
                String objClass = obj.getClass().getName();
                classes.put(objClass, classes.getOrDefault(objClass, 0) + 1);
            }

            LOGGER.log(Level.INFO, "Connection " + this.connectionNumber + " closed");
            if (classes.size() > 0) {
                LOGGER.log(Level.INFO, "Not released (" + this.connectionNumber + "): " + classes);
            }
        }
        else if ("detail".equalsIgnoreCase(printOpenObjectsOnClose)) {
            LOGGER.log(Level.INFO, "Connection " + this.connectionNumber + " closed\n" + buildOpenObjectsHjson());
        }
    }

    private String buildOpenObjectsHjson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  connectionNumber: ").append(this.connectionNumber).append('\n');
        sb.append("  openCount: ").append(resources.size()).append('\n');
        sb.append("  objects: [\n");
        boolean first = true;
        for (Object obj : resources) {
            if (!first) {
                sb.append('\n');
            }
            first = false;
            appendOpenObjectHjson(sb, "    ", obj);
        }
        if (!resources.isEmpty()) {
            sb.append('\n');
        }
        sb.append("  ]\n");
        sb.append('}');
        return sb.toString();
    }

    /** One dsproxy object in hjson-like (unquoted keys; strings double-quoted with escapes). */
    private void appendOpenObjectHjson(StringBuilder sb, String indent, Object obj) {
        sb.append(indent).append("{\n");
        String inner = indent + "  ";
        appendHjsonQuoted(sb, inner, "type", obj.getClass().getSimpleName());
        appendHjsonQuoted(sb, inner, "id", Integer.toHexString(System.identityHashCode(obj)));
        if (obj instanceof DsProxyStatement stmt) {
            String sql = stmt.getSql();
            if (sql != null) {
                appendHjsonMultiline(sb, inner, "sql", sql);
            }
        }
        else if (obj instanceof DsProxyResultSet rs) {
            try {
                DsProxyStatement st = rs.getStatement();
                if (st != null && st.getSql() != null) {
                    appendHjsonMultiline(sb, inner, "statementSql", st.getSql());
                }
            }
            catch (SQLException e) {
                appendHjsonQuoted(sb, inner, "statementSqlError", e.getMessage());
            }
            appendHjsonBare(sb, inner, "closeStatementOnClose", Boolean.toString(rs.closeStatementOnClose));
        }
        else if (obj instanceof DsProxyBatch batch) {
            if (batch.getSchemaName() != null) {
                appendHjsonQuoted(sb, inner, "schema", batch.getSchemaName());
            }
            if (batch.getTableName() != null) {
                appendHjsonQuoted(sb, inner, "table", batch.getTableName());
            }
            appendHjsonBare(sb, inner, "useBulk", Boolean.toString(batch.isUseBulk()));
            appendHjsonBare(sb, inner, "isOpen", Boolean.toString(batch.isOpen()));
        }
        String[] createdAt = resourceCreationStacks.get(obj);
        if (createdAt != null && createdAt.length > 0) {
            sb.append(inner).append("createdAt: [\n");
            for (String frame : createdAt) {
                appendHjsonQuoted(sb, inner + "  ", null, frame);
            }
            sb.append(inner).append("]\n");
        }
        sb.append(indent).append('}');
    }

    private static void appendHjsonQuoted(StringBuilder sb, String indent, String key, String value) {
        sb.append(indent);
        if (key != null) {
            sb.append(key).append(": ");
        }
        sb.append('"').append(escapeHjsonDoubleQuoted(value)).append('"').append('\n');
    }

    private static void appendHjsonBare(StringBuilder sb, String indent, String key, String value) {
        sb.append(indent).append(key).append(": ").append(value).append('\n');
    }

    private static void appendHjsonMultiline(StringBuilder sb, String indent, String key, String value) {
        sb.append(indent).append(key).append(": '''\n");
        sb.append(value == null ? "" : value);
        if (value == null || !value.endsWith("\n")) {
            sb.append('\n');
        }
        sb.append(indent).append("'''\n");
    }

    private static String escapeHjsonDoubleQuoted(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    private String[] captureCreationStack() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        List<String> frames = new ArrayList<>();
        for (StackTraceElement el : stack) {
            String className = el.getClassName();
            if (className.startsWith("java.") || className.startsWith("jdk.") || className.startsWith("sun.")) {
                continue;
            }
            if (DsProxyConnection.class.getName().equals(className)
                && ("addResource".equals(el.getMethodName())
                    || "captureCreationStack".equals(el.getMethodName())
                    || "getStackTrace".equals(el.getMethodName()))) {
                continue;
            }
            if (Thread.class.getName().equals(className)) {
                continue;
            }
            frames.add(el.toString());
            if (frames.size() >= 15) {
                break;
            }
        }
        return frames.toArray(new String[0]);
    }

    public void forceClose() throws  SQLException {
        physicalCon.close();
    }

    public String getObjectDependencyStatement(String schemas) throws SQLException {
        return null;
    }

    public String escapeUnderline(String s) {
        return s == null ? null : s.replace("_", escapeChar + "_");
    }

    public static class ValidateException extends SQLException {
        private int errorPosition;

        public ValidateException(String message, int vendorCode, int errorPosition) {
            super(message, "1000", vendorCode);
            this.errorPosition = errorPosition;
        }

        public int getErrorPosition() {
            return errorPosition;
        }
    }

    public void doValidateSQLStatement(String SQLStatement) throws SQLException {
        try (DsProxyPreparedStatement statement = prepareStatement(SQLStatement);) {
            statement.getMetaData();
        }

    }

    public void validateSQLStatement(String SQLStatement) throws SQLException {
        doValidateSQLStatement(SQLStatement);
    }

    public List<DsProxyDatabaseObject> doGetQueryDependencies(String SQLStatement) throws SQLException {
        return null;
    }

    private String toLowerIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        String quote = identifierQuote;
        if (quote != null && !quote.isBlank()
                && identifier.length() >= quote.length() * 2
                && identifier.startsWith(quote)
                && identifier.endsWith(quote)) {
            return identifier.substring(quote.length(), identifier.length() - quote.length());
        }
        return identifier.toLowerCase();
    }

    /** Dependencies of a query; without a database specific implementation a JSqlParser based one is used. */
    public List<DsProxyDatabaseObject> getQueryDependencies(String SQLStatement) throws  SQLException {

        List<DsProxyDatabaseObject> objects = doGetQueryDependencies(SQLStatement);
        if (objects != null) {
            return objects;
        }

        try {
            List<Table> found = new ArrayList<>();
            TablesNamesFinder<Void> finder = new TablesNamesFinder<>() {
                @Override
                public <S> Void visit(Table table, S context) {
                    found.add(table);
                    return super.visit(table, context);
                }
            };
            Set<String> accepted = finder.getTables(CCJSqlParserUtil.parse(SQLStatement));

            objects = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (Table table : found) {
                if (!accepted.contains(table.getFullyQualifiedName())) {
                    continue;
                }
                String schema = toLowerIdentifier(table.getSchemaName());
                String name = toLowerIdentifier(table.getName());
                MetaInfo metaInfo = getMetaInfo(identifierToMetadata(schema), identifierToMetadata(name));
                schema = identifierToUpper(metaInfo.schema);
                name = identifierToLower(metaInfo.table);
                if (seen.add(schema + "\u0000" + name)) {
                    objects.add(new DsProxyDatabaseObject(schema, name, "TABLE"));
                }
            }
            return objects;
        } catch (JSQLParserException e) {
            // statement not parseable: dependencies unknown
        }

        return null;
    }


    protected static int nthIndexOf(String s,char c,int n) {
        int i=-1;
        while(n-->0){
            i=s.indexOf(c,i+1);
            if(i==-1) break;
        }
        return i;
    }

    @Override
    public void close() throws SQLException {
        printOpenObjectsOnClose();
        closeAll();
        try {
            rollback();
        }
        catch (SQLException e) {}
        if (isPooled) {
            DsProxyConnectionPool.releasePooledConnection(this);
        }
        else {
            physicalCon.close();
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return physicalCon.isClosed();
    }

    @Override
    public Properties getClientInfo() {
        return this.info;
    }

    public String getClientInfo(String name, String defaultValue) throws SQLException {
        for (String k : this.info.stringPropertyNames()) {
            if (k.equalsIgnoreCase(name)) {
                return this.info.getProperty(k);
            }
        }
        return defaultValue;
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return getClientInfo(name, null);
    }

    public DsProxyStatement createDsProxyStatement() throws SQLException {
        DsProxyStatement dsProxyStatement = new DsProxyStatement(this, physicalCon);
        addResource(dsProxyStatement);
        return dsProxyStatement;
    }

    public DsProxyPreparedStatement createDsProxyPreparedStatement() throws SQLException {
        DsProxyPreparedStatement dsProxyPreparedStatement = new DsProxyPreparedStatement(this, physicalCon);
        addResource(dsProxyPreparedStatement);
        return dsProxyPreparedStatement;
    }

    public DsProxyCallableStatement createDsProxyCallableStatement() throws SQLException {
        DsProxyCallableStatement dsProxyCallableStatement = new DsProxyCallableStatement(this, physicalCon);
        addResource(dsProxyCallableStatement);
        return dsProxyCallableStatement;
    }

    public DsProxyDatabaseMetaData createDsProxyDatabaseMetaData() throws SQLException {
        return new DsProxyDatabaseMetaData(this, physicalCon);
    }

    public DsProxyResultSet createResultSet(ResultSet physicalResultSet, DsProxyStatement dsProxyStatement) throws SQLException {
        DsProxyResultSet dsProxyResultSet = new DsProxyResultSet(physicalResultSet, dsProxyStatement);
        addResource(dsProxyResultSet);
        return dsProxyResultSet;
    }

    public DsProxyBatch createDsProxyBatch(String schemaName, String tableName, String[] columnNames, int batchSize, boolean useBulk) throws SQLException {
        DsProxyBatch dsProxyBatch = new DsProxyBatch(this, physicalCon, schemaName, tableName, columnNames, batchSize, useBulk);
        dsProxyBatch.open();
        addResource(dsProxyBatch);
        return dsProxyBatch;
    }

    public CallableStatement prepareExecuteProcedure(String qualifierName, String procedureName, String sql) throws SQLException {
        return prepareExecuteProcedure(identifierToQuoted(qualifierName) + "." + identifierToQuoted(procedureName) + sql);
    }

    public CallableStatement prepareExecuteProcedure(String procedureName, String sql) throws SQLException {
        return  prepareExecuteProcedure(identifierToQuoted(procedureName) + sql);
    }

    private String getExecuteProcedureStatement(String sql) throws SQLException {
        if (!getSupportsProcedureCalls()) {
            throw new SQLException("Database does not support procedure calls");
        }
        String stmt;
        if ("EXASolution".equals(getDatabaseProductName())) {
            stmt = "execute script " + sql;
        }
        else if (getUseEscapeSyntaxForCall()) {
            stmt = "{call " + sql + "\n}";
        }
        else {
            stmt = "call " + sql;
        }
        return stmt;
    }

    public CallableStatement prepareExecuteProcedure(String sql) throws SQLException {
        return prepareCall(getExecuteProcedureStatement(sql));
    }

    public DsProxyStatement prepareCallProcedure(String sql) throws SQLException {
        String stmt = getExecuteProcedureStatement(sql);
        if ("EXASolution".equals(getDatabaseProductName())) {
            return prepareStatement(stmt);
        }
        else {
            return prepareCall(stmt);
        }
    }


    public int callProcedure(Statement statement) throws SQLException {
        int rows = 0;

        if (statement instanceof CallableStatement cStatement) {
            boolean hasResultSet = cStatement.execute();
            rows = cStatement.getUpdateCount();
            int updateCount = rows;

            if ("Microsoft SQL Server".equals(getDatabaseProductName())) {
                rows = 0;
                // read all results of the procedure and sum up the update counts
                while (hasResultSet || updateCount != -1) {
                    if (updateCount != -1) {
                        rows += updateCount;
                    }
                    if (hasResultSet) {
                        try (ResultSet rs = cStatement.getResultSet();) {
                            rs.next();
                        }
                    }
                    hasResultSet = cStatement.getMoreResults();
                    updateCount = cStatement.getUpdateCount();
                }
            }

            if (rows == -1) {
                rows = 0;
            }
        }
        else if (statement instanceof PreparedStatement) {
            ((PreparedStatement) statement).execute();
        }
        else {
            throw new SQLException("unexpected statement class");
        }

        return rows;
    }

    public String getDummyFromClause() {
        if ("Oracle".equals(getDatabaseProductName())) {
            return " FROM dual";
        }
        return "";
    }

    private String constructQueryWithBefore(String partBefore, String query, String partAfter) {
        if (query == null) {
            return partBefore + partAfter;
        }

        String[] parts = query.split("[\r\n|\r|\n]?/\\*dsr_end_before_statement\\*/[\r\n|\r|\n]?", 2);
        if (parts.length == 1) {
            return partBefore + query + partAfter;
        }
        else {
            return parts[0] + "\n" + partBefore + parts[1] + partAfter;
        }

    }

    public boolean queryReturnsNoRows(String query) throws SQLException {
        String selOneRowQuery;
        if ("Microsoft SQL Server".equals(getDatabaseProductName()) || "Teradata".equals(getDatabaseProductName())) {
            selOneRowQuery = constructQueryWithBefore("SELECT TOP 1 1 FROM (\n", query, "\n) a");
        }
        else if ("Oracle".equals(getDatabaseProductName())) {
            selOneRowQuery = constructQueryWithBefore("SELECT 1 FROM (\n", query, "\n) a WHERE rownum = 1");
        }
        else {
            selOneRowQuery = constructQueryWithBefore("SELECT 1 FROM (\n", query, "\n) a LIMIT 1");
        }

        try (PreparedStatement stmnt = prepareStatement(selOneRowQuery); ResultSet rs = stmnt.executeQuery();) {
            return !rs.next();
        }
    }

    public boolean objectExists(String type, String schema, String object, String column) throws SQLException {
        throw new SQLFeatureNotSupportedException("Method objectExists not implemented");
    }

    public long getDatabaseID() {
        return this.databaseID;
    }

    public String replaceSchema(String where) {
        if (this.connectionInfo != null) {
            Set<String> schemaKeys = this.connectionInfo.getSchemaKeys();
            if (where != null &&  schemaKeys != null) {
                for (String schemaKey : schemaKeys) {
                    String schema = connectionInfo.getSchemaName(schemaKey);
                    if (schema != null && schema.length() != 0) {
                        where = where.replaceAll("\\$\\{" + schemaKey + "\\}", Matcher.quoteReplacement(schema));
                    }
                }
            }
        }
        return where;
    }

    public ConnectionInfo getConnectionInfo() {
        return this.connectionInfo;
    }

    public String getCurrentSchema() throws SQLException {
        return getSchema();
    }

    public String getConnectionSchema() throws SQLException {
        String schema = null;
        if (this.connectionInfo != null) {
            schema = this.connectionInfo.getSchema();
        }
        if (schema == null) {
            schema = getCurrentSchema();
        }

        return schema;
    }

    public String getConnectionUser() {
        if (this.connectionInfo != null) {
            return this.connectionInfo.getUser();
        }
        return null;
    }

    // Resources that are added automatically to get closed when closing the connection
    // Order of insertion is preserved
    // Only use it for temporary open objects that we expect to be automatically closed when closing the connection
    private final Set<Object> resources = new LinkedHashSet<Object>();

    /** Controlled by getClientInfo("printOpenObjectsOnClose") detail: capture stack at {@link #addResource} for open-object dumps. */
    private boolean trackOpenResourceStacks;
    /** Creation stacks per resource while tracking (identity keys). */
    private final Map<Object, String[]> resourceCreationStacks = new IdentityHashMap<>();

    public void addResource(Object res) {
        if (res != null) {
            resources.remove(res); // move to the end
            resources.add(res);
            if (trackOpenResourceStacks) {
                resourceCreationStacks.put(res, captureCreationStack());
            }
        }
    }

    public void removeResource(Object res) {
        if (res != null) {
            resources.remove(res);
            if (trackOpenResourceStacks) {
                resourceCreationStacks.remove(res);
            }
        }
    }

    public void closeAll() {
        List<Object> list = new ArrayList<>(resources);
        Collections.reverse(list);
        for (Object res : list) {
            try {
                if (res instanceof AutoCloseable) {
                    ((AutoCloseable) res).close();
                }
                else if (res instanceof Blob) {
                    ((Blob) res).free();
                }
                else if (res instanceof DsProxyClob) {
                    ((DsProxyClob) res).free();
                }
                else if (res instanceof Clob) {
                    ((Clob) res).free();
                }
                else if (res instanceof NClob) {
                    ((NClob) res).free();
                }
                else if (res instanceof SQLXML) {
                    ((SQLXML) res).free();
                }
                else if (res instanceof Array) {
                    ((Array) res).free();
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error during release of jdbc object", e);
            }
        }
        resources.clear();
        resourceCreationStacks.clear();
    }


    @Override
    public DsProxyDatabaseMetaData getMetaData() throws SQLException {
        return createDsProxyDatabaseMetaData();
    }

    @Override
    public DsProxyStatement createStatement() throws SQLException {
        DsProxyStatement statement = createDsProxyStatement();
        statement.open();
        return statement;
    }

    @Override
    public DsProxyStatement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        DsProxyStatement statement = createDsProxyStatement();
        statement.open(resultSetType, resultSetConcurrency);
        return statement;
    }

    @Override
    public DsProxyStatement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        DsProxyStatement statement = createDsProxyStatement();
        statement.open(resultSetType, resultSetConcurrency, resultSetHoldability);
        return statement;
    }

    @Override
    public DsProxyPreparedStatement prepareStatement(String sql) throws SQLException {
        DsProxyPreparedStatement statement = createDsProxyPreparedStatement();
        statement.open(sql);
        return statement;
    }

    @Override
    public DsProxyPreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        DsProxyPreparedStatement statement = createDsProxyPreparedStatement();
        statement.open(sql, autoGeneratedKeys);
        return statement;
    }

    @Override
    public DsProxyPreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        DsProxyPreparedStatement statement = createDsProxyPreparedStatement();
        statement.open(sql, columnIndexes);
        return statement;
    }

    @Override
    public DsProxyPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        DsProxyPreparedStatement statement = createDsProxyPreparedStatement();
        statement.open(sql, resultSetType, resultSetConcurrency);
        return statement;
    }

    @Override
    public DsProxyPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        DsProxyPreparedStatement statement = createDsProxyPreparedStatement();
        statement.open(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        return statement;
    }

    @Override
    public DsProxyPreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        DsProxyPreparedStatement statement = createDsProxyPreparedStatement();
        statement.open(sql, columnNames);
        return statement;
    }

    @Override
    public DsProxyCallableStatement prepareCall(String sql) throws SQLException {
        DsProxyCallableStatement statement = createDsProxyCallableStatement();
        statement.open(sql);
        return statement;
    }

    @Override
    public DsProxyCallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        DsProxyCallableStatement statement = createDsProxyCallableStatement();
        statement.open(sql, resultSetType, resultSetConcurrency);
        return statement;
    }

    @Override
    public DsProxyCallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        DsProxyCallableStatement statement = createDsProxyCallableStatement();
        statement.open(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        return statement;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        isAutoCommit = autoCommit;
        if (hasTransaction) {
            physicalCon.setAutoCommit(autoCommit);
        }
    }

    @Override
    public String getCatalog() throws SQLException {
        return physicalCon.getCatalog();
    }

    @Override
    public void commit() throws SQLException {
        if (hasTransaction) {
            for (Object obj : resources) {
                if (obj instanceof DsProxyBatch){
                    ((DsProxyBatch)obj).commit();
                }
            }
            physicalCon.commit();
        }
    }

    @Override
    public void rollback() throws SQLException {
        if (hasTransaction) {
            physicalCon.rollback();
            for (Object obj : resources) {
                if (obj instanceof DsProxyBatch){
                    ((DsProxyBatch)obj).rollback();
                }
            }
        }
    }

    @Override
    public String getSchema() throws SQLException {
        String schema = physicalCon.getSchema();
        if (schema != null && schema.length() == 0) {
            schema = null;
        }
        return schema;
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        physicalCon.setSchema(schema);
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        physicalCon.abort(executor);
    }

    @Override
    public void clearWarnings() throws SQLException {
        physicalCon.clearWarnings();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return physicalCon.createArrayOf(typeName, elements);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return physicalCon.createBlob();
    }

    @Override
    public DsProxyClob createClob() throws SQLException {
        return dsProxyClobProvider.createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return physicalCon.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return physicalCon.createSQLXML();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return physicalCon.createStruct(typeName, attributes);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        if (hasTransaction) {
            return physicalCon.getAutoCommit();
        }
        else {
            return false;
        }
    }

    @Override
    public int getHoldability() throws SQLException {
        return physicalCon.getHoldability();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return physicalCon.getNetworkTimeout();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return physicalCon.getTransactionIsolation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return physicalCon.getTypeMap();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return physicalCon.getWarnings();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return physicalCon.isReadOnly();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return physicalCon.isValid(timeout);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return physicalCon.nativeSQL(sql);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        physicalCon.releaseSavepoint(savepoint);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        physicalCon.rollback(savepoint);
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        physicalCon.setCatalog(catalog);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        physicalCon.setClientInfo(properties);
        this.info.putAll(properties);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        physicalCon.setClientInfo(name, value);
        if (value == null) {
            this.info.remove(name);
        }
        else {
            this.info.setProperty(name, value);
        }
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        physicalCon.setHoldability(holdability);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        physicalCon.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        physicalCon.setReadOnly(readOnly);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return physicalCon.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return physicalCon.setSavepoint(name);
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        physicalCon.setTransactionIsolation(level);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        physicalCon.setTypeMap(map);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || physicalCon.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return physicalCon.unwrap(iface);
    }

    public static DsProxyConnection createConnection(String databaseKey) throws SQLException {
        return DsProxyDriver.createConnection(databaseKey);
    }
    public static DsProxyConnection createConnection(long databaseID) throws SQLException {
        return DsProxyDriver.createConnection(databaseID);
    }

    public static DsProxyConnection createConnection(String conURL, String conUser, String conPassword, ConnectionInfo connectionInfo) throws SQLException {
        return DsProxyDriver.createConnection(conURL, conUser, conPassword, connectionInfo);
    }

    public static DsProxyConnection getPooledConnection(Long databaseId) throws  SQLException {
        if (databaseId == null) {
            return null;
        }
        return DsProxyConnectionPool.getFreeConnection(databaseId);
    }


}
