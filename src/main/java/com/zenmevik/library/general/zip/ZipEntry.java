/*
 * Copies a standard zip entry's fields into this package's entry type.
 */
package com.zenmevik.library.general.zip;

/**
 * zip条目，由ZipFile.getEntries返回
 */
public class ZipEntry extends java.util.zip.ZipEntry {

    public ZipEntry(java.util.zip.ZipEntry entry) {
        super(entry);
    }
}
