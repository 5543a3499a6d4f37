package com.zenmevik.library.general.io;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtils {

    private static final File[] EMPTY = new File[0];

    /**
     * Lists the children of dir; an empty array, never null, when dir cannot be listed.
     */
    public static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        return files == null ? EMPTY : files;
    }
}
