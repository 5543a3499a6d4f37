/*
 * Counts what lies under a directory in two ways. The static getDirPreview sums regular files and
 * their byte lengths. An instance instead walks the tree once in its constructor, keeping every
 * file and subdirectory in a list whose size getDirCount reports.
 */
package com.zenmevik.library.general.io;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;

/**
 * 用于统计文件的数量
 * 使用getDirPreview获取目录的统计信息，返回值中int代表文件数量(包括文件夹)，long代表目录总大小
 */

public class FileCounter {

    private static final String TAG = "FileCounter";

    /**
     * Recurses into each subdirectory and adds its totals, but only non-directories raise the
     * count. An exception stops the walk at that level and returns the sums gathered so far.
     */
    public static Pair<Integer, Long> getDirPreview(@NonNull File dir) {
        int fileCount = 0;
        long unZipTotalSize = 0;
        try {
            File[] files = FileUtils.listFiles(dir);
            for (File f : files) {
                if (f.isDirectory()) {
                    Pair<Integer, Long> pair = FileCounter.getDirPreview(f);
                    fileCount += pair.first;
                    unZipTotalSize += pair.second;
                } else {
                    fileCount++;
                    unZipTotalSize += f.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Pair.create(fileCount, unZipTotalSize);
    }


    private File dir;
    private ArrayList<File> fileList;

    public FileCounter(String dirName) {
        dir = new File(dirName);
        fileList = new ArrayList<>();
        searchFiles();
    }


    private void searchFiles() {
        File[] files = FileUtils.listFiles(dir);
        for (File file : files) {
            if (file.isDirectory()) {
                // searchFiles lists whatever dir holds, so dir is pointed at the child first; the
                // loop already holds its own array, so the remaining siblings are still visited.
                dir = file;
                searchFiles();
            }
            fileList.add(file);
        }
    }

    public int getDirCount() {
        return fileList.size();
    }

}
