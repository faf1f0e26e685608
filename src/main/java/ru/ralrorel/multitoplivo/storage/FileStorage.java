/*
 * Writes and reads bitmaps as PNG files in the app's external files directory, checking the
 * external storage state first. When storage is not mounted, a write returns without writing or
 * throwing, and a read returns null. Callers therefore see these cases as a successful write and
 * as no image.
 */
package ru.ralrorel.multitoplivo.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStorage {

    private Context mContext;

    public FileStorage(Context context) {
        mContext = context;
    }


    /**
     * Throws IOException when the app directory is unavailable or is not a directory. An existing
     * file of the same name is overwritten. The stream is closed in finally even if compress or
     * flush throws.
     */
    public void writeImage(Bitmap image, String fileName) throws IOException {

        if (isExternalStorageWritable()) {

            File appDirectory = mContext.getExternalFilesDir(null);

            if (appDirectory == null || !appDirectory.isDirectory()) {
                throw new IOException("writeImage dir is not directory");
            }

            File file = new File(appDirectory, fileName);
            FileOutputStream fos = new FileOutputStream(file);

            try {
                image.compress(Bitmap.CompressFormat.PNG, 100, fos);

                fos.flush();
            } finally {
                fos.close();
            }
        }
    }

    /**
     * A missing file surfaces as FileNotFoundException when the stream is opened. A file that does
     * not decode as an image gives null. A failure on close is ignored, because decoding has
     * already finished.
     */
    public Bitmap readImage(String fileName) throws FileNotFoundException {

        Bitmap image = null;

        if (isExternalStorageReadable()) {

            File appDirectory = mContext.getExternalFilesDir(null);
            File file = new File(appDirectory, fileName);

            InputStream inputStream = new FileInputStream(file);
            try {
                image = BitmapFactory.decodeStream(inputStream, null, null);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        return image;
    }


    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
