package com.zenmevik.library.example;

import com.zenmevik.library.general.io.FileCounter;
import com.zenmevik.library.general.io.ZipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Zips the folder given as -Ddir, inspects the archive, unzips it into a new folder and counts
 * both folders. Run: mvn -B -q test -Dtest=LibraryExample -Ddir=SOME_FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        File dir = new File(System.getProperty("dir", "."));
        File work = Files.createTempDirectory("example").toFile();
        File zip = new File(work, dir.getCanonicalFile().getName() + ".zip");
        System.out.println("zip " + dir + ": " + ZipUtils.zip(dir.getCanonicalFile(), zip, null));
        System.out.println("archive preview (entries, bytes): " + ZipUtils.getZipPreview(zip));
        System.out.println("archive check: " + ZipUtils.checkZipFile(zip.getPath()));
        File out = new File(work, "unzipped");
        System.out.println("unzip to " + out + ": " + ZipUtils.unZip(zip.getPath(), out.getPath()));
        System.out.println("folder preview (files, bytes): " + FileCounter.getDirPreview(dir));
        System.out.println("unzipped preview (files, bytes): " + FileCounter.getDirPreview(out));
    }
}
