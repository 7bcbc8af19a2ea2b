/*
 * Keeps at most one file open while reading: openNextStream closes currentStream and opens the
 * next File, and both read methods call it whenever the current file yields no data. currentStream
 * becomes null when the enumeration runs out or after close, and from then on every read returns
 * -1.
 */
package app.assetpack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

// Reads the given files one after another as a single stream
public final class ConcatenatedFileInputStream extends InputStream {
    private InputStream currentStream;
    /**
     * Each element is cast to File only when it is reached, so an element of another type throws
     * ClassCastException at that point.
     */
    private final Enumeration sources;

    public ConcatenatedFileInputStream(Enumeration sources) throws IOException {
        this.sources = sources;
        // Opening eagerly means a missing first file throws from the constructor.
        openNextStream();
    }

    final void openNextStream() throws IOException {
        InputStream inputStream = currentStream;
        if (inputStream != null) {
            inputStream.close();
        }
        currentStream = sources.hasMoreElements() ? new FileInputStream((File) sources.nextElement()) : null;
    }

    @Override
    public final void close() throws IOException {
        super.close();
        InputStream inputStream = currentStream;
        if (inputStream != null) {
            inputStream.close();
            currentStream = null;
        }
    }

    @Override
    public final int read() throws IOException {
        while (currentStream != null) {
            int read = currentStream.read();
            if (read != -1) {
                return read;
            }
            openNextStream();
        }
        return -1;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (currentStream == null) {
            return -1;
        }
        buffer.getClass();
        if (offset >= 0 && length >= 0 && length <= buffer.length - offset) {
            if (length == 0) {
                return 0;
            }
            // Each call returns bytes from one file only: with files of 3 and 5 bytes, a read with
            // length 8 gives 3, then 5, then -1.
            do {
                int read = currentStream.read(buffer, offset, length);
                if (read > 0) {
                    return read;
                }
                openNextStream();
            } while (currentStream != null);
            return -1;
        }
        throw new IndexOutOfBoundsException();
    }
}
