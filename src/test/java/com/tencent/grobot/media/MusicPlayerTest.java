/*
 * Tests MusicPlayer.playOnline, which downloads a URL into a cache file named by its MD5, plays
 * it, and reports integer event codes to a listener. Each test serves a small body from a
 * LocalServer. It registers 100 ms media info for the cache path with ShadowMediaPlayer so
 * playback can prepare and complete, and it collects events in a list. The server's GET count
 * shows whether a play used the network or the cache.
 */
package com.tencent.grobot.media;

import static com.tencent.grobot.LocalServer.waitFor;
import static com.tencent.grobot.media.MusicPlayer.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;

import com.tencent.grobot.LocalServer;
import com.tencent.grobot.system.Encrpyt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so the test thread can read the list while callbacks on other threads add to
     * it.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();

    private File cached(String url) {
        // No external storage under Robolectric: the cache is <files>/grobot/sounds.
        File file = new File(app.getFilesDir(), "grobot/sounds/" + Encrpyt.md5(url));
        // Gives the cache path a 100 ms length and no preparation delay, so the shadow player can
        // prepare and complete it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        return file;
    }

    private MusicPlayer play(MusicPlayer player, String url, int last) throws Exception {
        player.listener(events::add);
        // Cleared after the listener is set, so the list holds only this play's codes.
        events.clear();
        player.playOnline(url);
        // Returns once the expected final event has arrived, so the whole sequence up to it is
        // present.
        waitFor(() -> events.contains(last));
        return player;
    }

    @Test
    public void playOnlineDownloadsOnceThenPlaysFromTheCache() throws Exception {
        try (LocalServer server = new LocalServer("ID3".getBytes())) {
            String url = server.url("/a.mp3");
            File file = cached(url);
            MusicPlayer player = play(new MusicPlayer(app), url, EVENT_COMPLETE);
            assertEquals(asList(EVENT_READY, EVENT_COMPLETE), events);
            assertTrue(file.isFile());
            play(player, url, EVENT_COMPLETE);
            assertEquals(asList(EVENT_READY, EVENT_COMPLETE), events);
            // The second play came from the cache, so the server saw only one GET.
            assertEquals(1, server.gets.get());
        }
    }

    @Test
    public void badUrlStopAndDestroySendTheirEvents() throws Exception {
        try (LocalServer server = new LocalServer("ID3".getBytes())) {
            String url = server.url("/b.mp3");
            cached(url);
            MusicPlayer player = play(new MusicPlayer(app), url, EVENT_READY);
            // Stopping after READY sends EVENT_STOP.
            player.stop();
            waitFor(() -> events.contains(EVENT_STOP));
            assertEquals(asList(EVENT_READY, EVENT_STOP), events);
            // A string that is not a URL yields ERROR_URL and nothing else.
            player = play(new MusicPlayer(app), "no url", ERROR_URL);
            assertEquals(asList(ERROR_URL), events);
            events.clear();
            // destroy on this player also sends EVENT_STOP.
            player.destroy();
            waitFor(() -> events.contains(EVENT_STOP));
            assertEquals(asList(EVENT_STOP), events);
        }
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndIsFetchedAgain() throws Exception {
        try (LocalServer server = new LocalServer("ID3".getBytes())) {
            String url = server.url("/d.mp3");
            File file = cached(url);
            server.status = 404;
            // A 404 ends with ERROR_DOWNLOAD_FAILED and leaves no cache file, so the next play
            // downloads again and the GET count reaches 2.
            MusicPlayer player = play(new MusicPlayer(app), url, ERROR_DOWNLOAD_FAILED);
            assertFalse(file.exists());
            server.status = 200;
            play(player, url, EVENT_COMPLETE);
            assertEquals(asList(EVENT_READY, EVENT_COMPLETE), events);
            assertEquals(2, server.gets.get());
        }
    }

    @Test
    public void destroyDuringADownloadReleasesThePlayerAndFocusAfterIt() throws Exception {
        try (LocalServer server = new LocalServer("ID3".getBytes())) {
            // Holds the download open until after the player is destroyed.
            server.gate = new CountDownLatch(1);
            String url = server.url("/c.mp3");
            cached(url);
            MusicPlayer player = new MusicPlayer(app);
            player.listener(events::add);
            player.playOnline(url);
            waitFor(() -> server.gets.get() == 1);
            player.destroy();
            server.gate.countDown();
            ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
            // Once the held download ends, focus is still abandoned after being requested, even
            // though the player was already destroyed.
            waitFor(() -> audio.getLastAbandonedAudioFocusListener() != null);
            assertNotNull(audio.getLastAudioFocusRequest());
            assertNotNull(audio.getLastAbandonedAudioFocusListener());
        }
    }
}
