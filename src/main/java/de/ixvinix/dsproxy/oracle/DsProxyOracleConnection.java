package de.ixvinix.dsproxy.oracle;

import de.ixvinix.dsproxy.DsProxyBatch;
import de.ixvinix.dsproxy.DsProxyCallableStatement;
import de.ixvinix.dsproxy.DsProxyColumn;
import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyDatabaseObject;
import de.ixvinix.dsproxy.DsProxyPreparedStatement;
import de.ixvinix.dsproxy.DsProxyResultSet;
import de.ixvinix.dsproxy.DsProxyStatement;
import de.ixvinix.dsproxy.entity.DbObject;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.driver.OracleConnection;

/**
 * Oracle variant of the proxy connection: stores identifiers in upper case, quotes mixed-case
 * names, and includes synonyms in driver metadata.
 */
public class DsProxyOracleConnection extends DsProxyConnection {

	public DsProxyOracleConnection(String url, String physicalUrl, Properties info) throws SQLException {
		super(url, physicalUrl, addProperties(info));

		setNeverChangeCaseStyle(false);
		setSupportsIdentifierCase(true);
		setStoresUpperCaseIdentifiers(true);
		setQuoteMixedCase(true);

		// The cast requires the physical connection to be the Oracle driver's own
		// OracleConnection; any other driver class fails here with a ClassCastException.
		OracleConnection ora = (OracleConnection) getPhysicalCon();
		// Synonyme in die Treiber-Metadaten einbeziehen
		ora.setIncludeSynonyms(true);
	}

	/**
	 * Mutates and returns the caller's Properties object, so the added keys stay in that object
	 * after the constructor returns.
	 */
	private static Properties addProperties(Properties info) {
		// Keeps the older LONG binding behaviour of the Oracle driver for large string binds.
		info.put("oracle.jdbc.RetainV9LongBindBehavior", "true");

		// Der Zusatz für das Reporting aktiviert die Ausgabe von Remarks durch
		// Oracle
		info.put("remarksReporting", "true");

		return info;
	}

	@Override
	public DsProxyStatement createDsProxyStatement() throws SQLException {
		return new DsProxyOracleStatement(this, this.getPhysicalCon());
	}


	@Override
	public DsProxyPreparedStatement createDsProxyPreparedStatement()
			throws SQLException {
		return new DsProxyOraclePreparedStatement(this, this.getPhysicalCon());
	}

	@Override
	public DsProxyBatch createDsProxyBatch(
	        String schemaName, String tableName,
	        String [] columnNames, int batchSize, boolean useBulk) throws SQLException {
		DsProxyBatch dsProxyBatch = new DsProxyOracleBatch(this,
				this.getPhysicalCon(), schemaName, tableName, columnNames, batchSize, useBulk);
		dsProxyBatch.open();
		return dsProxyBatch;
	}

	@Override
	public DbObject getObjectDepTable(String schemaName, String objectName) throws SQLException
	{
		// ROWNUM < 3 caps the result at two rows, which is all that is needed to tell one match
		// from several.
		String dependencyQuery = """
				SELECT referenced_owner, referenced_name
				  FROM all_dependencies
				 WHERE owner = ?
				   AND name = ?
				   AND type = 'TABLE'
				   AND ROWNUM < 3
				""";

		try (DsProxyPreparedStatement dsProxyPreparedStatement = this.prepareStatement(dependencyQuery)) {
			dsProxyPreparedStatement.setString(1, schemaName);
			dsProxyPreparedStatement.setString(2, objectName);

			// Wir lesen bis zu zwei Zeilen.
			dsProxyPreparedStatement.setFetchSize(2);

			try (DsProxyResultSet rs = dsProxyPreparedStatement.executeQuery()) {

				// One matching row yields the referenced table; zero or two rows fall through to
				// the fallback below.
				if (rs.next()) {
					// Wir koennen hier ein TABLE fuer type setzen, da wir nur nach Tabellen gefiltert haben
					DbObject dbObject = new DbObject(/* schemaName= */ rs.getString(1), /* objectName= */ rs.getString(2), /* type= */ "TABLE");

					// Nur bei genau einem Treffer ist die Tabelle eindeutig bestimmt.
					if (!rs.next()) {
						return dbObject;
					}
				}
			}
		}
		// Keine eindeutige Tabelle gefunden: das Objekt selbst wird als TABLE geliefert.
		return new DbObject(schemaName, objectName, "TABLE");
	}

