/*
 * Checks that ImageHelper.saveImage stores a PNG resource in the shared picture collection as a
 * JPEG and returns an empty string on success, and that an unreadable path yields a message naming
 * it. The first test looks up the inserted MediaStore row, then reads its content back and decodes
 * it once the stored bytes begin as a JPEG.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {

    @Test
    public void savesJpegIntoMediaStorePictures() throws Exception {
        // As on a device: a file that is not an image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        String png = new File("src/main/res/drawable/img_spot1.png").getAbsolutePath();
        // An empty return is the success result, and any message fails the test before the
        // MediaStore query runs.
        assertEquals("", ImageHelper.saveImage(app, png));

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor row = resolver.query(images, new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.MIME_TYPE}, null, null, null);
        // Only the first row is checked, so the test depends on Robolectric's fresh MediaStore
        // holding just the row that saveImage inserted.
        assertTrue(row.moveToFirst());
        assertTrue(row.getString(1), row.getString(1).startsWith("Pictures"));
        assertEquals("image/jpeg", row.getString(2));
        Uri uri = ContentUris.withAppendedId(images, row.getLong(0));
        Bitmap saved = null;
        // Polls up to 100 times at 20 ms, about 2 s, to allow for the content arriving after the
        // row exists. A read that does not yet start with the JPEG start bytes 0xFF 0xD8 is tried
        // again.
        for (int i = 0; i < 100 && saved == null; i++) {
            Thread.sleep(20);
            byte[] data;
            try (InputStream in = resolver.openInputStream(uri)) {
                data = in.readAllBytes();
            }
            if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) { // JPEG
                saved = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }
        assertNotNull(saved);
        // The saved image must keep the source width of 16 pixels.
        assertEquals(16, saved.getWidth());
    }

    @Test
    public void unreadablePathIsReported() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The message is a fixed prefix followed by the path exactly as it was passed.
        assertEquals("invalid image path: /no/such.png",
                ImageHelper.saveImage(RuntimeEnvironment.getApplication(), "/no/such.png"));
    }
}
