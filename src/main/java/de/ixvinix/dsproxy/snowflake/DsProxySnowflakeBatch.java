/*
 * Loads rows into a table either through the base batch or, in bulk mode, through a
 * gzip-compressed CSV file. In bulk mode, doOpen names the file after schema and table, opens it,
 * and prepares a PUT that uploads it to a stage and a COPY INTO that loads it. doAppendRow writes
 * one CSV line per row. doFlush, also reached from commit and rollback, closes the file, runs PUT
 * then COPY when rows are pending, and reopens the file unless closing. doClose deletes the local
 * file. Without bulk mode, every overridden method hands the work to the base class.
 */
package de.ixvinix.dsproxy.snowflake;

import de.ixvinix.dsproxy.DsProxyBatch;
import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyPreparedStatement;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.GZIPOutputStream;

public class DsProxySnowflakeBatch extends DsProxyBatch {
	private static final String QUOTE = "\"";
	private static final String DELIMITER = ",";
	private static final String LINE_BREAK = "\n";

	private static final String TEMP_DIR = "/tmp";
	private static final String STAGE_DIR = "@stage.stage";

	private BufferedWriter csvWriter = null;
	
	private DsProxyPreparedStatement stmntTransfer = null;

	private String tempDir;
	private String stageDir;

	private String fileName;
	private String filePath;
	
	private boolean printTimings = false;
	
	public DsProxySnowflakeBatch(DsProxyConnection dsProxyConnection, Connection physicalCon, String schemaName, String tableName, String[] columnNames, int batchSize, boolean useBulk) throws SQLException {
		super(dsProxyConnection, physicalCon, schemaName, tableName, columnNames, batchSize, useBulk);
		
		// The base class gets a batch size of zero whatever batchSize the constructor was given.
		setBatchSize(0);
		
		// equalsIgnoreCase on the literal also handles a missing entry, so null leaves timings
		// off.
		printTimings = "true".equalsIgnoreCase(dsProxyConnection.getClientInfo("printtimings"));
		
		tempDir = dsProxyConnection.getClientInfo("bulktempdir");
		if (tempDir == null) {
			tempDir = TEMP_DIR;
		}
		
		// Both client-info entries fall back to the constants when absent, e.g. the file then goes
		// to /tmp and the stage is @stage.stage.
		stageDir = dsProxyConnection.getClientInfo("bulkstagedir");
		if (stageDir == null) {
			stageDir = STAGE_DIR;
		}
	}

