/*
 * Tests ZipUtils and FileCounter on a small tree that setUp writes into a temporary folder: 3
 * files totalling 10 bytes, two of them in subfolders. The tests zip a folder, a file array and a
 * list, with or without a listener that renames or skips entries. They then check the entry and
 * byte previews, single-entry lookup, the integrity check and unzipping. They also check that
 * unZip refuses an entry that points outside its target and that checkZipFile rejects a truncated
 * archive.
 */
package com.zenmevik.library.general.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private File mSrc;

    private static File write(File file, String text) throws Exception {
        // Creates missing parent folders such as sub and skip before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        // src/a.txt (5 bytes), src/sub/b.txt (3 bytes) and src/skip/c.txt (2 bytes)
        mSrc = mTmp.newFolder("src");
        write(new File(mSrc, "a.txt"), "hello");
        write(new File(mSrc, "sub/b.txt"), "abc");
        write(new File(mSrc, "skip/c.txt"), "xy");
    }

    @Test
    public void countsAFolder() {
        Pair<Integer, Long> preview = FileCounter.getDirPreview(mSrc);
        assertEquals(Integer.valueOf(3), preview.first);
        // Preview counts only files: 3 files, 5 + 3 + 2 = 10 bytes.
        assertEquals(Long.valueOf(10), preview.second);
        // Files and folders: a.txt, sub, sub/b.txt, skip, skip/c.txt.
        assertEquals(5, new FileCounter(mSrc.getPath()).getDirCount());
    }

    @Test
    public void zipsInspectsAndUnzipsATree() throws Exception {
        // The target already holds other content, so zip must replace it.
        File zip = write(new File(mTmp.getRoot(), "out.zip"), "old archive");
        assertTrue(ZipUtils.zip(mSrc, zip, null));
        // After success, no file named with TMP_SUFFIX may be left beside the archive.
        assertFalse(new File(zip + ZipUtils.TMP_SUFFIX).exists());

        // src/, a.txt, sub/, sub/b.txt, skip/, skip/c.txt
        Pair<Integer, Long> preview = ZipUtils.getZipPreview(zip);
        // Six entries, three folders and three files, while the byte total is still 10 because it
        // comes from the files alone.
        assertEquals(Integer.valueOf(6), preview.first);
        assertEquals(Long.valueOf(10), preview.second);
        // The second preview method must agree exactly.
        assertEquals(preview, ZipUtils.getZipPreview2(zip));
        // Entry names start with the source folder's name, src/; "abc" is 3 bytes.
        assertEquals(3, ZipUtils.getZipEntry(zip, "src/sub/b.txt").getSize());
        // An unknown entry name gives null.
        assertNull(ZipUtils.getZipEntry(zip, "src/none"));
        assertTrue(ZipUtils.checkZipFile(zip.getPath()));

        File dest = new File(mTmp.getRoot(), "dest");
        assertTrue(ZipUtils.unZip(zip.getPath(), dest.getPath()));
        assertEquals("hello", read(new File(dest, "src/a.txt")));
        assertEquals("abc", read(new File(dest, "src/sub/b.txt")));
        // The unzipped src folder must have the same file count and byte total as the source.
        assertEquals(FileCounter.getDirPreview(mSrc), FileCounter.getDirPreview(new File(dest, "src")));
    }

    @Test
    public void letsTheListenerRenameOrSkipEntries() throws Exception {
        File zip = new File(mTmp.getRoot(), "out.zip");
        File single = write(new File(mTmp.getRoot(), "single.txt"), "1");
        ZipUtils.ZipProgress listener = new ZipUtils.ZipProgress() {
            @Override
            public String onCompressStart(String name, File file) {
                // An empty name skips the folder with all it holds; a.txt is renamed.
                return name.endsWith("skip") ? "" : name.replace("a.txt", "renamed.txt");
            }

            @Override
            public void onCompressEnd(String name, File file) {
            }
        };
        // Array form: the folder is stored under src/, and the single file sits at the archive
        // root as single.txt.
        assertTrue(ZipUtils.zip(new File[]{mSrc, single}, zip, listener));
        File dest = new File(mTmp.getRoot(), "dest");
        assertTrue(ZipUtils.unZip(zip.getPath(), dest.getPath()));
        assertEquals("hello", read(new File(dest, "src/renamed.txt")));
        assertEquals("1", read(new File(dest, "single.txt")));
        assertFalse(new File(dest, "src/a.txt").exists());
        // The skipped folder leaves no trace, not even an empty folder.
        assertFalse(new File(dest, "src/skip").exists());
        // The list form overwrites the previous archive, which then holds just one entry.
        assertTrue(ZipUtils.zip(Arrays.asList(single), zip, null));
        assertEquals(Integer.valueOf(1), ZipUtils.getZipPreview(zip).first);
    }

    @Test
    public void zipsAFileNamedWithoutAFolder() throws Exception {
        // A bare name has no parent; the entry still takes the file's own name.
        File named = new File("zip-utils-test.txt");
        // write calls getParentFile().mkdirs(), and a bare name has no parent, so the absolute
        // form is passed.
        write(named.getAbsoluteFile(), "rel");
        try {
            File zip = new File(mTmp.getRoot(), "named.zip");
            assertTrue(ZipUtils.zip(named, zip, null));
            // The entry is named by the file name alone.
            assertEquals(3, ZipUtils.getZipEntry(zip, named.getName()).getSize());
        } finally {
            // The file is made in the working directory, so it is removed even if an assertion
            // fails.
            named.delete();
        }
    }

    @Test
    public void refusesAnEntryThatLeavesTheTarget() throws Exception {
        File zip = new File(mTmp.getRoot(), "evil.zip");
        try (ZipOutputStream os = new ZipOutputStream(new FileOutputStream(zip))) {
            // This name resolves to the parent of any target folder.
            os.putNextEntry(new ZipEntry("../evil.txt"));
            os.write(1);
        }
        File dest = new File(mTmp.getRoot(), "dest");
        // unZip reports failure and writes nothing into the target's parent.
        assertFalse(ZipUtils.unZip(zip.getPath(), dest.getPath()));
        assertFalse(new File(mTmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void checkZipFileRejectsATruncatedArchive() throws Exception {
        File zip = new File(mTmp.getRoot(), "cut.zip");
        assertTrue(ZipUtils.zip(mSrc, zip, null));
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // Keeps only the first half of the bytes, which cuts off the end of the archive.
        Files.write(zip.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        assertFalse(ZipUtils.checkZipFile(zip.getPath()));
    }
}
