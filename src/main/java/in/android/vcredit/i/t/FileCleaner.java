/*
 * Creates the database, reports and images directories on demand and removes files with a given
 * extension from one folder, taking every location from StoragePaths. The directory getters call
 * mkdirs only when the folder is missing and return the folder even if creation failed, so callers
 * still have to cope with a directory that does not exist.
 */
package in.android.vcredit.i.t;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileCleaner {

  public static void ensureDatabaseDirectory() {
    File databaseDirectory = new File(StoragePaths.getDatabasePath());
    if(!databaseDirectory.exists()){
      //noinspection ResultOfMethodCallIgnored
      databaseDirectory.mkdirs();
    }
  }

  public static File getReportsDirectory() {
    File reportDirectory = new File(StoragePaths.getReportsPath());
    if(!reportDirectory.exists()){
      //noinspection ResultOfMethodCallIgnored
      reportDirectory.mkdirs();
    }
    return reportDirectory;
  }

  public static File getImagesDirectory() {
    File imagesDirectory = new File(StoragePaths.getImagesPath());
    if(!imagesDirectory.exists()){
      //noinspection ResultOfMethodCallIgnored
      imagesDirectory.mkdirs();
    }
    return imagesDirectory;
  }

  /**
   * Deletes the entries directly inside path whose names end in ".vyc" (case-sensitive, not
   * recursive). A missing path, or a null listFiles result such as for a non-directory or an I/O
   * error, makes this a no-op. Failed deletes are ignored.
   */
  public static void deleteVycFiles(String path) {
    final File dir = new File(path);
    if (dir.exists()) {
      File[] files = dir.listFiles();
      List<String> fileList = new ArrayList<>();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          if (files[i].getName().endsWith(".vyc")) {
            fileList.add(files[i].getAbsolutePath());
          }
        }
        for (String aFileList : fileList) {
          final File file = new File(aFileList);

          //noinspection ResultOfMethodCallIgnored
          file.delete();
        }
      }
    }
  }

  /**
   * Uses the same two-pass scan as deleteVycFiles, but for names ending in ".pdf". Matches are
   * collected first and deleted afterwards, so the listing is never changed while it is being
   * walked.
   */
  public static void deletePdfFiles(String path) {
    final File dir = new File(path);
    if (dir.exists()) {
      File[] files = dir.listFiles();
      List<String> fileList = new ArrayList<>();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          if (files[i].getName().endsWith(".pdf")) {
            fileList.add(files[i].getAbsolutePath());
          }
        }
        for (String aFileList : fileList) {
          final File file = new File(aFileList);
          //noinspection ResultOfMethodCallIgnored
          file.delete();
        }
      }
    }
  }
}
