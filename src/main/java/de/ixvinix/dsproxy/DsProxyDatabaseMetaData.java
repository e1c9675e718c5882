/*
 * Wraps the JDBC metadata of a physical connection and answers nearly every question by passing it
 * straight to that metadata object, which is fetched once in the constructor. Catalog and schema
 * handling comes from the proxy connection: it supplies the current catalog, whether the database
 * has a schema term, the conversion of identifiers to their metadata form, and underscore
 * escaping. Only getTables, getColumns and getPrimaryKeys rewrite their catalog and schema
 * arguments. When the connection reports no schema term, the caller's schema is handed to the
 * driver as the catalog. getObjectDependency and columnExists are extra helpers built on the proxy
 * connection and on getColumns.
 */
package de.ixvinix.dsproxy;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The class keeps no mutable state of its own after construction, so each call's answer depends
 * only on the arguments, the physical metadata object and what the proxy connection reports at
 * that moment.
 */
public class DsProxyDatabaseMetaData implements DatabaseMetaData {

  /**
   * The proxy connection that created this object. It is returned by getConnection and supplies
   * the URL, the current catalog, the schema term flag, identifier conversion and statement
   * preparation.
   */
  protected DsProxyConnection connection;

  /**
   * The physical connection behind the proxy. It is only read in the constructor to obtain the
   * metadata and is kept for reference.
   */
  protected Connection physicalConnection;

  /**
   * Every pass-through method reads this object, so answers always describe the physical
   * connection given at construction, even if the proxy is later tied to something else.
   */
  protected DatabaseMetaData physicalDatabaseMetaData;

  /**
   * Both connections are checked before anything else, so a null in either one fails fast with
   * "Connection not open" rather than a NullPointerException. An SQLException from getMetaData
   * propagates, and no object is created.
   */
  public DsProxyDatabaseMetaData(DsProxyConnection connection, Connection physicalConnection) throws SQLException {
    if(connection == null || physicalConnection == null) {
      throw new SQLException("Connection not open");
    }

    this.connection = connection;
    this.physicalConnection = physicalConnection;
    // The metadata is fetched once, here, so later calls go straight to the driver's object
    // without asking the connection again.
    this.physicalDatabaseMetaData = physicalConnection.getMetaData();
  }

  /**
   * Returns null when the schema list is null or empty, or when the connection offers no
   * dependency statement. Otherwise it returns an open result set that the caller must close, and
   * closing it also closes the statement that produced it.
   */
  public DsProxyResultSet getObjectDependency(String[] schemaList) throws SQLException {
    if(schemaList == null || schemaList.length == 0) {
      return null;
    }

    // The loop builds a comma-separated list of SQL string literals. For example, if
    // identifierToMetadata turns two names into HR and O'B, the result is 'HR', 'O''B'. Doubling
    // the single quote keeps the name inside its literal.
    String schemas = "";

    for (String schema : schemaList) {
      if(schemas.length() != 0) {
        schemas += ", ";
      }
      // Conversion happens before quoting, so the quotes escaped are those in the metadata form of
      // the name, which is the form stored in the catalog tables.
      schemas += "'" + connection.identifierToMetadata(schema).replace("'", "''") + "'";
    }

    // The schema list is passed to the connection as ready-made SQL text rather than as bound
    // parameters, which is why the quoting above is needed. A null return means the connection has
    // no such query, and this method then returns null.
    String sql = this.connection.getObjectDependencyStatement(schemas);

    if(sql != null) {
      // The statement is created through the proxy connection, so the query runs on the proxy
      // layer rather than directly on the physical connection.
      DsProxyPreparedStatement ps = this.connection.prepareStatement(sql);

      DsProxyResultSet resultSet;
      // If the query fails, the statement is closed before the exception is rethrown. Otherwise
      // nothing would hold it and it would stay open.
      try {
        resultSet = ps.executeQuery();
      } catch (SQLException e) {
        ps.close();
        throw e;
      }
      // On success, ownership of the statement passes to the result set. The statement must stay
      // open while rows are read, and this flag makes closing the result set close the statement
      // as well.
      resultSet.setCloseStatementOnClose();

      return resultSet;
    }

    return null;
  }

