package app.util2;

import android.graphics.Path;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyPath;

/**
 * Robolectric's legacy Path (java.awt Area, the only graphics on aarch64 Linux) spends seconds on
 * each op, and every Material card shape unites its outline with an empty path on each layout. An
 * op with a path that covers nothing leaves the result as it is; only those are skipped here.
 */
@Implements(Path.class)
public class ShadowFastPath extends ShadowLegacyPath {
    @RealObject private Path self;

    @Implementation
    @Override
    protected boolean op(Path path1, Path path2, Path.Op op) {
        RectF bounds = new RectF();
        // True asks for exact bounds, so a path holding any shape is never taken for empty.
        path2.computeBounds(bounds, true);
        // The op is skipped only when the result goes into this path and path2 covers nothing.
        // Union or difference with an empty path leaves path1 as it is. Intersect and reverse
        // difference still run, because their result is empty.
        if (path1 == self && bounds.isEmpty() && (op == Path.Op.UNION || op == Path.Op.DIFFERENCE))
            return true;
        return super.op(path1, path2, op);
    }
}