	/**
	 * Builds the full type text from column metadata. For example, VARCHAR2 with size 50 becomes
	 * "VARCHAR2(50 CHAR)", and NUMBER with size 10 and digits 2 becomes "NUMBER(10,2)".
	 */
	@Override
	public void setCompleteType(DsProxyColumn cd) throws SQLException {
		/** Complete vollständigen Datentyp zuweisen */
		String completeType = cd.getColumnType();
		int sqlType = cd.getSqlType();
		int size = cd.getSize();
		// A null digits value becomes -1, so the scale is left out and only the precision is
		// written.
		int digits = Objects.requireNonNullElse(cd.getDigits(), -1);

		switch (sqlType) {
			case Types.CHAR:
			case Types.VARCHAR:
				completeType = completeType + "(" + size + " CHAR)";
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				// A size of 0 or less leaves NUMBER without parentheses, so it keeps the database
				// default precision.
				if (size > 0 && digits >= 0) {
					completeType = completeType + "(" + size + "," + digits + ")";
				} else if (size > 0) {
					completeType = completeType + "(" + size + ")";
				}
				break;
		}

		cd.setCompleteType(completeType);
	}

	/**
	 * Counts matching rows in the catalog views; any count other than zero means the object
	 * exists. A null type fails at toUpperCase.
	 */
	@Override
	public boolean objectExists(String type,String schema,String object,String column) throws SQLException
	{
		type = type.toUpperCase();

		if ("ALIAS".equals(type))
			throw new SQLFeatureNotSupportedException("Method objectExists for type \""+type+"\" not implemented");
		// With no schema given, the lookup uses the session's current schema, embedded as an SQL
		// expression rather than a literal.
		if (schema == null)
			{ schema = "SYS_CONTEXT('userenv','current_schema')"; }
		else
			{ schema = "'" + identifierToMetadata(schema).replace("'", "''") + "'"; }
		// Single quotes are doubled because the names are spliced into quoted SQL literals below.
		object = identifierToMetadata(object).replace("'", "''");
		if (column != null)
			{ column = identifierToMetadata(column).replace("'", "''"); }
		else
			{ column = ""; }
		String sql;
		if ("COLUMN".equals(type))
			{ sql = "SELECT COUNT(*) FROM all_tab_cols WHERE owner = ! AND table_name = '?' AND column_name = '#'"; }
		else
			{ sql = "SELECT COUNT(*) FROM all_objects WHERE owner = ! AND object_name = '?' AND object_type = '^'"; }
		// Placeholders !, ?, #, ^ are filled in one pass, so a schema, object or column value that
		// itself contains a marker character, such as the # that Oracle names allow, stays as it is.
		Map<String, String> values = Map.of("!", schema, "?", object, "#", column, "^", type.replace("'", "''"));
		sql = Pattern.compile("[!?#^]").matcher(sql).replaceAll(marker -> Matcher.quoteReplacement(values.get(marker.group())));
		try(DsProxyStatement stmt = this.createStatement(); DsProxyResultSet rs = stmt.executeQuery(sql))
		{
			if(rs.next())
			{
				return rs.getLong(1) != 0;
			}
		}
		return false;
	}