  /**
   * Returns true when getColumns finds at least one matching column. A null table or column gives
   * false without any query. The schema may be null, and its lookup then follows the rewriting in
   * getColumns.
   */
  public boolean columnExists(String schema, String table, String column) throws SQLException {
    if(table != null && column != null) {
      String metaSchema = null;
      // A null schema stays null. Without a schema term, getColumns then passes null as the
      // catalog, because null is not "%". So the search spans every catalog, and a column in any
      // of them makes the result true.
      if(schema != null) {
        metaSchema = connection.identifierToMetadata(schema);
      }
      // Table and column are converted with the same identifierToMetadata call as the schema, so
      // the names match however the database stores identifiers.
      String metaTable = connection.identifierToMetadata(table);
      String metaColumn = connection.identifierToMetadata(column);

      // Names are converted to their metadata form and their underscores are escaped first,
      // because getColumns treats its name arguments as LIKE patterns in which "_" matches any
      // single character. Without the escape, a lookup for A_B could also match a column named
      // AXB. Without a schema term getColumns sends the schema on as the catalog, which is no
      // pattern, so it stays unescaped. The try block closes the result set after the single next()
      // call.
      String schemaArgument = connection.getHasSchemaTerm() ? connection.escapeUnderline(metaSchema) : metaSchema;
      try(ResultSet rs = this.getColumns(null, schemaArgument, connection.escapeUnderline(metaTable), connection.escapeUnderline(metaColumn))) {
        // The null check guards against a driver that returns no result set. Only the first row is
        // fetched, because a single match is enough.
        return rs != null && rs.next();
      }
    }

    return false;
  }

  /**
   * Hands back the proxy connection, not the physical one, so callers who walk from metadata to
   * its connection stay inside the proxy layer.
   */
  public DsProxyConnection getConnection() throws SQLException {
    return this.connection;
  }

  /**
   * The URL comes from the proxy connection rather than from the physical metadata's own getURL.
   */
  public String getURL() throws SQLException {
    return this.connection.getUrl();
  }

  /**
   * From here on, most methods forward unchanged to the physical metadata. Their answers and
   * exceptions are the driver's own, and the only exceptions to this are the methods that rewrite
   * catalog and schema.
   */
  public boolean isReadOnly() throws SQLException {
    return this.physicalDatabaseMetaData.isReadOnly();
  }

  /**
   * Product name and version describe the physical database. The proxy does not add or alter them.
   */
  public String getDatabaseProductName() throws SQLException {
    return this.physicalDatabaseMetaData.getDatabaseProductName();
  }


  public String getDatabaseProductVersion() throws SQLException {
    return this.physicalDatabaseMetaData.getDatabaseProductVersion();
  }

  public String getDriverName() throws SQLException {
    return this.physicalDatabaseMetaData.getDriverName();
  }

  public String getDriverVersion() throws SQLException {
    return this.physicalDatabaseMetaData.getDriverVersion();
  }

  /**
   * The interface declares these two driver version methods without SQLException, so this wrapper
   * cannot throw one here either.
   */
  public int getDriverMajorVersion() {
    return this.physicalDatabaseMetaData.getDriverMajorVersion();
  }


  public int getDriverMinorVersion() {
    return this.physicalDatabaseMetaData.getDriverMinorVersion();
  }

  /**
   * The database and JDBC version numbers are read live from the driver on each call. Nothing is
   * cached in this class.
   */
  public int getDatabaseMajorVersion() throws SQLException {
    return this.physicalDatabaseMetaData.getDatabaseMajorVersion();
  }


  public int getDatabaseMinorVersion() throws SQLException {
    return this.physicalDatabaseMetaData.getDatabaseMinorVersion();
  }

  public int getJDBCMajorVersion() throws SQLException {
    return this.physicalDatabaseMetaData.getJDBCMajorVersion();
  }

  public int getJDBCMinorVersion() throws SQLException {
    return this.physicalDatabaseMetaData.getJDBCMinorVersion();
  }

  /**
   * The quote string is the driver's. Identifier conversion in this class goes through the proxy
   * connection's identifierToMetadata, not through this value.
   */
  public String getIdentifierQuoteString() throws SQLException {
    return this.physicalDatabaseMetaData.getIdentifierQuoteString();
  }

  /**
   * This term comes from the driver. The catalog and schema rewriting below instead depends on the
   * proxy connection's getHasSchemaTerm, so the two are read from different sources.
   */
  public String getSchemaTerm() throws SQLException {
    return this.physicalDatabaseMetaData.getSchemaTerm();
  }

  public String getExtraNameCharacters() throws SQLException {
    return this.physicalDatabaseMetaData.getExtraNameCharacters();
  }

  /**
   * These case-storage flags are forwarded as-is. columnExists and getObjectDependency do not
   * consult them, because they rely on the proxy connection's identifierToMetadata for case
   * handling.
   */
  public boolean storesUpperCaseIdentifiers() throws SQLException {
    return this.physicalDatabaseMetaData.storesUpperCaseIdentifiers();
  }

