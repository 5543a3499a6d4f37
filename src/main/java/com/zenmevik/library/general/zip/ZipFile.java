/*
 * Reads a zip archive through a wrapped java.util.zip.ZipFile that is opened in the constructor
 * and released by close. Entries are re-wrapped as this package's ZipEntry, and streams are opened
 * directly from the wrapped file.
 */
package com.zenmevik.library.general.zip;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * 读取zip文件，条目以{@link ZipEntry}返回；读取交给java.util.zip.ZipFile
 */
public class ZipFile implements Closeable {

    private final java.util.zip.ZipFile mZipFile;

    public ZipFile(File file) throws IOException {
        mZipFile = new java.util.zip.ZipFile(file);
    }

    public ZipFile(String name) throws IOException {
        this(new File(name));
    }

    public Enumeration<ZipEntry> getEntries() {
        final Enumeration<? extends java.util.zip.ZipEntry> entries = mZipFile.entries();
        // Enumerates lazily: each nextElement copies the next underlying entry into a new wrapper,
        // so two enumerations give distinct objects with equal fields.
        return new Enumeration<ZipEntry>() {
            @Override
            public boolean hasMoreElements() {
                return entries.hasMoreElements();
            }

            @Override
            public ZipEntry nextElement() {
                return new ZipEntry(entries.nextElement());
            }
        };
    }

    public InputStream getInputStream(ZipEntry entry) throws IOException {
        // The wrapper extends the standard entry type, so it can be passed straight to the wrapped
        // file.
        return mZipFile.getInputStream(entry);
    }

    @Override
    public void close() throws IOException {
        mZipFile.close();
    }
}