	/**
	 * The schemas argument is inserted verbatim inside parentheses, so it must already be a
	 * comma-separated list of quoted literals, e.g. 'A','B'.
	 */
	@Override
	public String getObjectDependencyStatement(String schemas) throws SQLException
	{
		String DEPENDENCY_QUERY = """
				    SELECT object_owner
				         , object_name
				         , object_type
				         , referenced_object_owner
				         , referenced_object_name
				         -- Es kann angehen, dass wir ein Synonym sowohl in all_dependencies, als auch in all_synonyms haben
				         -- Beim Synonym wird hier angenommen, dass das Ziel dann auch ein Synonym ist, wenn es einen Datenbanklink verwendet
				         -- Finden wir in so einem Fall dieses Synonym in beiden Systemtabellen, nehmen wir den größten Wert, da:
				         -- Synonym < Table < View. Somit werden dann Tabellen oder Views bevorzugt
				         , MAX(referenced_object_type) referenced_object_type
				         , referenced_connection
				      FROM (SELECT owner object_owner
				                 , name object_name
				                 , type object_type
				                 , referenced_owner referenced_object_owner
				                 , referenced_name referenced_object_name
				                 , referenced_type referenced_object_type
				                 , referenced_link_name referenced_connection
				              FROM all_dependencies
				             WHERE type IN ('VIEW', 'SYNONYM')
				               AND referenced_type IN ('VIEW', 'TABLE', 'SYNONYM')
				               AND referenced_owner NOT IN ('SYS', 'SYSTEM', 'XDB')
				            UNION ALL
				            SELECT syn.owner object_owner
				                 , syn.synonym_name object_name
				                 , 'SYNONYM' object_type
				                 , syn.table_owner referenced_object_owner
				                 , syn.table_name referenced_object_name
				                 , CASE WHEN syn.db_link IS NOT NULL THEN 'SYNONYM' ELSE obj.object_type END referenced_object_type
				                 , db_link referenced_connection
				              FROM all_synonyms syn
				                 , all_objects obj
				             WHERE 1=1
				               AND syn.table_owner = obj.owner(+)
				               AND syn.table_name = obj.object_name(+)
				               AND obj.object_type(+) IN ('VIEW', 'TABLE', 'SYNONYM')
				               AND (obj.owner IS NOT NULL OR syn.db_link IS NOT NULL)
				               AND syn.table_owner NOT IN ('SYS', 'SYSTEM', 'XDB')
				           )
				     WHERE 1=1
				       AND (    object_owner IN ${schema_list}
				             OR referenced_object_owner IN ${schema_list}
				           )
				     GROUP BY object_owner
				         , object_name
				         , object_type
				         , referenced_object_owner
				         , referenced_object_name
				         , referenced_connection
				""";
			return DEPENDENCY_QUERY.replace("${schema_list}", "(" + schemas + ")");
	}


	/**
	 * Führt den angegebenen SQL Block (PL/SQL) aus<br>
	 * @param plsqlBlock PL/SQL Block, welcher auszuführen ist.
	 * @return Gibt an, ob die Ausführung erfolgreich war.<br>
	 * <br>
	 * <b>true</b>: Erfolgreich<br>
	 * <b>false</b>: Nicht erfolgreich<br>
	 */
	private boolean runSqlBlock(String plsqlBlock) {
		// Returns false on any failure, including a prepare error, so the caller only learns
		// whether the block ran.
		boolean result = true;
		DsProxyCallableStatement statement = null;

		try {
			statement = this.prepareCall(plsqlBlock);

			statement.execute();
		} catch (Exception ex) {
			result = false;
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (Exception ex) {
			}
		}

		return result;
	}

