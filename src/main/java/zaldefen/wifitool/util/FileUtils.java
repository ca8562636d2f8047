/*
 * Classifies files as pictures by name alone, so missing files and folders named like pictures
 * also match.
 */
package zaldefen.wifitool.util;

import java.io.File;
import java.util.Locale;

public class FileUtils {
    private static final String[] PICTURE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".bmp", ".gif"};

    /** True for picture files, by their extension in any case. */
    public static boolean isPicture(File f) {
        // Locale.ROOT keeps lowercasing free of locale-specific rules.
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String extension : PICTURE_EXTENSIONS) {
            if (name.endsWith(extension))
                return true;
        }
        return false;
    }
}
