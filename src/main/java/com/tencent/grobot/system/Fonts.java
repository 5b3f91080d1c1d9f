/*
 * Manages extra font families downloaded by URL and registered through TypeFaceUtil. Files sit in
 * the internal "grobot/font" folder, named by the MD5 of the URL. The "settings_grobot"
 * preferences map each family to its file name and keep the set of recorded families.
 * findAndDownloadFont downloads to a ".temp" file and passes the result to onDownloadFontResponse,
 * which renames it into place and records the family; LoadExtraFonts registers each recorded
 * family whose file still exists.
 */
package com.tencent.grobot.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.tencent.mtt.hippy.dom.node.TypeFaceUtil;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Fonts {

    private static final String TAG = "Fonts";
    private static final String SUFFIX_TEMP = ".temp";

    private Fonts() {
        // Throws even if invoked reflectively, since the class only has static members.
        throw new UnsupportedOperationException("Can not create an object.");
    }

    @SuppressWarnings("ConstantConditions")
    public static void LoadExtraFonts(final Context ctx) {
        final SharedPreferences sp = ctx.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        final Set<String> extraFonts = sp.getStringSet("grobot_extra_fonts", new HashSet<>());
        // Families with no stored file name or a missing file are skipped, not removed from
        // preferences.
        for (final String family : extraFonts) {
            final String cacheFileName = sp.getString("grobot_extra_font_" + family, "");
            if (TextUtils.isEmpty(cacheFileName))
                continue;
            final String dir = Files.getInnerFilesDir("grobot" + File.separator + "font");
            final File cache = new File(dir, cacheFileName);
            // Every font is registered with the Typeface.NORMAL style.
            if (cache.exists() && cache.isFile())
                TypeFaceUtil.addTypeface(family, cache.getAbsolutePath(), Typeface.NORMAL);
        }
    }

    /**
     * Returns true only when a usable file is already on disk. False means empty input, a URL for
     * which HTTPS.has is true, or a download that was just started and whose result arrives
     * through the listener.
     */
    public static boolean findAndDownloadFont(final Context ctx, final String family, final String url) {
        if (TextUtils.isEmpty(family) || TextUtils.isEmpty(url))
            return false;
        if (HTTPS.has(url))
            return false;

        final SharedPreferences sp = ctx.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        final String cacheFileName = sp.getString("grobot_extra_font_" + family, "");
        final String dir = Files.getInnerFilesDir("grobot" + File.separator + "font");
        // A family already mapped to an existing file needs no further work.
        if (!TextUtils.isEmpty(cacheFileName)) {
            File cache = new File(dir, cacheFileName);
            if (cache.exists() && cache.isFile())
                return true;
        }
        // Naming by URL hash lets families that share a URL reuse one file: the second family
        // finds the target present and is recorded at once with response code 0.
        final String uniqueName = Encrpyt.md5(url);
        final File target = new File(dir, uniqueName);
        final File cache = new File(dir, uniqueName + SUFFIX_TEMP);
        if (target.exists()) {
            if (target.isFile()) {
                onDownloadFontResponse(family, url, 0, target.getAbsolutePath());
                return true;
            }
            else {
                // A directory at the target name is removed so the later rename can succeed.
                Files.deleteRecursive(target);
            }
        }

        // A temp file left from an earlier attempt is removed before downloading to the same path.
        if (cache.exists()) {
            Files.deleteRecursive(cache);
        }

        HTTPS.download(url, cache.getAbsolutePath(), new HTTPS.Listener() {
            @Override
            public void onHttpResponse(final int response, final String filepath) {
                onDownloadFontResponse(family, url, response, filepath);
            }
        });
        // Nothing is registered with TypeFaceUtil here; the family, once recorded, is loaded by
        // the next LoadExtraFonts call.
        return false;
    }

    private static void onDownloadFontResponse(final String family, final String url, final int response, final String filepath) {
        TLog.d(TAG, "donwload finish, code=" + response);
        // Only code 0 counts as success; other codes leave files and preferences unchanged.
        if (response == 0) {
            // Move the temp file into place.
            final Context ctx = AppContexts.host();
            if (ctx == null) {
                // Thrown inside the download callback when a successful response arrives and no
                // host context is available.
                throw new IllegalStateException("context is null.");
            }
            final String dir = Files.getInnerFilesDir("grobot" + File.separator + "font");
            final String uniqueName = Encrpyt.md5(url);
            final File target = new File(dir, uniqueName);
            final File cache = new File(dir, uniqueName + SUFFIX_TEMP);
            // Acts on the temp path, or on the target path passed for a file that another family
            // already downloaded. Any other path leaves prefs unchanged.
            if (cache.getAbsolutePath().equals(filepath) || target.getAbsolutePath().equals(filepath)) {
                // The target path needs no rename; for the temp path, a failed renameTo leaves
                // preferences unchanged.
                if (target.getAbsolutePath().equals(filepath) || cache.renameTo(target)) {
                    final SharedPreferences sp = ctx.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sp.edit();
                    editor.putString("grobot_extra_font_" + family, uniqueName);
                    Set<String> families = sp.getStringSet("grobot_extra_fonts", new HashSet<>());
                    // The set returned by getStringSet must not be modified, so a copy is changed
                    // and written back; apply saves it asynchronously.
                    families = new HashSet<>(families);
                    families.add(family);
                    editor.putStringSet("grobot_extra_fonts", families);
                    editor.apply();
                }
            }
        }
    }
}
