package com.tencent.up.nb.core.resdownload;

import android.os.Handler;
import android.os.Looper;

import com.tencent.up.nb.core.utils.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the NB core's resource manager. Packs live under its root as
 * <root>/<type>/<module>/<md5 of the pack's url>; <root>/<type>/index.properties keeps each
 * module's current pack and each pack's content md5 (its version). Downloads run on a thread,
 * are checked against the expected md5, and are reported to the listeners on the main thread.
 */
public class ResManager {
    private static final ResManager INSTANCE = new ResManager();

    private final List<IResDealResultListener> listeners = new ArrayList<>();
    private volatile String root = "";

    public static ResManager getInstance() {
        return INSTANCE;
    }

    public void init(String root) {
        this.root = root;
    }

    public synchronized void addListener(IResDealResultListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public synchronized void removeListener(IResDealResultListener l) {
        listeners.remove(l);
    }

    public String getLoaclResPath(String type, String name) {
        return root + File.separator + type + File.separator + name;
    }

    /**
     * @return the md5 of the url of the module's current pack, "" when it has none.
     */
    public String getLoaclResMD5(String type, String module) {
        return index(type).getProperty(module, "");
    }

    public String getLoaclResVersion(String type, String name) {
        return index(type).getProperty(name, "");
    }

    /**
     * @return true when the pack with this url and content md5 is already in place (it becomes
     * the module's current pack); false when a download started, reported to the listeners.
     */
    public boolean download(final String type, final String module, final String url, final String md5) {
        final String name = md5(url);
        final File file = new File(getLoaclResPath(type, module + File.separator + name));
        if (md5.equals(fileMD5(file))) {
            record(type, module, name, md5);
            return true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = -1;
                File temp = new File(file.getPath() + ".temp");
                try {
                    file.getParentFile().mkdirs();
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    }
                    if (md5.equals(fileMD5(temp)) && temp.renameTo(file)) {
                        record(type, module, name, md5);
                        ret = 0;
                    }
                } catch (IOException e) {
                    ret = -1;
                }
                temp.delete();
                notifyFinish(url, ret, file.getPath());
            }
        }, "nb-res-download").start();
        return false;
    }

    private void notifyFinish(final String url, final int ret, final String path) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<IResDealResultListener> copy;
                synchronized (ResManager.this) {
                    copy = new ArrayList<>(listeners);
                }
                for (IResDealResultListener l : copy) {
                    l.onResDownloadFinish(url, ret, path);
                }
            }
        });
    }

    private static String fileMD5(File file) {
        try {
            return file.isFile() ? MD5Util.getFileMD5(file.getPath()) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return MD5Util.bytesToHexString(d);
        } catch (Exception e) {
            return text;
        }
    }

    private File indexFile(String type) {
        return new File(root + File.separator + type, "index.properties");
    }

    private synchronized Properties index(String type) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(indexFile(type))) {
            p.load(in);
        } catch (IOException e) {
            // no pack yet
        }
        return p;
    }

    private synchronized void record(String type, String module, String name, String md5) {
        Properties p = index(type);
        p.setProperty(module, name);
        p.setProperty(module + File.separator + name, md5);
        File f = indexFile(type);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        } catch (IOException e) {
            // the pack stays, unrecorded
        }
    }
}
