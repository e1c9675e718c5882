package de.ixvinix.dsproxy.oracle;

import de.ixvinix.dsproxy.DsProxyBatch;
import de.ixvinix.dsproxy.DsProxyConnection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Oracle flavour of the table loader; it loads through the generic INSERT batch.
 */
public class DsProxyOracleBatch extends DsProxyBatch {

	public DsProxyOracleBatch(DsProxyConnection dsProxyConnection, Connection physicalCon, String schemaName, String tableName, String[] columnNames, int batchSize, boolean useBulk) throws SQLException {
		// Adds nothing: the SQL, binding and flushing come from DsProxyBatch, and useBulk is only
		// stored there.
		super(dsProxyConnection, physicalCon, schemaName, tableName, columnNames, batchSize, useBulk);
	}
}
