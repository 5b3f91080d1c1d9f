/*
 * Copies an image file into the shared Pictures collection as a new JPEG: through MediaStore from
 * Android 10 on, and through a direct file path before that. The write runs in the background on
 * one shared BitmapSaver whose callbacks ignore the outcome. saveImage therefore returns error
 * text only when the source cannot be decoded, and an empty string otherwise.
 */
package com.evrivel.ue4;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

public class ImageHelper {
    private static BitmapSaver bitmapSaver = new BitmapSaver();

    public static String saveImage(Context context, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            // A null bitmap means the file is missing or cannot be decoded as an image; this
            // message is the only non-empty result.
            return "invalid image path: " + path;
        }
        String result = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10+（API 29+）使用MediaStore
            result = saveImageToGalleryApi29(context, bitmap);
        } else { // Android 9 及以下（API 28 及以下）使用文件路径
            result = saveImageToGalleryLegacy(context, bitmap);
        }
        return result;
    }

    private static String saveImageToGalleryApi29(Context context, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        // The name is image_<millis>.jpg, built from the current time in milliseconds, so saves
        // made in different milliseconds get distinct names.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "image_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // insert creates the MediaStore entry first; the bytes are written into it later, on the
        // saver's thread.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        bitmapSaver.saveByUri(bitmap, context, uri, new BitmapSaver.SaveCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
            }
        });
        return "";
    }

    private static String saveImageToGalleryLegacy(Context context, Bitmap bitmap) {
        // 使用传统的文件保存方式
        String filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" +
                "image_" + System.currentTimeMillis() + ".jpg";
        // The path is the public Pictures directory plus image_<millis>.jpg; FileOutputStream
        // creates the file, and any failure to open it goes to the empty onError.
        bitmapSaver.saveByFilepath(bitmap, filename, new BitmapSaver.SaveCallback() {
            @Override
            public void onSuccess() {}
            @Override
            public void onError(Exception e) {}
        });
        return "";
    }
}
