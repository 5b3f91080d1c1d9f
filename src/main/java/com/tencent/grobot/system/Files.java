/*
 * Resolves storage locations: recursive deletion, an app-private folder created on demand,
 * resource paths looked up through ResManager under the "jsbundle" type, and an "nb" root placed
 * under a partition folder on external or internal storage. The partition id is shared static
 * state. getPathRootDir reads it, and setPatitionId changes it only while it still holds its
 * "game" default or is empty. Several methods return null when AppContexts.host() has no context.
 */
package com.tencent.grobot.system;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;

public class Files {
    private static final String TAG = "Files";
    private static String mPatitionId = "game"; // 默认的分区ID

    private Files() {
    }

    public static void deleteRecursive(File f) {
        // Children are removed first because File.delete fails on a non-empty directory; if
        // listFiles returns null, only the final delete is tried.
        if (f.isDirectory()) {
            final File[] files = f.listFiles();
            if (files != null) {
                for (final File cf : files) {
                    deleteRecursive(cf);
                }
            }
        }
        // The delete result is ignored, so a file that cannot be removed stays without any signal.
        f.delete();
    }

    public static String getInnerFilesDir(final String folder) {
        final Context ctx = AppContexts.host();
        if (ctx == null) {
            TLog.d(TAG, "getInnerFilesDir, context is null");
            return null;
        }
        // For example, folder "grobot/font" gives "<filesDir>/grobot/font".
        final String path = ctx.getFilesDir().getAbsolutePath() + File.separator + folder;
        final File dir = new File(path);
        if (dir.exists()) {
            // A plain file sitting at the path is removed so the directory can be created; the
            // path is returned whether or not mkdirs succeeds.
            if (!dir.isDirectory()) {
                //删除本地文件，避免异常数据。
                Files.deleteRecursive(dir);
                dir.mkdirs();
            }
        } else {
            dir.mkdirs();
        }
        return path;
    }

    public static String getLocalFilePath(String bId, String fName) {
        // Looks up bId/fName inside the "jsbundle" resources.
        return ResManager.getInstance().getLoaclResPath("jsbundle", bId + File.separator + fName);
    }

    public static String getLocalNBPackagePath() {
        // The "current_session" session's module names the folder, with that module's stored MD5
        // as the subfolder; without that session, the "GRobotSDK" module is used the same way.
        Session gameSession = Sessions.get("current_session");
        if (gameSession != null) {
            return ResManager.getInstance().getLoaclResPath("jsbundle",
                    gameSession.moduleId() + File.separator + ResManager.getInstance().getLoaclResMD5("jsbundle", gameSession.moduleId()));
        }
        return ResManager.getInstance().getLoaclResPath("jsbundle",
                "GRobotSDK" + File.separator + ResManager.getInstance().getLoaclResMD5("jsbundle", "GRobotSDK"));
    }

    /**
     * 获取nb包文件目录路径
     */
    public static String getNBPath() {
        return getPathRootDir("/nb/");
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static String getPathRootDir(final String datadir) {
        final Context ctx = AppContexts.host();
        if (ctx == null) {
            return null;
        }
        String path = null;
        // Mounted external storage is preferred; if getExternalFilesDir then returns null, the
        // result is null rather than an internal-storage path.
        if (isSDCardExistAndCanWrite()) {
            final File dir = ctx.getExternalFilesDir(null);
            if (dir != null)
                path = dir.getAbsolutePath() + File.separator + mPatitionId + datadir;
        } else {
            // With the default partition and "/nb/", this yields "<filesDir>/game/nb/".
            path = ctx.getFilesDir().getAbsolutePath() + File.separator + mPatitionId + datadir;
        }
        return path;
    }

    public static boolean isSDCardExistAndCanWrite() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void setPatitionId(String partitionId) {
        // Only the first change away from the default takes effect: after setPatitionId("a"), a
        // later setPatitionId("b") is ignored. Setting an empty or null id leaves the field open
        // to be set again.
        if (TextUtils.isEmpty(mPatitionId) || "game".equals(mPatitionId)) {
            mPatitionId = partitionId;
        }
    }
}
