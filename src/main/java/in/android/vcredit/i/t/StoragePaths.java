/*
 * Works out the app's storage folders and caches them in static fields; each is computed on first
 * request and reused for the life of the process. The data directory is the root. The database
 * folder and a hidden .cashItData folder hang off it, and Images and Reports sit inside
 * .cashItData. Only getDataPath(true) creates a folder; the other getters return paths that may
 * not exist yet.
 */
package in.android.vcredit.i.t;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import in.android.vcredit.VCreditApp;
import in.android.vcredit.util.CrashReporter;

import java.io.File;

public class StoragePaths {
    private static String imagesPath;
    private static String dataPath;
    private static String cashItDataPath;
    private static String databasePath;
    private static String reportsPath;

    /**
     * Prefers the app-specific external files directory: on Android N and later its "data"
     * subfolder, and before N a "data" folder appended to its root. If that throws, for example
     * because getExternalFilesDir returned null, it repeats the same choice only when storage is
     * mounted. Otherwise, or when that directory is null, it falls back to the internal files
     * directory plus "/data".
     */
    public static String getDataPath(boolean createIsRequired) {
        if (TextUtils.isEmpty(dataPath)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dataPath = VCreditApp.getAppContext().getExternalFilesDir("data").getAbsolutePath();
                } else {
                    dataPath = VCreditApp.getAppContext().getExternalFilesDir(null).getAbsolutePath() + "/data";
                }
            } catch (Exception e) {
                try {
                    File appDir;
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            appDir = VCreditApp.getAppContext().getExternalFilesDir("data");
                            if (appDir == null) {
                                dataPath = VCreditApp.getAppContext().getFilesDir().getAbsolutePath() + "/data";
                            } else {
                                dataPath = appDir.getAbsolutePath();
                            }
                        } else {
                            appDir = VCreditApp.getAppContext().getExternalFilesDir(null);
                            if (appDir == null) {
                                dataPath = VCreditApp.getAppContext().getFilesDir().getAbsolutePath() + "/data";
                            } else {
                                dataPath = appDir.getAbsolutePath() + "/data";
                            }
                        }
                    } else {
                        dataPath = VCreditApp.getAppContext().getFilesDir().getAbsolutePath() + "/data";
                    }
                } catch (Exception ex) {
                    // If the fallback also fails, the first exception is recorded and rethrown and
                    // dataPath stays unset, so the next call tries again.
                    CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
                    throw e;
                }
            }
        }
        // Creation runs on every call with createIsRequired, even when the path is cached, so a
        // folder deleted later is recreated.
        if (createIsRequired && !TextUtils.isEmpty(dataPath)) {
            File finalDataDir = new File(dataPath);
            if(!finalDataDir.exists()){
                //noinspection ResultOfMethodCallIgnored
                finalDataDir.mkdirs();
            }
        }
        return dataPath;
    }

    public static String getDatabasePath() {
        if(TextUtils.isEmpty(databasePath)) {
            // For example, a data path of "/x/data" gives "/x/data/database/".
            databasePath = getDataPath() + "/database/";
        }
        return databasePath;
    }

    public static String getDataPath() {
        return getDataPath(false);
    }

    public static String getImagesPath() {
        if(TextUtils.isEmpty(imagesPath)) {
            // Built on the cashIt path, so a data path of "/x/data" gives
            // "/x/data/.cashItData/Images/".
            imagesPath = getCashItDataPath() + "Images/";
        }
        return imagesPath;
    }

    public static String getReportsPath() {
        if(TextUtils.isEmpty(reportsPath)) {
            reportsPath = getCashItDataPath() + "Reports/";
        }
        return reportsPath;
    }

    public static String getCashItDataPath() {
        if(TextUtils.isEmpty(cashItDataPath)) {
            cashItDataPath = getDataPath() + "/.cashItData/";
        }
        return cashItDataPath;
    }
}
