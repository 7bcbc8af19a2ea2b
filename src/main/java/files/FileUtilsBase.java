package files;

/**
 * Base of FileUtils, which holds the file helpers as static members.
 */
abstract class FileUtilsBase {
}
