/*
 * Locates and clears the app's on-disk cache directory under the files directory, named by the
 * configured package name. The path is computed once into a static field and reused until reset
 * clears it. getImagesDir nests an images folder inside it.
 */
package com.taldelin.utils;

import android.content.Context;

import com.taldelin.HBOApplication;
import com.taldelin.support.AppConfig;

import java.io.File;

public class ImageCache {

    private static String cacheDir;

    public static void reset() {
        cacheDir = null;
    }

    public static String getCacheDir(Context context) {
        if (null == cacheDir) {
            // The joined pieces produce doubled slashes, and the result ends with "/Data/", so
            // callers append file names directly.
            cacheDir = context.getFilesDir().getAbsolutePath() +
                    "/" + String.format("/Android/data/%s/cache/", AppConfig.getInstance().getPackageName()) + "/Data/";
            File file = new File(cacheDir);
            if (!file.isDirectory()) {
                file.mkdirs();
            }
        }
        return cacheDir;
    }

    public static void clearCache(Context context) {
        if (null == cacheDir) {
            // Unlike getCacheDir, this does not create the directory. A missing directory lists as
            // null, so nothing is deleted.
            cacheDir = context.getFilesDir().getAbsolutePath() + "/" +
                    String.format("/Android/data/%s/cache/", AppConfig.getInstance().getPackageName()) + "/Data/";
        }
        clearDirectory(cacheDir, context);
    }

    /**
     * Deletes the top-level files and the entries one level down inside subdirectories. The
     * subdirectories themselves are kept.
     */
    private static void clearDirectory(String dirPath, Context context) {
        File f = new File(dirPath);
        String[] files = f.list();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if ((new File(f, files[i]).isDirectory())) {
                    String[] subfiles = new File(f, files[i]).list();
                    for (int j = 0; j < subfiles.length; j++) {

                        String oldPath = f + File.separator + files[i] + File.separator;
                        new File(oldPath, subfiles[j]).delete();
                    }
                } else {
                    new File(f, files[i]).delete();
                }
            }
        }
    }

    public static String getImagesDir() {
        File imagesCacheDir = new File(getCacheDir(HBOApplication.getInstance()) + File.separator + "images");
        if (!imagesCacheDir.isDirectory()) {
            imagesCacheDir.mkdirs();
        }
        return imagesCacheDir.getPath();
    }

}
