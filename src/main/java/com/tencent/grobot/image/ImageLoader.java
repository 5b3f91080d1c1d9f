/*
 * Wraps Glide so callers can load a string URL with optional placeholder and error images, either
 * into an ImageView or into Glide's caches only. load builds the RequestOptions and a
 * RequestBuilder, and loadReal picks the target. Two nested BitmapTransformation classes can be
 * applied to Glide requests: one center-crops to the requested size, and the other draws the
 * bitmap with rounded corners of a dp-based radius. Their equals, hashCode and updateDiskCacheKey
 * decide when Glide treats two requests as sharing cached results.
 */
package com.tencent.grobot.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;

import com.tencent.grobot.core.IServiceCallback;
import com.tencent.up.nb.core.utils.TLog;

import java.security.MessageDigest;

/**
 * 统一的图片加载入口
 */
public class ImageLoader {


    public static void load(Context context, Object url, Object placeholder, Object errorPicdrawable,
                            int scaleType, ImageView view, IServiceCallback callback) {
        // A null context or url is rejected. url is then cast to String, so any other non-null
        // type throws ClassCastException.
        if (context == null || url == null) {
            throw new IllegalArgumentException("ImageBridge has illegal argument!!");
        }
        String path = (String) url;
        TLog.d("ImageLoader", "url = " + path);


        // RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, and it has no alpha.
        // ALL caches both the source data and the transformed result on disk. dontAnimate turns
        // off the cross-fade.
        RequestOptions options = new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate();

        // A placeholder may be a Drawable or an Integer resource id, and other types are ignored.
        // A null placeholder is set explicitly as null, so no placeholder shows. The error image
        // accepts the same types, but a null error image leaves Glide's default in place.
        if (placeholder != null) {
            if (placeholder instanceof Drawable) {
                options.placeholder((Drawable) placeholder);
            } else if (placeholder instanceof Integer) {
                options.placeholder((Integer) placeholder);
            }
        } else {
            options.placeholder((Drawable) null);
        }
        if (errorPicdrawable != null) {
            if (errorPicdrawable instanceof Drawable) {
                options.error((Drawable) errorPicdrawable);
            } else if (errorPicdrawable instanceof Integer) {
                options.error((Integer) errorPicdrawable);
            }
        }
        //路径加载
        RequestBuilder<Drawable> builder = Glide.with(context)
                .load(path);
        builder.apply(options);

        loadReal(placeholder, errorPicdrawable, view, callback, builder);

    }


    private static void loadReal(Object placeholder, Object errorPicdrawable, ImageView view, IServiceCallback callback
            , RequestBuilder<Drawable> builder) {

        // With a view, the image is shown in it. Without one, preload fetches and caches the
        // image, so a later load can be served from cache.
        if (view != null) {
            builder.into(view);
        } else {
            builder.preload();
        }
    }


    /**
     * Glide transformation that center-crops to outWidth by outHeight. hashCode is a constant and
     * the disk cache key holds only the ID bytes, so all instances share one cache identity.
     */
    public static class CenterCrop extends BitmapTransformation {
        private static final String ID = "com.tencent.grobot.imageloader.CenterCropTransformation";
        private static final byte[] ID_BYTES = ID.getBytes();

        private Context context;

        private BitmapPool pool;

        /**
         * The pool comes from Glide's singleton for this context. transform uses it instead of the
         * pool Glide passes in.
         */
        public CenterCrop(Context context) {
            this.context = context;
            pool = Glide.get(context).getBitmapPool();

        }

        @Override
        public boolean equals(Object o) {
            return o instanceof BitmapTransformation;
        }

        @Override
        public int hashCode() {
            return 584448867;
        }

        public String getId() {
            return ID;
        }

        /**
         * Uses the pool taken in the constructor, not bitmapPool. The bitmap fetched from it is
         * recycled unless centerCrop returned that same bitmap.
         */
        @Override
        protected Bitmap transform(BitmapPool bitmapPool, Bitmap toTransform, int outWidth, int outHeight) {
            Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
            Bitmap outBitmap = pool.get(outWidth, outHeight, config);
            Bitmap result = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
            if (outBitmap != null && outBitmap != result) {
                outBitmap.recycle();
            }
            return result;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
        }
    }

    /**
     * Glide transformation that draws the source with rounded corners. The output keeps the source
     * size, since transform ignores outWidth and outHeight.
     */
    public static class GlideRoundTransform extends BitmapTransformation {
        private static final String ID = "com.tencent.grobot.imageloader.GlideRoundTransform";
        private static final byte[] ID_BYTES = ID.getBytes();


        private float radius = 0f;

        /**
         * The dp value is converted to pixels with the system display density. For example, 8 dp
         * at density 2.0 gives a radius of 16 px.
         */
        public GlideRoundTransform(int dp) {
            this.radius = Resources.getSystem().getDisplayMetrics().density * dp;
        }


        @Override
        public boolean equals(Object o) {
            return o instanceof GlideRoundTransform && ((GlideRoundTransform) o).radius == radius;
        }


        @Override
        public int hashCode() {
            // Matches equals, because equal radii give equal hash codes. A radius of 16.0 gives
            // -215838994 + 16.
            return -215838994 + Math.round(radius);
        }

        /**
         * The id includes the rounded radius; equals, hashCode and updateDiskCacheKey use the radius
         * too, so instances with different radii have their own cache keys.
         */
        public String getId() {
            return GlideRoundTransform.class.getName() + Math.round(radius);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return roundCrop(pool, toTransform);

        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update((ID + radius).getBytes());
        }


        /**
         * A pooled ARGB_8888 bitmap of the source size is reused when the pool returns one;
         * otherwise a new one is created. The source is painted through a clamping BitmapShader
         * onto a rounded rectangle that covers the whole bitmap, so only pixels inside the rounded
         * outline are drawn. Anti-aliasing smooths the corner edges. A null source gives null.
         */
        private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
            if (source == null) return null;

            Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
            canvas.drawRoundRect(rectF, radius, radius, paint);
            return result;
        }

    }

}
