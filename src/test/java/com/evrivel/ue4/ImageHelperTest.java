package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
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
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(7);
        String png = new File("src/main/res/drawable/img_spot1.png").getAbsolutePath();
        assertEquals("", ImageHelper.saveImage(app, png));

        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7");
        Bitmap saved = null;
        for (int i = 0; i < 100 && saved == null; i++) {
            Thread.sleep(20);
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                byte[] head = new byte[3];
                if (in.read(head) == 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) {
                    saved = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(uri));
                }
            }
        }
        assertNotNull(saved);
        assertEquals(16, saved.getWidth());
    }

    @Test
    public void unreadablePathIsReported() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertEquals("invalid image path: /no/such.png",
                ImageHelper.saveImage(RuntimeEnvironment.getApplication(), "/no/such.png"));
    }
}