  public boolean storesLowerCaseIdentifiers() throws SQLException {
    return this.physicalDatabaseMetaData.storesLowerCaseIdentifiers();
  }

  public boolean storesMixedCaseIdentifiers() throws SQLException {
    return this.physicalDatabaseMetaData.storesMixedCaseIdentifiers();
  }

  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    return this.physicalDatabaseMetaData.supportsMixedCaseIdentifiers();
  }

  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    return this.physicalDatabaseMetaData.supportsMixedCaseQuotedIdentifiers();
  }

  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    return this.physicalDatabaseMetaData.storesUpperCaseQuotedIdentifiers();
  }

  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    return this.physicalDatabaseMetaData.storesLowerCaseQuotedIdentifiers();
  }

  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    return this.physicalDatabaseMetaData.storesMixedCaseQuotedIdentifiers();
  }

  /**
   * Transaction capability is the driver's answer. The proxy adds no transaction behaviour of its
   * own in this class.
   */
  public boolean supportsTransactions() throws SQLException {
    return this.physicalDatabaseMetaData.supportsTransactions();
  }

  /**
   * With a schema term, the caller's catalog is ignored and replaced by the connection's current
   * catalog, while the schema pattern passes through. Without one, the schema pattern becomes the
   * catalog and the schema pattern becomes "%". For example, getTables(null, "SALES", "T%", null)
   * with no schema term reaches the driver as getTables("SALES", "%", "T%", null).
   */
  @Override
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    // without a schema term the given schema is passed on as catalog
    if(this.connection.getHasSchemaTerm()) {
      catalog = this.connection.getCurrentCatalog();
    }
    else {
      // A catalog argument is not a pattern, so a match-all "%" is turned into null, which places
      // no restriction on the catalog, instead of being sent as a literal name.
      if("%".equals(schemaPattern)) {
        catalog = null;
      }
      else {
        catalog = schemaPattern;
      }
      schemaPattern = "%";
    }

    return this.physicalDatabaseMetaData.getTables(catalog, schemaPattern, tableNamePattern, types);
  }

  /**
   * Uses the same rewriting as getTables. For example, getColumns(x, "%", "EMP", "ID") without a
   * schema term becomes getColumns(null, "%", "EMP", "ID"). With a schema term, x is replaced by
   * the current catalog. columnExists relies on this method, so changes here change its results
   * too.
   */
  @Override
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    // without a schema term the given schema is passed on as catalog
    if(this.connection.getHasSchemaTerm()) {
      catalog = this.connection.getCurrentCatalog();
    }
    else {
      if("%".equals(schemaPattern)) {
        catalog = null;
      }
      else {
        catalog = schemaPattern;
      }
      schemaPattern = "%";
    }

    return this.physicalDatabaseMetaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
  }

  /**
   * Unlike getTables and getColumns, there is no special case for "%". Without a schema term the
   * schema is passed on verbatim as the catalog, null included, and the schema becomes "%". For
   * example, getPrimaryKeys(x, "HR", "EMP") becomes getPrimaryKeys("HR", "%", "EMP").
   */
  @Override
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    // without a schema term the given schema is passed on as catalog
    if(this.connection.getHasSchemaTerm()) {
      // With a schema term, the caller's catalog is again replaced by the connection's current
      // catalog, so keys are looked up only there.
      catalog = this.connection.getCurrentCatalog();
    }
    else {
      catalog = schema;
      schema = "%";
    }

    return this.physicalDatabaseMetaData.getPrimaryKeys(catalog, schema, table);
  }

  public boolean supportsBatchUpdates() throws SQLException {
    return this.physicalDatabaseMetaData.supportsBatchUpdates();
  }

  /**
   * The catalog term and separator are the driver's. They are reported unchanged even when the
   * proxy maps schemas onto catalogs.
   */
  public String getCatalogTerm() throws SQLException {
    return this.physicalDatabaseMetaData.getCatalogTerm();
  }

  /**
   * Catalog and schema listings are forwarded without the schema-to-catalog mapping. Without a
   * schema term, the names a caller uses as schemas with getTables are the ones listed by
   * getCatalogs.
   */
  public ResultSet getCatalogs() throws SQLException {
    return this.physicalDatabaseMetaData.getCatalogs();
  }

  public ResultSet getSchemas() throws SQLException {
    return this.physicalDatabaseMetaData.getSchemas();
  }

  /**
   * The catalog and pattern are passed through as given, with no substitution of the current
   * catalog.
   */
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    return this.physicalDatabaseMetaData.getSchemas(catalog, schemaPattern);
  }

  public boolean allProceduresAreCallable() throws SQLException {
    return this.physicalDatabaseMetaData.allProceduresAreCallable();
  }

  public boolean allTablesAreSelectable() throws SQLException {
    return this.physicalDatabaseMetaData.allTablesAreSelectable();
  }



  /**
   * The user name is the one the physical connection is logged in with, as reported by the driver.
   */
  public String getUserName() throws SQLException {
    return this.physicalDatabaseMetaData.getUserName();
  }

  /**
   * The null-ordering flags describe how the database sorts nulls. They only matter to callers
   * that sort rows themselves.
   */
  public boolean nullsAreSortedHigh() throws SQLException {
    return this.physicalDatabaseMetaData.nullsAreSortedHigh();
  }

  public boolean nullsAreSortedLow() throws SQLException {
    return this.physicalDatabaseMetaData.nullsAreSortedLow();
  }

  public boolean nullsAreSortedAtStart() throws SQLException {
    return this.physicalDatabaseMetaData.nullsAreSortedAtStart();
  }

  public boolean nullsAreSortedAtEnd() throws SQLException {
    return this.physicalDatabaseMetaData.nullsAreSortedAtEnd();
  }



  public boolean usesLocalFiles() throws SQLException {
    return this.physicalDatabaseMetaData.usesLocalFiles();
  }

  public boolean usesLocalFilePerTable() throws SQLException {
    return this.physicalDatabaseMetaData.usesLocalFilePerTable();
  }



  /**
   * The keyword and function lists are the driver's comma-separated strings, returned unparsed.
   */
  public String getSQLKeywords() throws SQLException {
    return this.physicalDatabaseMetaData.getSQLKeywords();
  }

  public String getNumericFunctions() throws SQLException {
    return this.physicalDatabaseMetaData.getNumericFunctions();
  }

  public String getStringFunctions() throws SQLException {
    return this.physicalDatabaseMetaData.getStringFunctions();
  }

  public String getSystemFunctions() throws SQLException {
    return this.physicalDatabaseMetaData.getSystemFunctions();
  }

  public String getTimeDateFunctions() throws SQLException {
    return this.physicalDatabaseMetaData.getTimeDateFunctions();
  }



  /**
   * The escape string reported here is the driver's. columnExists does its underscore escaping
   * through the proxy connection's escapeUnderline instead.
   */
  public String getSearchStringEscape() throws SQLException {
    return this.physicalDatabaseMetaData.getSearchStringEscape();
  }



  /**
   * The SQL feature flags from here to the subquery checks are plain forwards. Callers that
   * generate SQL should read them rather than assume support.
   */
  public boolean supportsAlterTableWithAddColumn() throws SQLException {
    return this.physicalDatabaseMetaData.supportsAlterTableWithAddColumn();
  }

  public boolean supportsAlterTableWithDropColumn() throws SQLException {
    return this.physicalDatabaseMetaData.supportsAlterTableWithDropColumn();
  }

  public boolean supportsColumnAliasing() throws SQLException {
    return this.physicalDatabaseMetaData.supportsColumnAliasing();
  }

  public boolean nullPlusNonNullIsNull() throws SQLException {
    return this.physicalDatabaseMetaData.nullPlusNonNullIsNull();
  }



  public boolean supportsConvert() throws SQLException {
    return this.physicalDatabaseMetaData.supportsConvert();
  }

  /**
   * The type codes are java.sql.Types constants and are handed to the driver unchanged.
   */
  public boolean supportsConvert(int fromType, int toType) throws SQLException {
    return this.physicalDatabaseMetaData.supportsConvert(fromType, toType);
  }

  public boolean supportsTableCorrelationNames() throws SQLException {
    return this.physicalDatabaseMetaData.supportsTableCorrelationNames();
  }

  public boolean supportsDifferentTableCorrelationNames() throws SQLException {
    return this.physicalDatabaseMetaData.supportsDifferentTableCorrelationNames();
  }

  public boolean supportsExpressionsInOrderBy() throws SQLException {
    return this.physicalDatabaseMetaData.supportsExpressionsInOrderBy();
  }

  public boolean supportsOrderByUnrelated() throws SQLException {
    return this.physicalDatabaseMetaData.supportsOrderByUnrelated();
  }

  public boolean supportsGroupBy() throws SQLException {
    return this.physicalDatabaseMetaData.supportsGroupBy();
  }

  public boolean supportsGroupByUnrelated() throws SQLException {
    return this.physicalDatabaseMetaData.supportsGroupByUnrelated();
  }

  public boolean supportsGroupByBeyondSelect() throws SQLException {
    return this.physicalDatabaseMetaData.supportsGroupByBeyondSelect();
  }

  public boolean supportsLikeEscapeClause() throws SQLException {
    return this.physicalDatabaseMetaData.supportsLikeEscapeClause();
  }

  public boolean supportsMultipleResultSets() throws SQLException {
    return this.physicalDatabaseMetaData.supportsMultipleResultSets();
  }

  public boolean supportsMultipleTransactions() throws SQLException {
    return this.physicalDatabaseMetaData.supportsMultipleTransactions();
  }

  public boolean supportsNonNullableColumns() throws SQLException {
    return this.physicalDatabaseMetaData.supportsNonNullableColumns();
  }

  public boolean supportsMinimumSQLGrammar() throws SQLException {
    return this.physicalDatabaseMetaData.supportsMinimumSQLGrammar();
  }

  public boolean supportsCoreSQLGrammar() throws SQLException {
    return this.physicalDatabaseMetaData.supportsCoreSQLGrammar();
  }

  public boolean supportsExtendedSQLGrammar() throws SQLException {
    return this.physicalDatabaseMetaData.supportsExtendedSQLGrammar();
  }

  public boolean supportsANSI92EntryLevelSQL() throws SQLException {
    return this.physicalDatabaseMetaData.supportsANSI92EntryLevelSQL();
  }

  public boolean supportsANSI92IntermediateSQL() throws SQLException {
    return this.physicalDatabaseMetaData.supportsANSI92IntermediateSQL();
  }

  public boolean supportsANSI92FullSQL() throws SQLException {
    return this.physicalDatabaseMetaData.supportsANSI92FullSQL();
  }

  public boolean supportsIntegrityEnhancementFacility() throws SQLException {
    return this.physicalDatabaseMetaData.supportsIntegrityEnhancementFacility();
  }

  public boolean supportsOuterJoins() throws SQLException {
    return this.physicalDatabaseMetaData.supportsOuterJoins();
  }

  public boolean supportsFullOuterJoins() throws SQLException {
    return this.physicalDatabaseMetaData.supportsFullOuterJoins();
  }

  public boolean supportsLimitedOuterJoins() throws SQLException {
    return this.physicalDatabaseMetaData.supportsLimitedOuterJoins();
  }


  /**
   * The procedure term comes from the driver, and procedures are listed through getProcedures
   * below with no catalog rewriting.
   */
  public String getProcedureTerm() throws SQLException {
    return this.physicalDatabaseMetaData.getProcedureTerm();
  }



  /**
   * Catalog position and separator describe how the physical database qualifies names, not how the
   * proxy maps schemas to catalogs.
   */
  public boolean isCatalogAtStart() throws SQLException {
    return this.physicalDatabaseMetaData.isCatalogAtStart();
  }

  public String getCatalogSeparator() throws SQLException {
    return this.physicalDatabaseMetaData.getCatalogSeparator();
  }



  /**
   * These flags report where the driver accepts schema-qualified names. The proxy's schema term
   * flag is kept separately on the connection.
   */
  public boolean supportsSchemasInDataManipulation() throws SQLException {
    return this.physicalDatabaseMetaData.supportsSchemasInDataManipulation();
  }

  public boolean supportsSchemasInProcedureCalls() throws SQLException {
    return this.physicalDatabaseMetaData.supportsSchemasInProcedureCalls();
  }

  public boolean supportsSchemasInTableDefinitions() throws SQLException {
    return this.physicalDatabaseMetaData.supportsSchemasInTableDefinitions();
  }

  public boolean supportsSchemasInIndexDefinitions() throws SQLException {
    return this.physicalDatabaseMetaData.supportsSchemasInIndexDefinitions();
  }

  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
    return this.physicalDatabaseMetaData.supportsSchemasInPrivilegeDefinitions();
  }



  /**
   * The catalog usage flags are forwarded as-is. A database without a schema term may still report
   * catalog support here.
   */
  public boolean supportsCatalogsInDataManipulation() throws SQLException {
    return this.physicalDatabaseMetaData.supportsCatalogsInDataManipulation();
  }

  public boolean supportsCatalogsInProcedureCalls() throws SQLException {
    return this.physicalDatabaseMetaData.supportsCatalogsInProcedureCalls();
  }

  public boolean supportsCatalogsInTableDefinitions() throws SQLException {
    return this.physicalDatabaseMetaData.supportsCatalogsInTableDefinitions();
  }

  public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    return this.physicalDatabaseMetaData.supportsCatalogsInIndexDefinitions();
  }

  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
    return this.physicalDatabaseMetaData.supportsCatalogsInPrivilegeDefinitions();
  }



  /**
   * Cursor and subquery support are answered by the driver. Nothing in this class checks them
   * before running getObjectDependency.
   */
  public boolean supportsPositionedDelete() throws SQLException {
    return this.physicalDatabaseMetaData.supportsPositionedDelete();
  }

  public boolean supportsPositionedUpdate() throws SQLException {
    return this.physicalDatabaseMetaData.supportsPositionedUpdate();
  }

  public boolean supportsSelectForUpdate() throws SQLException {
    return this.physicalDatabaseMetaData.supportsSelectForUpdate();
  }

  public boolean supportsStoredProcedures() throws SQLException {
    return this.physicalDatabaseMetaData.supportsStoredProcedures();
  }

  public boolean supportsSubqueriesInComparisons() throws SQLException {
    return this.physicalDatabaseMetaData.supportsSubqueriesInComparisons();
  }

  public boolean supportsSubqueriesInExists() throws SQLException {
    return this.physicalDatabaseMetaData.supportsSubqueriesInExists();
  }

  public boolean supportsSubqueriesInIns() throws SQLException {
    return this.physicalDatabaseMetaData.supportsSubqueriesInIns();
  }

  public boolean supportsSubqueriesInQuantifieds() throws SQLException {
    return this.physicalDatabaseMetaData.supportsSubqueriesInQuantifieds();
  }

  public boolean supportsCorrelatedSubqueries() throws SQLException {
    return this.physicalDatabaseMetaData.supportsCorrelatedSubqueries();
  }

  public boolean supportsUnion() throws SQLException {
    return this.physicalDatabaseMetaData.supportsUnion();
  }

  public boolean supportsUnionAll() throws SQLException {
    return this.physicalDatabaseMetaData.supportsUnionAll();
  }

  /**
   * Cursor and statement survival across commit or rollback is the driver's behaviour. It also
   * governs the result set returned by getObjectDependency.
   */
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    return this.physicalDatabaseMetaData.supportsOpenCursorsAcrossCommit();
  }

  public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    return this.physicalDatabaseMetaData.supportsOpenCursorsAcrossRollback();
  }

  public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    return this.physicalDatabaseMetaData.supportsOpenStatementsAcrossCommit();
  }

  public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
    return this.physicalDatabaseMetaData.supportsOpenStatementsAcrossRollback();
  }



  /**
   * Size limits are the driver's raw numbers. In JDBC a 0 means no limit or unknown, and this
   * class applies no limits of its own.
   */
  public  int getMaxBinaryLiteralLength() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxBinaryLiteralLength();
  }

  public  int getMaxCharLiteralLength() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxCharLiteralLength();
  }

  public  int getMaxColumnNameLength() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxColumnNameLength();
  }

  public  int getMaxColumnsInGroupBy() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxColumnsInGroupBy();
  }

  public  int getMaxColumnsInIndex() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxColumnsInIndex();
  }

  public  int getMaxColumnsInOrderBy() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxColumnsInOrderBy();
  }

  public  int getMaxColumnsInSelect() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxColumnsInSelect();
  }

  public  int getMaxColumnsInTable() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxColumnsInTable();
  }

  public  int getMaxConnections() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxConnections();
  }

  public  int getMaxCursorNameLength() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxCursorNameLength();
  }

  public  int getMaxIndexLength() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxIndexLength();
  }

  public  int getMaxSchemaNameLength() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxSchemaNameLength();
  }

  public  int getMaxProcedureNameLength() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxProcedureNameLength();
  }

  public  int getMaxCatalogNameLength() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxCatalogNameLength();
  }

  public  int getMaxRowSize() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxRowSize();
  }

  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    return this.physicalDatabaseMetaData.doesMaxRowSizeIncludeBlobs();
  }

  public  int getMaxStatementLength() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxStatementLength();
  }

  public  int getMaxStatements() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxStatements();
  }

  public  int getMaxTableNameLength() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxTableNameLength();
  }

  public  int getMaxTablesInSelect() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxTablesInSelect();
  }

  public  int getMaxUserNameLength() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxUserNameLength();
  }




  /**
   * The isolation level is returned as a Connection TRANSACTION_ constant from the driver.
   */
  public  int getDefaultTransactionIsolation() throws SQLException {
    return this.physicalDatabaseMetaData.getDefaultTransactionIsolation();
  }

  /**
   * The level argument is forwarded untouched, so an invalid value is rejected, or not, by the
   * driver.
   */
  public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
    return this.physicalDatabaseMetaData.supportsTransactionIsolationLevel(level);
  }

  /**
   * The DDL transaction flags describe the physical database. The proxy does not change commit
   * behaviour here.
   */
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
    return this.physicalDatabaseMetaData.supportsDataDefinitionAndDataManipulationTransactions();
  }

  public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
    return this.physicalDatabaseMetaData.supportsDataManipulationTransactionsOnly();
  }

  public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
    return this.physicalDatabaseMetaData.dataDefinitionCausesTransactionCommit();
  }

  public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
    return this.physicalDatabaseMetaData.dataDefinitionIgnoredInTransactions();
  }




  /**
   * Procedure lookups pass catalog and schema straight through, without the schema term rewriting
   * of getTables. Without a schema term, callers must pass the schema as the catalog themselves.
   */
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    return this.physicalDatabaseMetaData.getProcedures(catalog, schemaPattern, procedureNamePattern);
  }


  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
    return this.physicalDatabaseMetaData.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern);
  }



  /**
   * Table types come from the driver. They are the values accepted by the types array of
   * getTables.
   */
  public ResultSet getTableTypes() throws SQLException {
    return this.physicalDatabaseMetaData.getTableTypes();
  }




  /**
   * Privilege lookups forward their arguments unchanged, with none of the catalog substitution
   * used by getTables and getColumns.
   */
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
    return this.physicalDatabaseMetaData.getColumnPrivileges(catalog, schema, table, columnNamePattern);
  }


  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    return this.physicalDatabaseMetaData.getTablePrivileges(catalog, schemaPattern, tableNamePattern);
  }


  /**
   * Scope and nullable are forwarded as given, and the caller's catalog and schema are used
   * verbatim.
   */
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    return this.physicalDatabaseMetaData.getBestRowIdentifier(catalog, schema, table, scope, nullable);
  }


  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    return this.physicalDatabaseMetaData.getVersionColumns(catalog, schema, table);
  }



  /**
   * Foreign-key lookups are not remapped, unlike getPrimaryKeys. Without a schema term the two
   * methods expect the schema in different arguments.
   */
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    return this.physicalDatabaseMetaData.getImportedKeys(catalog, schema, table);
  }


  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    return this.physicalDatabaseMetaData.getExportedKeys(catalog, schema, table);
  }


  /**
   * All six catalog and schema arguments go to the driver exactly as passed.
   */
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
    return this.physicalDatabaseMetaData.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
  }




  /**
   * The type info rows are the driver's and cover the physical database's SQL types.
   */
  public ResultSet getTypeInfo() throws SQLException {
    return this.physicalDatabaseMetaData.getTypeInfo();
  }


  /**
   * Index lookups use the caller's catalog and schema unchanged. The unique and approximate flags
   * are the driver's to interpret.
   */
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    return this.physicalDatabaseMetaData.getIndexInfo(catalog, schema, table, unique, approximate);
  }


  /**
   * Type and concurrency arguments are ResultSet constants passed straight to the driver. The
   * answers say nothing about result sets produced by the proxy's own statements.
   */
  public  boolean supportsResultSetType(int type) throws SQLException {
    return this.physicalDatabaseMetaData.supportsResultSetType(type);
  }

  public  boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
    return this.physicalDatabaseMetaData.supportsResultSetConcurrency(type, concurrency);
  }

  public  boolean ownUpdatesAreVisible(int type) throws SQLException {
    return this.physicalDatabaseMetaData.ownUpdatesAreVisible(type);
  }

  public  boolean ownDeletesAreVisible(int type) throws SQLException {
    return this.physicalDatabaseMetaData.ownDeletesAreVisible(type);
  }

  public  boolean ownInsertsAreVisible(int type) throws SQLException {
    return this.physicalDatabaseMetaData.ownInsertsAreVisible(type);
  }

  public  boolean othersUpdatesAreVisible(int type) throws SQLException {
    return this.physicalDatabaseMetaData.othersUpdatesAreVisible(type);
  }

  public  boolean othersDeletesAreVisible(int type) throws SQLException {
    return this.physicalDatabaseMetaData.othersDeletesAreVisible(type);
  }

  public  boolean othersInsertsAreVisible(int type) throws SQLException {
    return this.physicalDatabaseMetaData.othersInsertsAreVisible(type);
  }

  public  boolean updatesAreDetected(int type) throws SQLException {
    return this.physicalDatabaseMetaData.updatesAreDetected(type);
  }

  public  boolean deletesAreDetected(int type) throws SQLException {
    return this.physicalDatabaseMetaData.deletesAreDetected(type);
  }

  public  boolean insertsAreDetected(int type) throws SQLException {
    return this.physicalDatabaseMetaData.insertsAreDetected(type);
  }


  /**
   * The UDT lookup forwards the types array and patterns unchanged, with no schema-to-catalog
   * mapping.
   */
  public  ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
    return this.physicalDatabaseMetaData.getUDTs(catalog, schemaPattern, typeNamePattern, types);
  }




  /**
   * Savepoint, named parameter and generated key support are the driver's answers.
   */
  public boolean supportsSavepoints() throws SQLException {
    return this.physicalDatabaseMetaData.supportsSavepoints();
  }

  public boolean supportsNamedParameters() throws SQLException {
    return this.physicalDatabaseMetaData.supportsNamedParameters();
  }

  public boolean supportsMultipleOpenResults() throws SQLException {
    return this.physicalDatabaseMetaData.supportsMultipleOpenResults();
  }

  public boolean supportsGetGeneratedKeys() throws SQLException {
    return this.physicalDatabaseMetaData.supportsGetGeneratedKeys();
  }

  /**
   * The type hierarchy lookups, getSuperTypes, getSuperTables and getAttributes, take the caller's
   * catalog and schema verbatim.
   */
  public  ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
    return this.physicalDatabaseMetaData.getSuperTypes(catalog, schemaPattern, typeNamePattern);
  }

  public  ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    return this.physicalDatabaseMetaData.getSuperTables(catalog, schemaPattern, tableNamePattern);
  }

  public  ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
    return this.physicalDatabaseMetaData.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern);
  }


  /**
   * Holdability values are ResultSet constants. The default reported is the driver's, not one set
   * on the proxy connection.
   */
  public boolean supportsResultSetHoldability(int holdability) throws SQLException {
    return this.physicalDatabaseMetaData.supportsResultSetHoldability(holdability);
  }

  public  int getResultSetHoldability() throws SQLException {
    return this.physicalDatabaseMetaData.getResultSetHoldability();
  }
  public  int getSQLStateType() throws SQLException {
    return this.physicalDatabaseMetaData.getSQLStateType();
  }

  public boolean locatorsUpdateCopy() throws SQLException {
    return this.physicalDatabaseMetaData.locatorsUpdateCopy();
  }

  public boolean supportsStatementPooling() throws SQLException {
    return this.physicalDatabaseMetaData.supportsStatementPooling();
  }

  /**
   * The RowId lifetime comes from the driver.
   */
  public  RowIdLifetime getRowIdLifetime() throws SQLException {
    return this.physicalDatabaseMetaData.getRowIdLifetime();
  }


  public  boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    return this.physicalDatabaseMetaData.supportsStoredFunctionsUsingCallSyntax();
  }

  public  boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    return this.physicalDatabaseMetaData.autoCommitFailureClosesAllResultSets();
  }

  /**
   * Client info properties are the driver's, and setting them is left to the connection.
   */
  public ResultSet getClientInfoProperties() throws SQLException {
    return this.physicalDatabaseMetaData.getClientInfoProperties();
  }

  /**
   * Function lookups, like procedure lookups, skip the schema term rewriting.
   */
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    return this.physicalDatabaseMetaData.getFunctions(catalog, schemaPattern, functionNamePattern);
  }

  public  ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    return this.physicalDatabaseMetaData.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern);
  }


  /**
   * Pseudo-column lookups forward every argument unchanged.
   */
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    return this.physicalDatabaseMetaData.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
  }

  public  boolean generatedKeyAlwaysReturned() throws SQLException {
    return this.physicalDatabaseMetaData.generatedKeyAlwaysReturned();
  }

  /**
   * The maximum LOB size is returned as a long, since it can exceed the range of an int.
   */
  public long getMaxLogicalLobSize() throws SQLException {
    return this.physicalDatabaseMetaData.getMaxLogicalLobSize();
  }

  public boolean supportsRefCursors() throws SQLException {
    return this.physicalDatabaseMetaData.supportsRefCursors();
  }

  /**
   * Both wrapper methods ask the physical metadata. unwrap hands out the driver's objects, and
   * this wrapper's own class is never checked here.
   */
  public  <T> T unwrap(Class<T> iface) throws SQLException {
    return this.physicalDatabaseMetaData.unwrap(iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return this.physicalDatabaseMetaData.isWrapperFor(iface);
  }
}
