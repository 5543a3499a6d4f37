/*
 * Builds zip archives from files and folders and reads them back. The zip overloads turn their
 * sources into name-keyed entries for zipEntry, which writes a temporary archive through the
 * recursive zipFile and then moves it into place. Optional ZipProgress callbacks can rename or
 * skip each path. unZip extracts into a folder and rejects entry names that resolve outside it,
 * getZipEntry looks up one entry, the two preview methods sum entry counts and sizes, and
 * checkZipFile reads every entry to its end to see whether the archive can be decoded.
 */
package com.zenmevik.library.general.io;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.zenmevik.library.log.ZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    private static final String TAG = "ZipUtils";

    public static final String TMP_SUFFIX = ".tmp";
    /**
     * buffer大小
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * onCompressStart returns the entry name to use; a null or empty result skips that file, or
     * for a folder skips the folder and everything beneath it. onCompressEnd receives the name
     * actually used, which for a folder carries the trailing slash.
     */
    public interface ZipProgress {
        String onCompressStart(String name, File file);

        void onCompressEnd(String name, File file);
    }

    public static boolean zip(File srcFile, File destZip, final ZipProgress listener) {
        return zip(Collections.singletonList(srcFile), destZip, listener);
    }

    public static boolean zip(File[] srcFiles, File destZip, final ZipProgress listener) {
        if (srcFiles == null) return false;
        // An empty array counts as success without creating destZip, while null counts as failure.
        if (srcFiles.length == 0) return true;
        return zip(Arrays.asList(srcFiles), destZip, listener);
    }

    public static boolean zip(List<File> srcFiles, File destZip, final ZipProgress listener) {
        // Entries are keyed by pathName, so a second source with the same final name, such as
        // /a/x.txt and /b/x.txt, is not added and only the first is archived.
        Set<ZipFileEntry> entries = new HashSet<>(srcFiles.size());
        for (File srcFile : srcFiles) {
            String basePath = srcFile.getAbsoluteFile().getParent();
            // Strips the parent path and its separator so the entry name starts at the source's
            // own name. For example, /a/b/c.txt becomes c.txt, and a bare c.txt is taken from the
            // working folder.
            String pathName = srcFile.getAbsolutePath().substring(basePath.length() + 1);
            entries.add(new ZipFileEntry(srcFile, pathName));
        }
        return zipEntry(entries, destZip, listener);
    }

    /**
     * Writes to destZip plus ".tmp" first and replaces destZip only after every entry is written
     * and the archive is closed.
     * A failure midway therefore leaves any existing destZip in place until the delete just before
     * the rename.
     */
    public static boolean zipEntry(Set<ZipFileEntry> entries, File destZip, final ZipProgress listener) {
        ZipOutputStream os = null;
        // The temporary file sits next to destZip, so for out.zip it is out.zip.tmp, and any file
        // already at that path is overwritten.
        File tmp = new File(destZip + TMP_SUFFIX);
        try {
            os = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            os.setLevel(Deflater.BEST_COMPRESSION);
            for (ZipFileEntry entry : entries) {
                zipFile(entry.file, entry.pathName, os, listener);
            }
            // Closing writes the central directory; a failure here returns false.
            os.close();
            // If this delete fails, renameTo may fail as well, and the method then returns false.
            if (destZip.exists()) {
                destZip.delete();
            }
            return tmp.renameTo(destZip);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path: after a successful rename the temporary file no longer exists,
            // and after a failure this removes the partial archive.
            tmp.delete();
            IOUtils.closeQuietly(os);
        }
        return false;
    }

    public static class ZipFileEntry {
        public final File file;
        final String pathName;

        public ZipFileEntry(File f, String p) {
            file = f;
            pathName = p;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ZipFileEntry)) return false;
            ZipFileEntry zfe = (ZipFileEntry) obj;
            // Equality and hashCode use only pathName, so two entries for different files with the
            // same name collide in a Set.
            return Objects.equals(zfe.pathName, pathName);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(pathName);
        }
    }

    private static void zipFile(File file, String pathName, ZipOutputStream zipOut, final ZipProgress listener) throws IOException {
        if (file.isDirectory()) {
            if (listener != null) {
                pathName = listener.onCompressStart(pathName, file);
                if (TextUtils.isEmpty(pathName)) return;
            }

            // Folder entries end with a slash, and each child is named below it, so folder docs
            // containing a.txt yields docs/ and docs/a.txt.
            pathName = pathName + "/";
            zipOut.putNextEntry(new ZipEntry(pathName));
            // A folder whose listing returns null still gets its own entry but no children.
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    zipFile(f, pathName + f.getName(), zipOut, listener);
                }
            }
            if (listener != null) listener.onCompressEnd(pathName, file);
        } else {
            if (listener != null) {
                pathName = listener.onCompressStart(pathName, file);
                if (TextUtils.isEmpty(pathName)) return;
            }
            InputStream bis = null;
            try {
                // The source is opened before putNextEntry, so a file that cannot be opened throws
                // before any entry is created for it, and the whole zipEntry call fails.
                bis = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);

                zipOut.putNextEntry(new ZipEntry(pathName));
                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                while ((len = bis.read(buf)) != -1) {
                    zipOut.write(buf, 0, len);
                }
            } finally {
                IOUtils.closeQuietly(bis);
            }
            if (listener != null) listener.onCompressEnd(pathName, file);
        }
    }

    /**
     * Returns false at the first bad entry or exception. Entries extracted before that point stay
     * on disk.
     */
    public static boolean unZip(String unZipfile, String destDir) {
        InputStream is = null;
        OutputStream os = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(unZipfile);
            byte[] buf = new byte[BUFFER_SIZE];
            // Both sides of the check are canonical paths, so symbolic links and dot segments are
            // resolved before comparing. For destDir /data/out, an entry ../x resolves to /data/x,
            // which neither equals /data/out nor starts with /data/out/, so the method returns
            // false.
            String destPath = new File(destDir + File.separator).getCanonicalPath();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(destDir + File.separator + entry.getName());
                // 防止条目路径跳出目标目录
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) return false;
                if (entry.isDirectory()) {
                    if (!file.isDirectory() && !file.mkdirs()) return false;
                } else {
                    File parent = file.getParentFile();
                    // Parent folders are created for file entries as well, because an archive may
                    // list a file without a separate entry for its folder.
                    if (!parent.isDirectory() && !parent.mkdirs()) return false;
                    is = zipFile.getInputStream(entry);
                    int readBytes;
                    os = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
                    while ((readBytes = is.read(buf)) != -1) {
                        os.write(buf, 0, readBytes);
                    }
                    os.flush();
                    os.close();
                    is.close();
                    // Setting both streams to null after closing them keeps the finally block from
                    // closing them a second time.
                    os = null;
                    is = null;
                }
            }
        } catch (Exception e) {
            ZLog.e(TAG, e);
            return false;
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(zipFile);
        }
        return true;
    }

    /**
     * The ZipFile opened here is closed before returning. Returns null when the archive cannot be
     * opened or has no such entry.
     */
    public static ZipEntry getZipEntry(File zipFile, String entryName) {
        try (ZipFile zFile = new ZipFile(zipFile)) {
            return zFile.getEntry(entryName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Directory entries are counted too. ZipEntry.getSize returns -1 when the size is unknown, and
     * such an entry lowers the total by one. An exception ends the scan and returns the sums
     * gathered up to that point.
     */
    public static Pair<Integer, Long> getZipPreview(@NonNull File zipFile) {
        int fileCount = 0;
        long unZipTotalSize = 0;
        ZipFile zf = null;
        try {
            zf = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                fileCount++;
                unZipTotalSize += entry.getSize();
            }
        } catch (Exception e) {
            ZLog.e(TAG, "getZipPreview", e);
        } finally {
            IOUtils.closeQuietly(zf);
        }
        return Pair.create(fileCount, unZipTotalSize);
    }

    /**
     * Counts and sums the same way as getZipPreview, but reads the entries through the library's
     * own zip package instead of java.util.zip.
     */
    public static Pair<Integer, Long> getZipPreview2(@NonNull File zipFile) {
        int fileCount = 0;
        long unZipTotalSize = 0;
        com.zenmevik.library.general.zip.ZipFile zf = null;
        try {
            zf = new com.zenmevik.library.general.zip.ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries = zf.getEntries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                fileCount++;
                unZipTotalSize += entry.getSize();
            }
        } catch (Exception e) {
            ZLog.e(TAG, "getZipPreview2", e);
        } finally {
            IOUtils.closeQuietly(zf);
        }
        return Pair.create(fileCount, unZipTotalSize);
    }

    /**
     * 不完全校验zip文件的合法性
     */
    public static boolean checkZipFile(String unZipfile) {
        InputStream is = null;
        com.zenmevik.library.general.zip.ZipFile zipFile = null;
        try {
            zipFile = new com.zenmevik.library.general.zip.ZipFile(unZipfile);
            // The buffer holds 4096 × 128 = 524288 bytes. The bytes are only counted for the log;
            // what is checked is that every non-directory entry can be opened and read to its end
            // without an exception.
            byte[] buf = new byte[BUFFER_SIZE * 128];
            Enumeration<com.zenmevik.library.general.zip.ZipEntry> entries = zipFile.getEntries();
            long size = 0;
            while (entries.hasMoreElements()) {
                com.zenmevik.library.general.zip.ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    is = zipFile.getInputStream(entry);
                    int readBytes;
                    while ((readBytes = is.read(buf)) != -1) {
                        size += readBytes;
                    }
                    is.close();
                    is = null;
                }
            }
            ZLog.d(TAG, "checkZipFile:" + size);
        } catch (Exception e) {
            ZLog.e(TAG, "checkZipFile", e);
            return false;
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(zipFile);
        }
        return true;
    }


}
