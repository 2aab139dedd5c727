/*
 * Manages files inside a TotalClass folder at the external storage root, resolving each name
 * against that folder. createFile always produces a fresh empty file, deleting any old one and
 * creating missing parent folders. getFile only builds the path and does not touch the disk.
 */
package by.soldalio.translating.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class StorageManager {

    private StorageManager() {
    }

    private static final String FOLDER_ROOT = "TotalClass";

    protected static File getExternalStorage() {
        return Environment.getExternalStorageDirectory();
    }

    public static File createFile(String nameFile)
            throws IOException {
        File pictureStorageDir = new File(getExternalStorage(), FOLDER_ROOT);
        pictureStorageDir.mkdirs();
        File mediaFile = new File(pictureStorageDir, nameFile);
        // Names may include subfolders, for example "a/b.txt", so the file's own parent folder is
        // created too.
        mediaFile.getParentFile().mkdirs();
        if (mediaFile.exists()) {
            mediaFile.delete();
        }
        mediaFile.createNewFile();
        return mediaFile;
    }

    public static File getFile(String nameFile) {
        File pictureStorageDir = new File(getExternalStorage(), FOLDER_ROOT);
        return new File(pictureStorageDir, nameFile);
    }

    public static void deleteFile(String nameFile) {
        File pictureStorageDir = new File(getExternalStorage(), FOLDER_ROOT);
        File mediaFile = new File(pictureStorageDir, nameFile);
        if (!mediaFile.exists()) {
            return;
        }
        mediaFile.delete();
    }

    public static boolean fileExists(String name) {
        File pictureStorageDir = new File(getExternalStorage(), FOLDER_ROOT);
        File mediaFile = new File(pictureStorageDir, name);

        // A file that exists but is empty counts as missing.
        return mediaFile.exists() && mediaFile.length() > 0;
    }

    public static String getRootPath() {
        return getExternalStorage().getPath() + "/" + FOLDER_ROOT;
    }
}