	/**
	 * Validiert das SQL Statement<br>
	 * @param SQLStatement SQL Statement, welches validiert werden soll
	 */
    @Override
	public void doValidateSQLStatement(String SQLStatement) throws SQLException {
		// Probes whether the session may create temporary LOBs and open dbms_sql cursors; if
		// either fails, the generic validation in the superclass is used instead.
		if (runSqlBlock("DECLARE b BLOB; BEGIN dbms_lob.createtemporary(b, FALSE); END;") &&
				runSqlBlock("DECLARE c INTEGER; BEGIN c := dbms_sql.open_cursor(); dbms_sql.close_cursor(c); END;")) {
			// Das Statement wird mit dbms_sql geparst; die Fehlerposition wird ueber
			// die LOB-Konvertierung von Bytes in Zeichen umgerechnet.
			String plsqlBlock = "DECLARE c INTEGER; x CLOB; b_x BLOB; c_x CLOB; dest_offset NUMBER;\n" +
					"        src_offset NUMBER; cnt INTEGER; lang_context INTEGER; warning VARCHAR2(1000);\n" +
					"        error_code NUMBER; error_position NUMBER; error_msg VARCHAR2(1800 CHAR);\n" +
					"BEGIN\n" +
					"  error_code := 0; error_position := 0; error_msg := '';\n" +
					"  c := dbms_sql.open_cursor();\n" +
					"  x := :1;\n" +
					"  BEGIN\n" +
					"    dbms_sql.parse(c, x, dbms_sql.native);\n" +
					"  EXCEPTION WHEN OTHERS THEN\n" +
					"    error_code := SQLCODE; error_msg := SQLERRM; error_position := dbms_sql.last_error_position() + 1;\n" +
					"    dbms_lob.createtemporary(b_x, FALSE); dbms_lob.createtemporary(c_x, FALSE);\n" +
					"    dest_offset := 1; src_offset := 1; lang_context := 0;\n" +
					"    dbms_lob.converttoblob(b_x, x, dbms_lob.getlength(x), dest_offset, src_offset, 0, lang_context, warning);\n" +
					"    dest_offset := 1; src_offset := 1; lang_context := 0;\n" +
					"    dbms_lob.converttoclob(c_x, b_x, error_position, dest_offset, src_offset, 0, lang_context, warning);\n" +
					"    error_position := LENGTH(c_x);\n" +
					"    dbms_lob.freetemporary(b_x); dbms_lob.freetemporary(c_x);\n" +
					"  END;\n" +
					"  dbms_sql.close_cursor(c);\n" +
					"  :2 := error_code;\n" +
					"  :3 := error_msg;\n" +
					"  :4 := error_position;\n" +
					"END;\n";

			DsProxyCallableStatement validateStatement = null;
			try {
				validateStatement = this.prepareCall(plsqlBlock);

				// SQL Statement, welches validiert werden soll
				validateStatement.setString(1, SQLStatement);

				// Fehlercode als Out Parameter registrieren, 2=NUMBER
				validateStatement.registerOutParameter(2, Types.NUMERIC);

				// Fehlertext als Out Parameter registrieren
				validateStatement.registerOutParameter(3, Types.VARCHAR);

				// Fehlerposition als Out Parameter registrieren
				validateStatement.registerOutParameter(4, Types.NUMERIC);

				validateStatement.execute();

				// Bei einem Fehlercode ungleich 0 Fehler erzeugen
				int errorCode = validateStatement.getInt(2);
				// An error code of zero means the parse succeeded, and the method returns
				// normally.
				if (errorCode != 0)
					throw new DsProxyConnection.ValidateException(validateStatement.getString(3), errorCode, validateStatement.getInt(4));
			} finally {
				try {
					if (validateStatement != null)
						validateStatement.close();
				} catch (Exception ex) {}
			}
		} else {
			super.doValidateSQLStatement(SQLStatement);
		}
	}

