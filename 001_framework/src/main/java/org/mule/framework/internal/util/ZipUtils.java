/*
 * Unpacks every entry of a zip archive under a target directory, rejecting any entry whose
 * normalized path escapes that directory.
 */
package org.mule.framework.internal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipUtils {

  private ZipUtils() {}

  /**
   * Extracts every entry of {@code zipFile} into {@code targetDir}, creating it if needed.
   */
  public static void unzip(File zipFile, File targetDir) throws IOException {
    Path target = targetDir.toPath().toAbsolutePath().normalize();
    Files.createDirectories(target);
    try (ZipFile zip = new ZipFile(zipFile)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        Path entryPath = target.resolve(entry.getName()).normalize();
        // Both paths are absolute and normalized, so a name such as '../a.txt' resolves beside the
        // target and fails this check. That stops extraction with an IOException, and entries
        // already written stay on disk.
        if (!entryPath.startsWith(target)) {
          throw new IOException("Entry '" + entry.getName() + "' is outside of the target directory");
        }
        if (entry.isDirectory()) {
          Files.createDirectories(entryPath);
        } else {
          // Archives need not list a file's folders as entries of their own, so those folders are
          // created here.
          Files.createDirectories(entryPath.getParent());
          try (InputStream entryStream = zip.getInputStream(entry)) {
            // Replaces any file at the same path, whether left by an earlier run or written by an
            // earlier entry.
            Files.copy(entryStream, entryPath, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
  }
}
