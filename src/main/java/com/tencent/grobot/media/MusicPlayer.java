/*
 * Plays audio from a URL by downloading it into a cache directory, under a file named by the MD5
 * of the URL, then playing the local file with MediaPlayer. playOnline and stop only post
 * messages; download and playback run in handleMessage on a private HandlerThread, where the
 * MediaPlayer is created. Because of this, the public methods can be called from any thread.
 * Outcomes reach the single Listener as int codes through onEvent. destroy should be the last
 * call, since it ends the thread.
 */
package com.tencent.grobot.media;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tencent.grobot.system.Encrpyt;
import com.tencent.grobot.system.Files;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, Handler.Callback {

    /**
     * Codes passed to Listener.onEvent: 0 to 3 are failures, and 4 to 6 report playback state.
     */
    public static final int ERROR_URL = 0;
    public static final int ERROR_UNKNOWN_TYPE = 1;
    public static final int ERROR_DOWNLOAD_FAILED = 2;
    public static final int ERROR_PLAY_FAILED = 3;
    public static final int EVENT_READY = 4;
    public static final int EVENT_COMPLETE = 5;
    public static final int EVENT_STOP = 6;
    private static final int MSG_PLAY_ONLINE = 0;
    private static final int MSG_STOP = 1;
    private static final String[] MIME_MP3 = {"audio/mpeg", "audio/x-mpeg"};
    private static final String[] MIME_WAV = {"audio/x-wav"};

    private static final String TAG = "MusicPlayer";
    private final Context context;
    private final String cacheDir;
    private Handler handler;
    private HandlerThread thread;
    private MediaPlayer player;
    private Listener listener;
    private AudioManager audioManager;

    /**
     * Stores an application-level context rather than the one passed in. Given an Activity, its
     * Application is found through getApplicationContext and that Application's base context is
     * kept. If the base context is null, the Application itself is kept.
     */
    public MusicPlayer(Context context) {
        super();
        if (context instanceof Application) {
            Context baseApp = ((Application) context).getBaseContext();
            if (baseApp != null) {
                this.context = baseApp;
            } else {
                this.context = context;
            }
        } else {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                Context baseApp = ((Application) appContext).getBaseContext();
                if (baseApp != null) {
                    this.context = baseApp;
                } else {
                    this.context = appContext;
                }
            } else {
                this.context = context;
            }
        }
        // Must run after the context field is set, because getCacheDir reads it. A plain file at
        // the cache path is deleted. The result of the check is only logged.
        cacheDir = getCacheDir();
        File cache = new File(cacheDir);
        boolean check = true;
        if (cache.exists()) {
            if (!cache.isDirectory()) {
                check = cache.delete();
            }
        } else {
            check = cache.mkdirs();
        }
        TLog.d(TAG, "cache=" + cacheDir + ", check=" + check);
        // All messages run on this one looper thread. MediaPlayer callbacks use the looper of the
        // thread that created the player, so player and audioManager are used from this thread.
        thread = new HandlerThread("Music-Player");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    /**
     * stop says whether to call player.stop, and EVENT_STOP fires only when stop and isStop are
     * both true. playInternal passes (true, false) to release the previous player without an
     * event. MSG_STOP passes (true, true) to stop and report. onCompletion passes (false, true) to
     * release a finished player without stopping it or reporting EVENT_STOP. Audio focus is given
     * up even when there is no player.
     */
    private void delPlayer(boolean stop, boolean isStop) {
        if (stop && isStop) {
            onEvent(EVENT_STOP);
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            audioManager = null;
        }
        if (player == null) {
            return;
        }
        if (stop) {
            player.stop();
        }
        player.setOnPreparedListener(null);
        player.setOnCompletionListener(null);
        player.release();
        player = null;
    }

    /**
     * Returns true only when the whole body was written to cacheDir under md5(url). A HEAD request
     * runs first; a malformed URL or a failed HEAD reports ERROR_URL. The content type is only
     * logged.
     */
    private boolean download(String url) {
        URL murl;
        try {
            murl = new URL(url);
        } catch (MalformedURLException e) {
            onEvent(ERROR_URL);
            return false;
        }
        String mime;
        try {
            HttpURLConnection conn = (HttpURLConnection) murl.openConnection();
            conn.setRequestMethod("HEAD");
            conn.connect();
            mime = conn.getContentType();
        } catch (IOException e) {
            onEvent(ERROR_URL);
            return false;
        }

        String dest = Encrpyt.md5(url);
        TLog.d(TAG, "playOnline, contentType=" + mime + ", dest=" + dest);
        File file = new File(cacheDir, dest);
        try {
            HttpURLConnection conn = (HttpURLConnection) murl.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.connect();
            // Copies the body in 1024-byte chunks until read returns -1. An HTTP error status
            // makes getInputStream throw, which leads to ERROR_DOWNLOAD_FAILED.
            try (FileOutputStream out = new FileOutputStream(file); InputStream in = conn.getInputStream()) {
                byte[] data = new byte[1024];
                int read;
                while ((read = in.read(data)) > 0) {
                    out.write(data, 0, read);
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            // An empty or partial file must not be taken as cached by the next play.
            file.delete();
            onEvent(ERROR_DOWNLOAD_FAILED);
            return false;
        }
        TLog.d(TAG, "download done.");
        return true;
    }

    /**
     * Only a permanent focus loss stops playback, through a posted MSG_STOP. Transient losses are
     * ignored.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                stop();
            }
        }
    };

    /**
     * With external storage mounted, the path is under the storage root below API 23 and under the
     * app's external files dir from API 23 on. Without it, the path is under internal files. The
     * path ends in grobot/sounds, and it is null if the external files dir is unavailable.
     */
    private String getCacheDir() {
        String dir = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File parent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                parent = Environment.getExternalStorageDirectory();
            } else {
                parent = context.getExternalFilesDir("");
            }
            if (parent != null) {
                dir = parent.getAbsolutePath() + File.separator + "grobot" + "/"
                        + "sounds";
            }
        } else {
            // 手机没插sdcard
            dir = context.getFilesDir().getAbsolutePath() + File.separator
                    + "grobot" + "/" + "sounds";
        }
        return dir;
    }

    private void onEvent(int event) {
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    /**
     * Releases any previous player first, so each play starts on a new MediaPlayer with these
     * listeners. Transient audio focus is requested for each new play. prepare is synchronous and
     * blocks the player thread until the file is ready. An IOException from these steps reports
     * ERROR_PLAY_FAILED.
     */
    private void playInternal(String file) {
        delPlayer(true, false);
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        try {
            player.setDataSource(file);
            player.prepare();
            player.start();
        } catch (IOException e) {
            onEvent(ERROR_PLAY_FAILED);
        }
    }


    public void destroy() {
        // Pending messages are cleared, then the player is released on its own thread after the
        // message in progress, and the looper stops. Messages posted after quit are not delivered.
        handler.removeCallbacksAndMessages(null);
        stop();
        thread.quitSafely();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PLAY_ONLINE:
                String url = (String) msg.obj;
                // Drops play requests queued behind this one, so a burst of playOnline calls plays
                // only the earliest one still pending.
                handler.removeMessages(MSG_PLAY_ONLINE);
                String fname = Encrpyt.md5(url);
                File file = new File(cacheDir, fname);
                boolean check;
                // The cache check goes by file name. The second play of a URL finds the regular
                // file and plays it without network access. A directory with that name is removed
                // and the file downloaded again.
                if (!file.exists()) {
                    // 下载文件
                    check = download(url);
                } else if (file.isDirectory()) {
                    Files.deleteRecursive(file);
                    check = download(url);
                } else {
                    check = true;
                }
                if (check) {
                    playInternal(file.getAbsolutePath());
                }
                return true;
            case MSG_STOP:
                // Pending plays are dropped as well, so stop also cancels requests that have not
                // started.
                handler.removeMessages(MSG_PLAY_ONLINE);
                delPlayer(true, true);
                return true;
            default:
                return false;
        }
    }

    public void listener(Listener l) {
        this.listener = l;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        TLog.d(TAG, "complete");
        onEvent(EVENT_COMPLETE);
        delPlayer(false, true);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        TLog.d(TAG, "ready");
        onEvent(EVENT_READY);
    }

    /**
     * Safe to call from any thread, since only a message is posted. The URL is handled later on
     * the player thread.
     */
    public void playOnline(String url) {
        Message msg = Message.obtain();
        msg.what = MSG_PLAY_ONLINE;
        msg.obj = url;
        handler.sendMessage(msg);
    }

    public void stop() {
        Message msg = Message.obtain();
        msg.what = MSG_STOP;
        handler.sendMessage(msg);
    }

    public interface Listener {
        void onEvent(int event);
    }

}
