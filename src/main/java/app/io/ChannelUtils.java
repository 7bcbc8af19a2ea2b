/*
 * Copies every byte from a readable channel into a file channel, forces the written content to
 * storage, and then closes both channels, including when the copy throws.
 */
package app.io;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import kotlin.jvm.internal.Intrinsics;

public abstract class ChannelUtils {
    public static final void copy(ReadableByteChannel input, FileChannel output) throws IOException {
        Intrinsics.checkNotNullParameter(input, "input");
        Intrinsics.checkNotNullParameter(output, "output");
        try {
            // On API level 23 and below the copy runs through stream wrappers in 4096-byte chunks
            // until read reports end of input; later levels hand the whole copy to transferFrom,
            // writing from file position 0.
            if (Build.VERSION.SDK_INT <= 23) {
                InputStream in = Channels.newInputStream(input);
                OutputStream out = Channels.newOutputStream(output);
                byte[] buf = new byte[4096];
                while (true) {
                    int len = in.read(buf);
                    if (len <= 0) {
                        break;
                    }
                    out.write(buf, 0, len);
                }
            } else {
                output.transferFrom(input, 0, Long.MAX_VALUE);
            }
            // Passing false flushes the file content without also requiring metadata to be
            // written.
            output.force(false);
        } finally {
            input.close();
            output.close();
        }
    }
}
