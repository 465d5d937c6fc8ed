// Stand-in for the host platform's file-path helper; the stand-in's file paths need no rewriting.
package kd.bos.web.actions.utils;

public class FilePathUtil {
    private FilePathUtil() {
    }

    public static String dealPath(String path, String category) {
        return path;
    }
}
