/*
 * Accepts names that start with prefix plus a hyphen and end in .apk, ignoring dir: prefix "base"
 * takes "base-1.apk" but not "base.apk" or "base-1.zip".
 */
package app.assetpack;

import java.io.File;
import java.io.FilenameFilter;

public final class AssetPackFileFilter implements FilenameFilter {
    public final String prefix;

    public AssetPackFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith(String.valueOf(prefix).concat("-")) && name.endsWith(".apk");
    }
}
