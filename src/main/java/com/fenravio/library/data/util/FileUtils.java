/*
 * Static helpers for the app's external files storage and its assets. Bitmaps are written as JPEG
 * into the Pictures subdirectory and read back from the same place by file name. Temp paths
 * resolve against the external files root, and an asset's text is read whole into a string.
 */
package com.fenravio.library.data.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Name patterns for String.format: the thumbnail pattern takes two integers and the other two
     * take one.
     */
    public static final String THUMBNAIL_FILE_FORMATTED = "%d_thumb_%d.jpg";
    public static final String SEARCH_XML_FILE_FORMATTED = "_xml_search_%d.xml";

    public static final String RECENT_SEARCH_HIGHLIGHT_TEMP_FILE_FORMATTED = "_recent_search_%d.xml";

    public static void saveBitmapToFile(Context context, Bitmap bitmap, String fileName) throws IOException {
        // Uses JPEG quality 75 on Bitmap.compress's 0 to 100 scale.
        saveBitmapToFile(context, bitmap, fileName, 75);
    }

    public static void saveBitmapToFile(Context context, Bitmap bitmap, String fileName, int quality) throws IOException {
        File pathToImage = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File targetImage = new File(pathToImage, fileName);
        // Creates or overwrites the file. The stream is opened before the try, so a failed open
        // leaves nothing to close.
        OutputStream os = new FileOutputStream(targetImage);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            os.flush();
        } finally {
            os.close();
        }
    }

    public static Bitmap getBitmapFromFile(Context context, String fileName) {
        File pathToImage = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File targetImage = new File(pathToImage, fileName);
        // Returns null when no file of that name exists. An existing file that cannot be decoded
        // also yields null from BitmapFactory.
        return targetImage.exists() ? BitmapFactory.decodeFile(targetImage.getAbsolutePath()) : null;
    }

    /**
     * @return absolute path to the specified file inside the temp directory.
     */
    public static String pathToTempFile(Context context, String fileName) {
        File pathToTemp = context.getExternalFilesDir(null);
        File pathToFile = new File(pathToTemp, fileName);
        return pathToFile.getAbsolutePath();
    }

    public static String readStringFromFileInAssets(Context context, String fileName) throws IOException {
        AssetManager assetManager = context.getAssets();

        String contents = "";
        try {
            InputStream is = assetManager.open(fileName);
            // Sizes the buffer from available() and fills it with a single read, then decodes the
            // bytes with the platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            contents = new String(buffer);
        } catch (IOException e) {
            throw e;
        }

        // A missing or unreadable asset throws its IOException to the caller.
        return contents;
    }
}
