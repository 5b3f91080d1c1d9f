/*
 * Writes a bitmap as a JPEG at quality 100 to a file path or a content Uri. The caller's thread
 * opens the output stream, and saveBitmapAsync then queues compression on one background thread.
 * Saves therefore run one at a time in submission order, and a queued stream is closed on that
 * thread.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapSaver {
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public interface SaveCallback {
        void onSuccess();
        void onError(Exception e);
    }

    /**
     * Takes ownership of fos and closes it in the finally block; onSuccess or onError runs on the
     * worker thread, not on the caller's.
     */
    private void saveBitmapAsync(Bitmap bitmap, FileOutputStream fos, SaveCallback callback) {
        executorService.execute(() -> {
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    throw new IOException("compress failed");
                }
                fos.flush();
                callback.onSuccess();
            } catch (Exception e) {
                e.printStackTrace();
                callback.onError(e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // 使用文件路径保存
    public void saveByFilepath(Bitmap bitmap, String filepath, SaveCallback callback) {
        // A failure to open the file is reported through onError on the calling thread, and
        // nothing is queued.
        try {
            FileOutputStream fos = new FileOutputStream(new File(filepath));
            saveBitmapAsync(bitmap, fos, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    // 适用于 Android 10 及以上（使用Uri）
    public void saveByUri(Bitmap bitmap, Context context, Uri uri, SaveCallback callback) {
        try {
            // The resolver's stream is cast to FileOutputStream; a stream of another type throws
            // ClassCastException, which the catch below reports through onError.
            FileOutputStream fos = (FileOutputStream) context.getContentResolver().openOutputStream(uri);
            saveBitmapAsync(bitmap, fos, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }
}
