/*
 * Launch screen that gates entry to GameActivity behind a consent flow and a runtime permission
 * request. onCreate passes the stored "agree_agreement" and "got_permission" flags from the
 * "AuthorityConfig" preferences, plus the is_oversea resource flag, to AuthorityHelper.
 * finishAuthorityFlow closes the helper's dialog and asks for PERMISSIONS with request code 0. The
 * permission result either shows the helper's tips dialog or goes straight to the game, and a
 * result for request code 1 in onActivityResult also starts the game.
 */
package com.evrivel.ue4;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Launcher: runs the consent flow of AuthorityHelper, asks for the runtime permissions, then
 * starts the game activity.
 */
public class SplashActivity extends Activity {
    static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.RECORD_AUDIO};

    private AuthorityHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new AuthorityHelper(this, true);
        SharedPreferences prefs = getSharedPreferences("AuthorityConfig", Context.MODE_PRIVATE);
        helper.tryShowAuthorityDialog(prefs.getBoolean("agree_agreement", false),
                prefs.getBoolean("got_permission", false),
                getResources().getBoolean(R.bool.is_oversea));
    }

    public void finishAuthorityFlow() {
        helper.toggleAuthorityDialog(false);
        requestPermissions(PERMISSIONS, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One denied permission is enough to show the tips dialog, but only while
        // "permission_tips" is false. Once it is true, denials are ignored and the game starts. An
        // empty grantResults, as from a cancelled request, skips the loop and starts the game.
        // Returning after the dialog leaves the game unstarted here.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED
                    && !getSharedPreferences("AuthorityConfig", Context.MODE_PRIVATE)
                    .getBoolean("permission_tips", false)) {
                helper.showPermissionTipsDialog();
                return;
            }
        }
        forceStartGameActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            forceStartGameActivity();
        }
    }

    public void forceStartGameActivity() {
        startActivity(new Intent(this, GameActivity.class));
        // finish removes the splash from the back stack, so Back from the game does not return
        // here.
        finish();
    }
}
