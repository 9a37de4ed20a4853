/*
 * Wraps an output stream and keeps a running total of the bytes handed to it, forwarding each
 * write unchanged. Each overload adds to the same counter, which getBytesAttempted reports.
 */
package org.belremex.notepad_shared.api;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ByteCountOutputStream extends FilterOutputStream {
    private long count;

    public ByteCountOutputStream(final OutputStream out) {
        super(out);
    }

    @Override
    public void write(final int b) throws IOException {
        // The count rises before the wrapped write, so bytes are counted even when that write
        // throws, hence "attempted".
        count++;
        out.write(b);
    }

    @Override
    public void write(final byte[] buf) throws IOException {
        count += buf.length;
        out.write(buf);
    }

    @Override
    public void write(final byte[] buf, final int off, final int len) throws IOException {
        count += len;
        out.write(buf, off, len);
    }

    public long getBytesAttempted() {
        return count;
    }
}
