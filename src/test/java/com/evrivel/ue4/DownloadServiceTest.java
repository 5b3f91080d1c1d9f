/*
 * Robolectric test of DownloadService's lifecycle. Starting the service must put it in the
 * foreground on the "FGame" notification channel. Its binder must hand back the same instance.
 * Repeated startDownloadThread calls must leave one live DownloadThread, which stopDownloadThread
 * ends. Shutdown must leave the foreground and stop the service.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * This scans every live thread in the process, so a DownloadThread left alive elsewhere would
     * change the count.
     */
    private static List<Thread> downloadThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof DownloadThread && t.isAlive()).collect(Collectors.toList());
    }

    @Test
    public void startedInForegroundAndBinderRunsOneDownloadThread() throws Exception {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
        assertEquals("FGame", shadowOf(service).getLastForegroundNotification().getChannelId());

        DownloadService bound = ((DownloadService.DownloadBinder) service.onBind(new Intent())).getDownloadService();
        assertSame(service, bound);
        bound.startDownloadThread();
        bound.startDownloadThread();
        List<Thread> threads = downloadThreads();
        assertEquals(1, threads.size());
        bound.stopDownloadThread();
        // join waits at most one second, so a thread that does not stop fails the next assertion
        // instead of hanging the test.
        threads.get(0).join(1000);
        assertFalse(threads.get(0).isAlive());

        bound.Shutdown();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
