/*
 * Background loop that sleeps 20 ms and logs on each pass until Shutdown clears its flag, so the
 * loop stops within about one sleep.
 */
package com.evrivel.ue4;

public class DownloadThread extends Thread {
    public static Logger Log = new Logger("UE4", "DownloadThread");

    /**
     * Declared volatile so the loop sees the cleared value that Shutdown writes from another
     * thread.
     */
    private volatile boolean bRunning = false;

    public void Init() {
        Log.debug("DownloadThread Init");
        bRunning = true;
        // Init starts the thread, so it may be called only once per instance.
        this.start();
    }

    public void Shutdown() {
        Log.debug("DownloadThread Shutdown");
        bRunning = false;
    }

    @Override
    public void run() {
        while (bRunning) {
            try {
                Thread.sleep(20);
                Log.debug("DownloadThread running");
            } catch (InterruptedException e){
                e.printStackTrace();
            }
        }
    }
}
