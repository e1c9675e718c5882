/*
 * Keeps the clob text in one StringBuilder and maps 1-based Clob positions onto it through
 * toIndex, which every positional method calls first. A bad position therefore raises SQLException
 * instead of an index error. Writes overwrite text in place and extend it past the end. The writer
 * from setCharacterStream, and the stream from setAsciiStream built on it, call setString on each
 * write and move their own position forward.
 */
package de.ixvinix.dsproxy.generic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * In-memory clob that grows as text is written into it, for the drivers whose clob text is kept
 * as character data. Positions start at 1, as in java.sql.Clob.
 */
public class DsProxyGenericClob implements Clob {

    private final StringBuilder text = new StringBuilder();

    /** Index into text of a position, which may be at most one past the end. */
    private int toIndex(long pos) throws SQLException {
        // Allowing length + 1 lets callers append: in a 5-character clob, position 6 maps to index
        // 5, the end, and position 7 fails.
        if (pos < 1 || pos > text.length() + 1) {
            throw new SQLException("Invalid position " + pos + " in a clob of length " + text.length());
        }
        return (int) pos - 1;
    }

    @Override
    public long length() {
        return text.length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        int start = toIndex(pos);
        // A length running past the end is cut there: for "abcdef", pos 5 and length 10 give "ef".
        return text.substring(start, Math.min(start + length, text.length()));
    }

    @Override
    public Reader getCharacterStream() {
        return new StringReader(text.toString());
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    @Override
    public InputStream getAsciiStream() {
        return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        int index = text.indexOf(searchstr, toIndex(start));
        // indexOf gives a 0-based index, so 1 is added to turn it back into a clob position. -1
        // means not found.
        return index < 0 ? -1 : index + 1;
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        // Reads the whole search clob as one string from its position 1.
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str.length());
    }

    /** Overwrites the text from pos on and appends what goes past its end. */
    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        int start = toIndex(pos);
        // Example: on "hello", setString(4, "XYZ") gives start 3 and replaces "lo" (indexes 3 to
        // 5) with "XYZ", so the text becomes "helXYZ".
        text.replace(start, Math.min(start + len, text.length()), str.substring(offset, offset + len));
        return len;
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        Writer writer = setCharacterStream(pos);
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Writer.write(int) keeps the low 16 bits, so each byte becomes one character.
                writer.write(b);
            }
        };
    }

    /** A writer that writes into the clob as it goes, from pos on. */
    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        // Checks the start position now, so a bad pos fails when the writer is created rather than
        // at its first write.
        toIndex(pos);
        return new Writer() {
            private long next = pos;

            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                try {
                    // Moving next forward by the count setString returns makes consecutive writes
                    // follow one another. The SQLException is wrapped because Writer.write may
                    // only throw IOException.
                    next += setString(next, new String(cbuf, off, len));
                }
                catch (SQLException e) {
                    throw new IOException(e);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public void truncate(long len) throws SQLException {
        // len is checked as position len + 1, so it may range from 0 to the current length. For
        // example, 3 on "hello" leaves "hel", and 6 fails.
        text.setLength(toIndex(len + 1));
    }

    @Override
    public void free() {
        // Clears the text and gives up its capacity.
        text.setLength(0);
        text.trimToSize();
    }
}
