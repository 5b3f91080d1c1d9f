/*
 * Exercises XYBusiness.show and preload end to end against a HelpServer that answers with pack
 * files from a temporary folder. setUp makes a plain Activity the host, points server_host in
 * settings_grobot at the server, and clears grobot.lastCall, through which calls back to the game
 * are read. Pages are found as decor-view children tagged TAG_FG, and server activity is judged by
 * counting lines in server.log. Helpers pump the main looper until background results land. Saved
 * pack state uses the url_module_GRobotSDK and md5_module_GRobotSDK keys, with _land added for
 * landscape.
 */
package com.tencent.grobot.biz.xy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;

import com.tencent.grobot.CoreActivity;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Encrpyt;
import com.tencent.up.nb.core.NBBaseContainer;
import com.tencent.up.nb.core.NBBaseFragment;
import com.tencent.up.nb.core.resdownload.ResManager;

import helpserver.HelpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shows and preloads the help page the way the game does, against the help server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XYBusinessTest {
    /**
     * The address a page shows when no downloaded pack has been saved.
     */
    private static final String BUNDLED = "https://localhost?mid=xiaoyue";
    /**
     * Unclosed JSON with the game and user ids; tests either close it with } or append more fields
     * first.
     */
    private static final String G = "{\"gameId\":\"g\",\"openid\":\"o\"";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private HelpServer server;
    private Activity host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The server uses the same folder that pack() writes into.
        server = HelpServer.start(dir.getRoot(), 0);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Pages are added to this activity's window, which pages() scans.
        AppContexts.put(AppContexts.TYPE_HOST, host);
        prefs = host.getSharedPreferences("settings_grobot", 0);
        prefs.edit().putString("server_host", server.url()).commit();
        // Cleared so lastCall() sees only this test's calls; lastCall() returns "null" while the
        // property is unset.
        System.clearProperty("grobot.lastCall");
    }

    @After
    public void tearDown() throws Exception {
        // Lets pending background results run on the main looper before the server stops.
        settle();
        server.stop();
    }

    @Test
    public void showOpensBundledPackThenSavesNewerOneForNextStart() throws Exception {
        // A version=2 pack is on offer, but the first show still opens the bundled address because
        // nothing has been saved yet.
        pack("g", "pack g", "version=2");
        XYBusiness.show(G + "}");
        assertEquals(BUNDLED, pages().get(0).backUrl);
        System.out.println("page opened with the bundled pack " + BUNDLED);
        String url = server.url() + "/packs/g.zip";
        // Waits until both the downloaded pack's URL is saved and the agreement callback has
        // reached the game.
        waitFor(() -> url.equals(prefs.getString("url_module_GRobotSDK", ""))
                && lastCall().startsWith("nbCommonCallback(0, {\"ret\":0,\"need_agree\":true}"));
        assertEquals(Encrpyt.md5("pack g"), prefs.getString("md5_module_GRobotSDK", ""));
        assertEquals(1, pages().size());
        System.out.println("game asked for agreement: " + lastCall());
        System.out.println("newer pack saved: " + url + ", md5 " + prefs.getString("md5_module_GRobotSDK", ""));

        // Removing the page lets the next show start fresh.
        XYBaseBusiness.close();
        // With debugNB no pack request is made, as the /pack/ count of 1 shows, and the saved pack
        // is opened.
        XYBusiness.show(G + ",\"debugNB\":true}");
        assertEquals(url, pages().get(0).backUrl);
        // Waits for the server to log a second agreement request, one for each show.
        answered("agreement", 2);
        assertEquals(1, count("/pack/"));
        System.out.println("next start (debugNB, no pack request) opened the saved pack " + url);
    }

    @Test
    public void noLocalPackReports1003ThenV1PackOpensOnce() throws Exception {
        pack("g", "pack g", null);
        // In landscape with no properties file there is no local pack, so show reports 1003 at
        // once and opens nothing.
        XYBusiness.show(G + ",\"oriented\":\"land\"}");
        assertEquals("globalCallback(1003, No exist pack.)", lastCall());
        assertTrue(pages().isEmpty());
        // The page appears only after the pack has downloaded in the background.
        waitFor(() -> !pages().isEmpty());
        assertEquals(server.url() + "/packs/g.zip", prefs.getString("url_module_GRobotSDK_land", ""));
        assertEquals(server.url() + "/packs/g.zip", pages().get(0).backUrl);
        // One request is logged containing "v2 gland" and one containing "v1 g ", and the page
        // opens from the downloaded zip.
        assertEquals(1, count("v2 gland"));
        assertEquals(1, count("v1 g "));
        // After settling there must still be a single page, so the pack opened once.
        settle();
        assertEquals(1, pages().size());
    }

    @Test
    public void badParamsReport1001() {
        // A missing gameId, an empty itopOpenID and malformed JSON must each report 1001 and open
        // no page.
        for (String p : new String[] {"{\"openid\":\"o\"}", "{\"gameId\":\"g\",\"itopOpenID\":\"\"}", "{"}) {
            System.clearProperty("grobot.lastCall");
            XYBusiness.show(p);
            assertTrue(p, lastCall().startsWith("globalCallback(1001, "));
        }
        assertTrue(pages().isEmpty());
    }

    @Test
    public void preloadDownloadsOnlyForcedPackAndOpensNoPage() throws Exception {
        // With force=false, preload asks about the pack but logs no GET.
        pack("g", "pack g", "force=false");
        XYBusiness.preload(G + "}");
        answered("v2 g", 1);
        assertEquals(0, count("GET"));
        // With force=true, the same preload downloads the zip exactly once and saves its URL,
        // still with no page and no started activity.
        pack("g", "pack g", "force=true");
        XYBusiness.preload(G + "}");
        waitFor(() -> !prefs.getString("url_module_GRobotSDK", "").isEmpty());
        assertEquals(1, count("GET /packs/g.zip"));
        assertTrue(pages().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void isShowingAndCloseInHostWindowAndCoreActivity() {
        XYBusiness.show(G + ",\"debugNB\":true}");
        assertTrue(XYBusiness.isShowing());
        XYBaseBusiness.close();
        assertFalse(XYBusiness.isShowing());
        assertTrue(pages().isEmpty());
        for (boolean back : new boolean[] {false, true}) {
            XYBusiness.show(G + ",\"debugNB\":true,\"newActivity\":true}");
            ActivityController<CoreActivity> c = Robolectric.buildActivity(CoreActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            NBBaseFragment page = (NBBaseFragment) c.get().getSupportFragmentManager().findFragmentByTag(XYBaseBusiness.TAG_FG);
            assertEquals(BUNDLED, page.backUrl);
            assertTrue(XYBusiness.isShowing());
            if (back) {
                c.get().onBackPressed();
            } else {
                XYBaseBusiness.close();
            }
            assertTrue(c.get().isFinishing());
            c.pause().stop().destroy();
            assertFalse(XYBusiness.isShowing());
        }
    }

    @Test
    public void tbsDisableSurvivesTheParcelToCoreActivity() throws Exception {
        Parcel p = Parcel.obtain();
        XYSession.parse(G + ",\"tbsDisable\":1}").writeToParcel(p, 0);
        p.setDataPosition(0);
        assertTrue(XYSession.CREATOR.createFromParcel(p).tbsDisable());
    }

    @Test
    public void packKnownByUrlIsKeptWhileCachedAndFetchedWhenMissing() throws Exception {
        pack("g", "pack g", "force=true");
        XYBusiness.preload(G + "}");
        waitFor(() -> !prefs.getString("url_module_GRobotSDK", "").isEmpty());
        // Changed content under the same URL does not lead to a download while the cached file
        // exists, so the GET count stays at 1.
        pack("g", "pack g changed", "force=true");
        XYBusiness.preload(G + "}");
        answered("v2 g", 2);
        assertEquals(1, count("GET"));
        // The cache file is named by the MD5 of the pack URL under GRobotSDK in the jsbundle
        // resources.
        File cached = new File(ResManager.getInstance().getLoaclResPath("jsbundle",
                "GRobotSDK/" + Encrpyt.md5(server.url() + "/packs/g.zip")));
        assertTrue(cached.delete());
        // Once the file is gone, preload fetches the pack again.
        XYBusiness.preload(G + "}");
        waitFor(cached::isFile);
        assertEquals(2, count("GET"));
    }

    @Test
    public void downloadFinishSavesOnlyTheSessionsOwnPack() throws Exception {
        // A session with its own url and md5 accepts only the finish for that URL.
        XYBusiness b = new XYBusiness(XYSession.parse(G + ",\"url\":\"http://h/a.zip\",\"md5\":\"m\"}"));
        // A finish for another URL, then a non-zero result for its own URL, both save nothing.
        b.onResDownloadFinish("http://h/b.zip", 0, "b");
        b.onResDownloadFinish("http://h/a.zip", -1, "a");
        assertFalse(prefs.contains("url_module_GRobotSDK"));
        // Only a zero result for the session's URL saves its url and md5 and opens one page.
        b.onResDownloadFinish("http://h/a.zip", 0, "a");
        assertEquals("http://h/a.zip", prefs.getString("url_module_GRobotSDK", ""));
        assertEquals("m", prefs.getString("md5_module_GRobotSDK", ""));
        assertEquals(1, pages().size());
    }

    private void pack(String name, String content, String props) throws Exception {
        Files.write(new File(dir.getRoot(), name + ".zip").toPath(), content.getBytes("UTF-8"));
        // The properties file is optional; with none, the pack counts as having no properties.
        if (props != null) {
            Files.write(new File(dir.getRoot(), name + ".properties").toPath(), props.getBytes("UTF-8"));
        }
    }

    private List<NBBaseContainer> pages() {
        // Pages sit directly in the host's decor view, so its children are scanned instead of a
        // fragment manager.
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        List<NBBaseContainer> pages = new ArrayList<>();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (XYBaseBusiness.TAG_FG.equals(decor.getChildAt(i).getTag())) {
                pages.add((NBBaseContainer) decor.getChildAt(i));
            }
        }
        return pages;
    }

    private static String lastCall() {
        return String.valueOf(System.getProperty("grobot.lastCall"));
    }

    private long count(String what) {
        // Reads the log under its own lock while the server is running.
        synchronized (server.log) {
            return server.log.stream().filter(l -> l.contains(what)).count();
        }
    }

    /** Waits for n answers of the server, then for their results on the main looper. */
    private void answered(String what, int n) throws Exception {
        waitFor(() -> count(what) >= n);
        settle();
    }

    private static void settle() throws Exception {
        // Six rounds of a 50 ms sleep and a looper idle, about 0.3 s, give background threads time
        // to post their results and have them run.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 s. Unlike LocalServer.waitFor, this one fails the
        // test if the condition is still false.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