	private void openCsvFile() throws SQLException {
		try {
			// Characters are UTF-8 encoded, gzip-compressed and written to filePath; an existing
			// file at that path is truncated. Only closing the writer writes the gzip trailer.
			csvWriter = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(filePath)), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new SQLException("I/O error during creation of csv file \"" + fileName + "\"", "58030", e);
		} 
	}
	
	/**
	 * Each character that is not a letter, digit, underscore, dot or hyphen becomes an underscore,
	 * e.g. "my schema/x" gives "my_schema_x".
	 */
	private static String toFileNamePart(String name) {
		return name.replaceAll("[^\\p{L}\\p{N}_.-]", "_");
	}
	
	private static final DateTimeFormatter timingFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private void outputTiming(String what) {
		if (printTimings) {
			System.out.println(LocalDateTime.now().format(timingFmt) + " " + what);
		}
	}
	
	@Override
	protected void doOpen() throws SQLException {
		if (!isUseBulk()) {
			super.doOpen();
			return;
		}
		
		String[] columnNames = getColumnNames();
		StringBuilder colList = new StringBuilder();
		// The quoted column list keeps the order of getColumnNames, which must match the order of
		// values passed to doAppendRow.
		for (int index = 0; index < columnNames.length; index++) {
			String colName = getDsProxyConnection().identifierToQuoted(columnNames[index]);
			colList.append((index == 0 ? "" : ", ") + colName);
		}
		
		// Schema "dwh" and table "Sales Data" give "dwh.Sales_Data.csv.gz", so with the default
		// directory the path is /tmp/dwh.Sales_Data.csv.gz.
		fileName = toFileNamePart(getSchemaName()) + "." + toFileNamePart(getTableName()) + ".csv.gz";
		filePath = tempDir + "/" + fileName;
		
		openCsvFile();

		// overwrite=true replaces the staged file uploaded by an earlier flush under the same
		// name.
		String sqlTransfer = "PUT file://" + filePath + " " + stageDir + " overwrite=true";
		stmntTransfer = getDsProxyConnection().prepareStatement(sqlTransfer);
		
		// FIELD_OPTIONALLY_ENCLOSED_BY matches the double quotes doAppendRow puts around every
		// non-null value.
		String sqlCopyInto = "COPY INTO " +
				getDsProxyConnection().identifierToQuoted(getSchemaName()) + "." + getDsProxyConnection().identifierToQuoted(getTableName()) +
				"(" + colList.toString() + ")" +
				" FROM " + stageDir + "/" + fileName + 
				" FILE_FORMAT = (TYPE = CSV FIELD_OPTIONALLY_ENCLOSED_BY = '\"' COMPRESSION = GZIP)";
		
		setDsProxyPreparedStatement(getDsProxyConnection().prepareStatement(sqlCopyInto));
		
		outputTiming("After Open Bulk Transfer");
	}

	@Override
	protected void doClose() throws SQLException {
		if (!isUseBulk()) {
			super.doClose();
			return;
		}
		
		try {
			// Files.delete throws when the file does not exist, which surfaces here as an
			// SQLException.
			Files.delete(Path.of(filePath));
		} catch (IOException e) {
			throw new SQLException("I/O error during deleting to csv file \"" + filePath + "\"", "58030", e);
		} 
	}

	@Override
	protected int doAppendRow(Object[] content) throws SQLException {
		if (!isUseBulk()) {
			return super.doAppendRow(content);
		}
		
		try {
			// Values are quoted with inner quotes doubled, and a null becomes an empty unquoted
			// field, e.g. {1, null, a"b} is written as "1",,"a""b".
			for (int index = 0; index < content.length; index++) {
				if (index != 0) csvWriter.append(DELIMITER);
				if (content[index] != null) {
					String col = content[index].toString();
					csvWriter.append(QUOTE + col.replace("\"", "\"\"") + QUOTE);
				}
			}
			csvWriter.append(LINE_BREAK);
		} catch (IOException e) {
			throw new SQLException("I/O error during writing to csv file \"" + fileName + "\"", "58030", e);
		} 
		// Every call counts exactly one row.
		return 1;
	}
	
	@Override
	protected void doFlush(boolean isClose) throws SQLException {
		if (!isUseBulk()) {
			super.doFlush(isClose);
			return;
		}
		
		if (csvWriter != null) {
			try {
				// Closing finishes the gzip stream so the file is complete before PUT; clearing
				// the field keeps a later flush from closing it twice.
				csvWriter.close();
				csvWriter = null;
			} catch (IOException e) {
				throw new SQLException("I/O error during closing of csv file \"" + fileName + "\"", "58030", e);
			} 
		}
		if (stmntTransfer != null) {
			try {
				// PUT and COPY run only when isEmpty() reports false, upload first so COPY reads
				// the new file.
				if (!isEmpty()) {
					outputTiming("Before Transfer of file");
					stmntTransfer.execute();
					
					outputTiming("Before Copy into table");
					getDsProxyPreparedStatement().execute();
					outputTiming("After Copy into table");
				}
			} finally {
				if (isClose) {
					stmntTransfer.close();
					stmntTransfer = null;
				} else {
					openCsvFile();
				}
			}
		}
	}
	
	@Override
	public void commit() throws SQLException {
		if (!isUseBulk()) {
			super.commit();
			return;
		}
		
		// A commit in bulk mode uploads and loads the pending file, then starts a new one.
		doFlush(false);
	}
	
	@Override
	public void rollback() throws SQLException {
		if (!isUseBulk()) {
			super.rollback();
			return;
		}
		
		// setEmpty() comes first, so when it makes isEmpty() true the flush skips PUT and COPY and
		// reopening the file throws away the rows written so far.
		setEmpty();
		doFlush(false);
	}
}