	/**
	 * Erzeugt fuer dies SQL Statement eine View und bestimmt damit die genauen Abhaengigkeiten dieses Statements.<br>
	 * @param SQLStatement SQL Statement, fuer welches wir die Objekte, welches
	 * fuer dies SQL Statement als Abhaengigkeit (SELECT) erforderlich sind
	 * @return Liste der Objekte (mit Schema, Namen und Typ), umd dies SQL Statement ausfuehren zu koennen,
	 * oder null, wenn die Abhaengigkeiten nicht bestimmt werden konnten
	 */
	@Override
	public List<DsProxyDatabaseObject> doGetQueryDependencies(String SQLStatement) throws SQLException {

		List<DsProxyDatabaseObject> depList = new ArrayList<DsProxyDatabaseObject>();

		// The nanoTime suffix gives each call a distinct view name, so repeated calls do not reuse
		// one another's view.
		String viewName = "vw_DS_" + Long.toUnsignedString(System.nanoTime());

		// Schlaegt das Erzeugen der temporaeren View fehl, koennen keine Abhaengigkeiten bestimmt werden.
		boolean canGetDependencies = true;
		try {
			// The view wraps the statement in WHERE 1=0, so it parses and records dependencies
			// without returning data, and the single constant column avoids duplicate column-name
			// errors.
			try (DsProxyCallableStatement createViewStatement = this.prepareCall("CREATE OR REPLACE VIEW \""+viewName+"\" AS (SELECT 1 huhu FROM ("+SQLStatement+"\n) WHERE 1=0)")) {
				createViewStatement.execute();
			}
		} catch (Exception ex) {
			canGetDependencies = false;
		}

		// Nur wenn das Statement erfolgreich als View erzeugt wurde, probieren wir die Abhaengigkeiten zu bestimmen.
		if (canGetDependencies) {
			try {
				// Abhaengigkeiten der View lesen; Synonyme werden ueber all_dependencies aufgeloest,
				// temporaere und sekundaere Tabellen werden ignoriert.
				String depQuery = """
						SELECT DISTINCT
						       NVL(syn.referenced_owner, drv.referenced_owner) referenced_owner
						     , NVL(syn.referenced_name, drv.referenced_name) referenced_name
						     , NVL(syn.referenced_type, drv.referenced_type) referenced_type
						     , NVL(syn.referenced_link_name, drv.referenced_link_name) referenced_connection
						  FROM (SELECT ud.referenced_owner
						             , ud.referenced_name
						             , ud.referenced_type
						             , ud.referenced_link_name
						             , CASE WHEN atab.temporary = 'Y' OR atab.secondary = 'Y' THEN 'Y' ELSE 'N' END ignore_dependency
						          FROM user_dependencies ud
						             , all_tables atab
						         WHERE ud.name = '%s'
						           AND ud.referenced_owner = atab.owner(+)
						           AND ud.referenced_name = atab.table_name(+)
						       ) drv
						     , (SELECT syn.name
						             , syn.owner
						             , 'SYNONYM' syn
						             , TO_CHAR(NULL) syn_connection
						             , syn.referenced_owner
						             , syn.referenced_name
						             , syn.referenced_type
						             , syn.referenced_link_name
						          FROM all_dependencies syn
						       ) syn
						 WHERE drv.ignore_dependency = 'N'
						   AND drv.referenced_name = syn.name(+)
						   AND drv.referenced_owner = syn.owner(+)
						   AND drv.referenced_type = syn.syn(+)
						   AND DECODE(drv.referenced_link_name, syn.syn_connection(+), 1, 0) = 1
						""".formatted(viewName);

				try (DsProxyStatement getDependencyStatement = createStatement();
						DsProxyResultSet getDependencyResultSet = getDependencyStatement.executeQuery(depQuery)) {

					while (getDependencyResultSet.next()) {
						String referencedOwner = getDependencyResultSet.getString("referenced_owner");
						// Only the name is lowercased; the owner and type are returned exactly as the
						// catalog holds them.
						String referencedName = identifierToLower(getDependencyResultSet.getString("referenced_name"));
						String referencedType = getDependencyResultSet.getString("referenced_type");

						depList.add(new DsProxyDatabaseObject(referencedOwner, referencedName, referencedType));
					}
				}
			} catch (Exception ex) {
				canGetDependencies = false;
			} finally {
				// Temporaere View auf unsere Query wieder loeschen
				// The view is dropped even after a read failure; errors from the drop are
				// ignored so the result is still returned.
				try (DsProxyCallableStatement dropViewStatement = this.prepareCall("DROP VIEW \""+viewName+"\"")) {
					dropViewStatement.execute();
				} catch (Exception exx) {
				}
			}
		}

		if (!canGetDependencies) {
			return null;
		} else {
			return depList;
		}
	}
	

}
