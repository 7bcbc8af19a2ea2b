/*
 * Gives the extension of a file, taken from its name only: the text after the last dot, or an
 * empty string when there is none. For example, "backup.tar.gz" gives "gz" and "README" gives "".
 */
package files;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

abstract class FileUtils extends FileUtilsBase {

    public static String getFileExtension(File $this$fileExtension) {
        Intrinsics.checkNotNullParameter($this$fileExtension, "<this>");
        String name = $this$fileExtension.getName();
        Intrinsics.checkNotNullExpressionValue(name, "name");
        return StringsKt.substringAfterLast(name, '.', "");
    }
}
