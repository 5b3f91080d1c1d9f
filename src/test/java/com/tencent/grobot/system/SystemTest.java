/*
 * Covers the device, hashing, file, context, logging and font helpers. Before each test the
 * application is registered as the host, and settings are read from settings_grobot. Device values
 * and downloaded fonts are recorded in those settings, fonts come from a LocalServer, and
 * HTTPS.has tells whether a URL's download is still pending.
 */
package com.tencent.grobot.system;

import static com.tencent.grobot.LocalServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import com.tencent.grobot.LocalServer;
import com.tencent.grobot.biz.SessionBusiness;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.xy.XYSession;
import com.tencent.grobot.log.LogImpl;
import com.tencent.mtt.hippy.dom.node.TypeFaceUtil;
import com.tencent.up.nb.core.utils.TLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("settings_grobot", 0);

    @Before
    public void host() {
        // Removes contexts left by earlier tests before registering the app as host.
        AppContexts.cleanup();
        AppContexts.put(AppContexts.TYPE_HOST, app);
    }

    @Test
    public void deviceValuesAreCachedInSettings() {
        // A cached brand is returned instead of the real one.
        sp.edit().putString("device_brand", "cached").commit();
        assertEquals("cached", Devices.deviceBrand());
        assertEquals(Build.MODEL, Devices.model());
        assertEquals(Devices.deviceId(), sp.getString("device_id", ""));
        // The expected form is Android_<release>_1.0_(<text>_<model>).
        assertTrue(Devices.getDeviceInfo().matches("Android_" + Build.VERSION.RELEASE + "_1\\.0_\\(.+_" + Build.MODEL + "\\)"));

        // The first answer is stored under running_system, so switching the property to
        // cloudmatrix changes nothing until that key is removed.
        ShadowSystemProperties.override("ro.vendor.platform", "phone");
        assertFalse(Devices.isRunningOnCloudSystem(app));
        ShadowSystemProperties.override("ro.vendor.platform", "cloudmatrix");
        assertFalse(Devices.isRunningOnCloudSystem(app));
        sp.edit().remove("running_system").commit();
        assertTrue(Devices.isRunningOnCloudSystem(app));
    }

    @Test
    public void md5OfAStringAndOfAStreamAgree() throws Exception {
        // The lowercase hex MD5 of "a".
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Encrpyt.md5("a"));
        // The string form must hash UTF-8 bytes to match the stream form for non-ASCII text.
        assertEquals(Encrpyt.md5("语音"), Encrpyt.md5(new ByteArrayInputStream("语音".getBytes("UTF-8"))));
    }

    @Test
    public void filesAndContexts() throws Exception {
        // A plain file in the way is deleted (Files.deleteRecursive) and replaced by the folder.
        assertTrue(new File(app.getFilesDir(), "x").createNewFile());
        assertTrue(new File(Files.getInnerFilesDir("x")).isDirectory());

        // After cleanup there is no host. An app-type context then serves as host but not as host
        // activity, since it is not an Activity.
        AppContexts.cleanup();
        assertNull(AppContexts.host());
        AppContexts.put(AppContexts.TYPE_APP, app);
        assertSame(app, AppContexts.host());
        assertNull(AppContexts.hostActivity());
    }

    @Test
    public void logImplIsTheTLogSinkAndLogsOnlyInDebug() throws Exception {
        Sessions.put("current_session", XYSession.parse("{\"gameId\":\"1\",\"openid\":\"o\"}"));
        // With debug off, TLog output is dropped.
        SessionBusiness.initNBCore(app, null, "GRobotSDK", false, "");
        TLog.d("T1", "quiet");
        assertTrue(ShadowLog.getLogsForTag("T1").isEmpty());
        try {
            // With debug on, TLog reaches android.util.Log, which ShadowLog records.
            SessionBusiness.initNBCore(app, null, "GRobotSDK", true, "");
            TLog.d("T1", "loud");
            assertEquals("loud", ShadowLog.getLogsForTag("T1").get(0).msg);
        } finally {
            // debugSwitch is static, so it is reset to keep other tests quiet.
            LogImpl.debugSwitch = false;
        }
    }

    @Test
    public void downloadsRenamesRecordsAndLoadsAFont() throws Exception {
        // Robolectric's (legacy) Typeface takes any file and names the typeface after it.
        try (LocalServer server = new LocalServer("ttf".getBytes())) {
            // The held download keeps the URL pending, so the first call returns false while
            // HTTPS.has is true.
            server.gate = new CountDownLatch(1);
            String url = server.url("/f.ttf");
            assertFalse(Fonts.findAndDownloadFont(app, "fam", url));
            assertTrue(HTTPS.has(url));
            server.gate.countDown();
            // Completion stores the family's file name, the MD5 of the URL, and adds the family to
            // grobot_extra_fonts.
            waitFor(() -> sp.contains("grobot_extra_font_fam"));
            assertFalse(HTTPS.has(url));
            String name = sp.getString("grobot_extra_font_fam", "");
            assertEquals(Encrpyt.md5(url), name);
            assertTrue(sp.getStringSet("grobot_extra_fonts", null).contains("fam"));
            // Once recorded, the font is found and the call returns true.
            assertTrue(Fonts.findAndDownloadFont(app, "fam", url));
            Fonts.LoadExtraFonts(app);
            assertEquals(name, shadowOf(TypeFaceUtil.getTypeface("fam")).getFontDescription().getFamilyName());
        }
    }

    @Test
    public void aFontFileAnotherFamilyDownloadedIsRecordedForThisOne() throws Exception {
        // A file under the URL's MD5 name already exists, so the call returns true with no pending
        // download and records the file for family g.
        String url = "http://127.0.0.1:1/g.ttf";
        assertTrue(new File(Files.getInnerFilesDir("grobot/font"), Encrpyt.md5(url)).createNewFile());
        assertTrue(Fonts.findAndDownloadFont(app, "g", url));
        assertFalse(HTTPS.has(url));
        assertEquals(Encrpyt.md5(url), sp.getString("grobot_extra_font_g", ""));
        assertTrue(sp.getStringSet("grobot_extra_fonts", null).contains("g"));
    }
}
