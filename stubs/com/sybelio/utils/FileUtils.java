package com.sybelio.utils;

import java.io.File;

/** Stand-in for the maker's file helper (not served by any registry): size of a file or folder. */
public class FileUtils {

    /** Length in bytes (a folder: the sum of its contents); a missing file throws IllegalArgumentException. */
    public static long sizeOf(File file) {
        if (!file.exists()) {
            throw new IllegalArgumentException(file + " does not exist");
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
