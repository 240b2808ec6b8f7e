package de.zalletro.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zipped stream in two separate passes, one for directories and one for files. Each
 * method reads its stream to the end and closes it, so every call needs its own fresh stream.
 */
public class FilesUtil {

  private static final String TAG = FilesUtil.class.getSimpleName();

  /** The file for an entry, which must stay inside outputPath. */
  private static File entryFile(String outputPath, ZipEntry ze) throws IOException {
    File f = new File(outputPath + File.separator + ze.getName());
    if (!f.getCanonicalPath().startsWith(new File(outputPath).getCanonicalPath() + File.separator)) {
      throw new SecurityException("Entry outside the output path: " + ze.getName());
    }
    return f;
  }

  /**
   * Unzip all directories from a zipped file
   * 
   * @param zipIS
   *          the InputStream with the ziped file as Input
   * @param outputPath
   *          the Path to store the unziped files
   */
  public static void unzipDirectories(InputStream zipIS, String outputPath) {

    try {
      ZipInputStream zin = new ZipInputStream(zipIS);
      try {

        ZipEntry ze = null;

        while ((ze = zin.getNextEntry()) != null) {

          // Unzip Directories
          if (ze.isDirectory()) {

            File f = entryFile(outputPath, ze);
            if (!f.isDirectory()) {
              f.mkdirs();
            }

          }
        }
      } finally {
        // Closing the ZipInputStream also closes zipIS.
        zin.close();
      }
    } catch (Exception e) {
      // Errors are only logged. The caller gets no result, and any directories already created
      // stay in place.
      Log.e(TAG, "unzip", e);
    }
  }

  /**
   * Unzip all Files from a zipped file
   * 
   * @param zipIS
   *          the InputStream with the ziped file as Input
   * @param outputPath
   *          the Path to store the unziped files
   */
  public static void unzipFiles(InputStream zipIS, String outputPath) {

    try {
      ZipInputStream zin = new ZipInputStream(zipIS);
      try {

        ZipEntry ze = null;

        while ((ze = zin.getNextEntry()) != null) {

          // Unzip Files
          if (!ze.isDirectory()) {

            byte[] buffer = new byte[1024];
            int count;

            // The entry name is used as a path relative to outputPath and must stay inside it. Its
            // parent directories must already exist, which running unzipDirectories first provides.
            File f = entryFile(outputPath, ze);
            FileOutputStream fout = new FileOutputStream(f);

            try {
              // reading and writing
              while ((count = zin.read(buffer)) != -1) {
                fout.write(buffer, 0, count);
              }
            } finally {
              fout.close();
            }

          }
        }

      } finally {
        zin.close();
      }
    } catch (Exception e) {
      Log.e(TAG, "unzip", e);
    }
  }

}
