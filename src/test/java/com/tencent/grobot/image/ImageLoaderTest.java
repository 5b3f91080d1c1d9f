/*
 * Checks ImageLoader under Robolectric, using an 80x40 PNG written to the app's files folder
 * before each test. load() gives an ImageView fixed 80x40 layout params so the request has a size,
 * starts ImageLoader.load, and waits for a drawable to be set. transform() runs a Glide bitmap
 * request at 40x40 with one transformation and polls its future.
 */
package com.tencent.grobot.image;

import static com.tencent.grobot.LocalServer.waitFor;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File png = new File(app.getFilesDir(), "a.png");

    @Before
    public void writePng() throws Exception {
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for PNG, which is lossless.
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private ImageView load(File file, Object error) throws Exception {
        ImageView view = new ImageView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(80, 40));
        ImageLoader.load(app, file.getAbsolutePath(), null, error, 0, view, null);
        // LocalServer.waitFor pumps the main looper, where the loaded image or the error drawable
        // is set.
        waitFor(() -> view.getDrawable() != null);
        return view;
    }

    @Test
    public void loadPutsAFileImageIntoTheView() throws Exception {
        assertEquals(80, load(png, null).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void anUnreadablePathShowsTheErrorDrawable() throws Exception {
        ColorDrawable error = new ColorDrawable(Color.BLUE);
        // A missing file must leave exactly the given error drawable instance in the view.
        assertSame(error, load(new File(app.getFilesDir(), "none.png"), error).getDrawable());
    }

    private Bitmap transform(Transformation<Bitmap> t) throws Exception {
        FutureTarget<Bitmap> target = Glide.with(app).asBitmap().load(png)
                .apply(new RequestOptions().transform(t)).submit(40, 40);
        // isDone is polled instead of blocking on get(), so the main looper keeps being pumped
        // while the request completes.
        waitFor(target::isDone);
        return target.get();
    }

    @Test
    public void centerCropFillsTheSizeAndRoundKeepsTheSourceSize() throws Exception {
        Bitmap crop = transform(new ImageLoader.CenterCrop(app));
        // CenterCrop scales the 80x40 source and crops it to fill the requested 40x40.
        assertEquals("40x40", crop.getWidth() + "x" + crop.getHeight());
        Bitmap round = transform(new ImageLoader.GlideRoundTransform(8));
        // The rounding transform keeps the source's 80x40 size even though 40x40 was requested.
        assertEquals("80x40", round.getWidth() + "x" + round.getHeight());
    }
}
