/*
 * Writes a zip archive from a list of paths and extracts a zip archive into a folder. zipFiles
 * passes each path to addEntry, which recurses into folders and streams file contents through
 * copy. unzip checks each entry's canonical path against the target folder before writing it.
 * Errors while packing are recorded as text in a log that grows across calls and is read with
 * getLog, while unzip throws them instead.
 */
package sollerix.lib.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java.util.Enumeration;

/**
 * Packs files and folders into a zip archive and unpacks one. Each given file is stored under its
 * own name; a folder is stored with its name and everything under it.
 */
public class ZipHelper {

    /**
     * Never cleared, so one instance's log holds the messages from all its earlier calls.
     */
    private final StringBuilder log = new StringBuilder();

    public boolean zipFiles(String[] paths, String zipPath) {
        return zipFiles(Arrays.asList(paths), zipPath);
    }

    /**
     * Null entries are skipped. Returns false, with the reason in getLog, when a file is missing
     * or cannot be read or written.
     */
    public boolean zipFiles(List<String> paths, String zipPath) {
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)))) {
            for (String path : paths) {
                if (path == null) continue;
                File file = new File(path);
                // Stops at the first missing path; the entries already written stay in the
                // archive, which try-with-resources still closes.
                if (!file.exists()) {
                    log.append("missing: ").append(path).append('\n');
                    return false;
                }
                // Only the last part of the path names the entry; a second file with the same name
                // makes putNextEntry throw a duplicate-entry ZipException, which the catch below
                // records in the log.
                addEntry(out, file, file.getName());
            }
            return true;
        } catch (IOException e) {
            log.append(e.getMessage()).append('\n');
            return false;
        }
    }

    private void addEntry(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // The trailing slash marks a folder entry, so an empty folder still appears in the
            // archive.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            // listFiles gives null when the folder cannot be listed, which leaves only the folder
            // entry.
            if (children == null) return;
            for (File child : children) {
                addEntry(out, child, name + "/" + child.getName());
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            copy(in, out);
        }
        out.closeEntry();
    }

    /**
     * Unpacks every entry under targetDir, creating folders as needed and overwriting files.
     */
    public void unzip(String zipPath, String targetDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            String base = new File(targetDir).getCanonicalPath();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(targetDir, entry.getName());
                String resolved = target.getCanonicalPath();
                // A name such as "../x" resolves above base and ends the extraction with an
                // exception; the separator keeps a sibling folder such as base plus "2" from
                // passing as a prefix.
                if (!resolved.equals(base) && !resolved.startsWith(base + File.separator)) {
                    throw new IOException("Entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // An archive need not hold separate folder entries, so the parent folders are
                // created before each file is written.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                    copy(in, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    public String getLog() {
        return log.toString();
    }
}
