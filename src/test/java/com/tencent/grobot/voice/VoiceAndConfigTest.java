/*
 * Robolectric tests for the voice service's record round trip and for reading game config from ini
 * text. The voice tests check which call reached the game through the grobot.lastCall system
 * property, and the callback's result through the answer field. The config tests load the bundled
 * ini, force MSDKIniConfig's private static state by reflection, and put it back at the end.
 */
package com.tencent.grobot.voice;

import static org.junit.Assert.*;

import android.app.Application;

import com.tencent.grobot.biz.xy.XYBusiness;
import com.tencent.grobot.common.IniEditor;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.gcloud.account.MSDKIniConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class VoiceAndConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the last callback result as code:text. JUnit builds a new instance for each test, so
     * it starts null in each one.
     */
    private final String[] answer = new String[1];

    @Test
    public void speechToTextReachesTheRecordingCallback() {
        VoiceService voice = (VoiceService) GRobotManager.getInstance().getServices("VoiceService");
        voice.initVoice(app, "openid");
        assertEquals("isSupportGVoice(1, )", System.getProperty("grobot.lastCall"));
        voice.startRecord((code, text) -> answer[0] = code + ":" + text);
        assertEquals("startRecord(0, )", System.getProperty("grobot.lastCall"));
        // The expected "0:你好" shows that the callback gets this call's code first and its text
        // second.
        XYBusiness.onSpeechToText("你好", 0);
        assertEquals("0:你好", answer[0]);
    }

    @Test
    public void withoutVoiceSupportTheGameIsNotAskedToRecord() {
        // Cleared first, so the final check proves that this new service, which never got
        // initVoice, passed nothing on to the game.
        System.setProperty("grobot.lastCall", "");
        new VoiceService().startRecord((code, text) -> answer[0] = code + ":" + text);
        assertEquals("-1:voice not supported", answer[0]);
        assertEquals("", System.getProperty("grobot.lastCall"));
    }

    @Test
    public void msdkConfigReadsTheBundledIni() {
        MSDKIniConfig.init(app);
        assertEquals(1001, MSDKIniConfig.gameID());
        assertEquals("sample_sdk_key", MSDKIniConfig.gameKey());
        assertEquals("wx_sample_app_id", MSDKIniConfig.wxAppId());
        assertEquals("100000001", MSDKIniConfig.qqAppId());
    }

    @Test
    public void msdkConfigGivesNoIdBeforeInitOrForANonNumericOne() throws Exception {
        java.lang.reflect.Field hasInit = MSDKIniConfig.class.getDeclaredField("sHasInit");
        java.lang.reflect.Field gameId = MSDKIniConfig.class.getDeclaredField("sGameId");
        hasInit.setAccessible(true);
        gameId.setAccessible(true);
        hasInit.setBoolean(null, false);
        assertEquals(-1, MSDKIniConfig.gameID());
        assertEquals("", MSDKIniConfig.gameKey());
        // With init marked done, a non-numeric id still gives -1 rather than an exception.
        gameId.set(null, "abc");
        hasInit.setBoolean(null, true);
        assertEquals(-1, MSDKIniConfig.gameID());
        // Loads the bundled ini again, so the static state is as it was before this test.
        hasInit.setBoolean(null, false);
        MSDKIniConfig.init(app);
    }

    @Test
    public void iniEditorReadsSectionsAndSkipsComments() throws Exception {
        IniEditor ini = new IniEditor();
        // The input has a key before any section, lines starting with ; and #, a section name with
        // inner spaces, a padded key and value, a value holding '=', and an empty section.
        ini.load(new ByteArrayInputStream("k=0\n; x=1\n[ 微信 渠道 ]\n id = a=b \n# y=2\n[空]\n"
                .getBytes(StandardCharsets.UTF_8)));
        assertEquals("a=b", ini.get("微信 渠道", "id"));
        assertNull(ini.get("微信 渠道", "# y"));
        assertNull(ini.get("空", "id"));
        // A key above the first header is not found under the empty section name.
        assertNull(ini.get("", "k"));
    }
}
