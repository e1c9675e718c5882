/*
 * Wraps a driver Clob so the proxy connection can track it. The factory method records each
 * wrapper with the connection as a resource. free releases the driver Clob and then removes the
 * wrapper from that connection. Other operations forward to the driver Clob, and position unwraps
 * a DsProxyClob argument first.
 */
package de.ixvinix.dsproxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class DsProxyClob implements Clob {

	/**
	 * Connection the clob is registered with as a resource.
	 */
	private DsProxyConnection con = null;
	
	private Clob physicalClob = null;
	
	/**
	 * Returns null without registering anything when the driver gave no Clob. Otherwise con has to
	 * be non-null, since addResource is called on it.
	 */
	public static DsProxyClob createDsProxyClob(DsProxyConnection con, Clob physicalClob) {
		
		if(physicalClob == null) {
			return null;
		}
		
		DsProxyClob dsProxyClob = new DsProxyClob();
		dsProxyClob.setCon(con);
		dsProxyClob.setPhysicalClob(physicalClob);
		con.addResource(dsProxyClob);
		
		return dsProxyClob;
	}

	private void setCon(DsProxyConnection con) {
		this.con = con;		
	}

	private void setPhysicalClob(Clob physicalClob) {
		this.physicalClob = physicalClob;
		
	}
	
	/**
	 * Exposes the driver Clob so code such as position below can pass it to driver calls in place
	 * of the wrapper.
	 */
	public Clob getPhysicalClob() {
		return physicalClob;
	}
	
	@Override
	public long length() throws SQLException {
		return physicalClob.length();
	}

	@Override
	public String getSubString(long pos, int len) throws SQLException {
		return physicalClob.getSubString(pos, len);
	}

	@Override
	public int setString(long pos, String str) throws SQLException {
		return physicalClob.setString(pos, str);
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		return physicalClob.setString(pos, str, offset, len);
	}

	@Override
	public void truncate(long len) throws SQLException {
		physicalClob.truncate(len);		
	}

	/**
	 * Order matters here: if the driver's free throws, removeResource is skipped and the wrapper
	 * stays registered with the connection.
	 */
	@Override
	public void free() throws SQLException {
		physicalClob.free();
		con.removeResource(this);
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		return physicalClob.getCharacterStream();
	}

	@Override
	public Reader getCharacterStream(long pos, long len) throws SQLException {
		return physicalClob.getCharacterStream(pos, len);
	}

	@Override
	public InputStream getAsciiStream() throws SQLException {
		return physicalClob.getAsciiStream();
	}

	@Override
	public long position(String searchstr, long start) throws SQLException {
		return physicalClob.position(searchstr, start);
	}

	@Override
	public long position(Clob searchstr, long start) throws SQLException {
		// A DsProxyClob search value is replaced by its driver Clob, so the driver receives its
		// own object. Any other Clob is passed unchanged.
		return physicalClob.position(searchstr instanceof DsProxyClob dsProxyClob ? dsProxyClob.getPhysicalClob() : searchstr, start);
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException {
		return physicalClob.setAsciiStream(pos);		
	}

	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		return physicalClob.setCharacterStream(pos);
	}

}
