/*
 * Checks whether a filesystem path currently exists.
 */
package com.pelsavia.FnPS;

import java.io.File;

public class File_helper {
    public static boolean doesFileExist(String s) {
        File file = new File(s);
        return file.exists();
    }
}
