/*
 * Drives SplashActivity through its start flow under Robolectric. The flow is an agreement dialog,
 * then a permission page in the same dialog, then the runtime permission request, and finally
 * GameActivity, with the splash finishing. Progress is kept in the AuthorityConfig preferences
 * under agree_agreement, got_permission and permission_tips, so tests seed those flags to start at
 * a later step. Helpers read dialog texts, answer the last permission request with one result for
 * every permission, and check that the game was started.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Robolectric gives each test a fresh application, so every test starts with empty preferences
     * unless it seeds them.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AuthorityConfig", Context.MODE_PRIVATE);
    }

    private static SplashActivity launch() {
        // setup() runs the lifecycle through resume and makes the activity visible, so the
        // start-up dialog or permission request already exists on return.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Answers the permission request the activity made, every permission with the same result. */
    private static void answerPermissions(SplashActivity a, int result) {
        // If the activity has made no request yet, req is null and the next line fails with a
        // NullPointerException.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // The request must contain exactly SplashActivity.PERMISSIONS, in the same order.
        assertEquals(Arrays.asList(SplashActivity.PERMISSIONS), Arrays.asList(req.requestedPermissions));
        int[] results = new int[req.requestedPermissions.length];
        Arrays.fill(results, result);
        // The callback is called by hand with the recorded request code, so the activity sees the
        // code it asked with.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
    }

    private static void assertGameStarted(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // The started intent must name GameActivity, and the splash must be finishing.
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void firstStartAgreementThenPermissionsThenGame() {
        SplashActivity a = launch();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Prints the first screen's texts to the test output; nothing about them is asserted.
        System.out.println("First screen:\n" + text(d, R.id.agreement_title) + "\n" + text(d, R.id.agreement_content)
                + "\n" + text(d, R.id.agreement_content1) + "\n[" + text(d, R.id.refuse_button) + "] ["
                + text(d, R.id.confirm_button) + "]");
        // The permission list stays hidden while the agreement is shown.
        assertEquals(View.GONE, d.findViewById(R.id.permission_list).getVisibility());

        // The first confirm saves the agreement flag and turns the same dialog into the permission
        // page without requesting anything yet.
        d.findViewById(R.id.confirm_button).performClick();
        assertTrue(prefs().getBoolean("agree_agreement", false));
        assertEquals(a.getString(R.string.permission_title), text(d, R.id.agreement_title));
        assertEquals(View.VISIBLE, d.findViewById(R.id.permission_list).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.agreement_content1).getVisibility());
        assertNull(shadowOf(a).getLastRequestedPermission());

        // The second confirm saves got_permission and dismisses the dialog, and only then is the
        // system permission request made.
        d.findViewById(R.id.confirm_button).performClick();
        assertTrue(prefs().getBoolean("got_permission", false));
        assertFalse(d.isShowing());
        answerPermissions(a, PackageManager.PERMISSION_GRANTED);
        assertGameStarted(a);
    }

    @Test
    public void relaunchOpensAtPermissionPage() {
        // commit() writes synchronously, so the flag is stored before the activity reads it during
        // launch.
        prefs().edit().putBoolean("agree_agreement", true).commit();
        SplashActivity a = launch();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.permission_title), text(d, R.id.agreement_title));
        assertEquals(View.VISIBLE, d.findViewById(R.id.permission_list).getVisibility());
        // Each permission row has its own name view, found through the row's id.
        TextView mic = d.findViewById(R.id.permission_mic).findViewById(R.id.name);
        assertEquals(a.getString(R.string.permission_mic), mic.getText().toString());
    }

    @Test
    public void bothFlagsSavedGoesStraightOn() {
        prefs().edit().putBoolean("agree_agreement", true).putBoolean("got_permission", true).commit();
        SplashActivity a = launch();
        // With both flags set no dialog is shown at all, and the permission request is made
        // straight away.
        assertNull(ShadowDialog.getLatestDialog());
        answerPermissions(a, PackageManager.PERMISSION_GRANTED);
        assertGameStarted(a);
    }

    @Test
    public void refuseShowsTipsAndBackHidesThem() {
        launch();
        Dialog d = ShadowDialog.getLatestDialog();
        View tips = d.findViewById(R.id.tips_layout);
        assertEquals(View.GONE, tips.getVisibility());
        // Refusing keeps the dialog open and shows the tips layout, and the tips' refuse button
        // hides it again.
        d.findViewById(R.id.refuse_button).performClick();
        assertEquals(View.VISIBLE, tips.getVisibility());
        d.findViewById(R.id.tips_refuse_btn).performClick();
        assertEquals(View.GONE, tips.getVisibility());
    }

    @Test
    public void eachLinkCoversItsDocumentAndOpensItsPage() {
        launch();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView content = d.findViewById(R.id.agreement_content1);
        View web = d.findViewById(R.id.web_layout);
        WebView webView = d.findViewById(R.id.web_view);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // There are exactly four links, and each covers one document title in 《》 brackets with no
        // nested brackets.
        assertEquals(4, spans.length);
        String lastUrl = null;
        for (ClickableSpan span : spans) {
            String name = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            assertTrue(name, name.matches("《[^《》]+》"));
            // Each click shows the web layout and must load a different URL from the link before
            // it. Back then hides the layout again.
            span.onClick(content);
            assertEquals(View.VISIBLE, web.getVisibility());
            String url = shadowOf(webView).getLastLoadedUrl();
            assertFalse(url.equals(lastUrl));
            lastUrl = url;
            d.findViewById(R.id.web_back).performClick();
            assertEquals(View.GONE, web.getVisibility());
        }
        // The last span visited must have loaded this page.
        assertEquals("https://rules.example/rule/202411110002", lastUrl);
        spans[0].onClick(content);
        // While the web page is open, the dialog consumes the back key: it returns true, hides the
        // web layout and stays showing.
        assertTrue(d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(d.isShowing());
    }

    @Test
    public void deniedPermissionsShowTipsOnceAndCancelStartsGame() {
        // Both flags are set so the dialog is skipped, and the denial is the first thing the user
        // meets.
        prefs().edit().putBoolean("agree_agreement", true).putBoolean("got_permission", true).commit();
        SplashActivity a = launch();
        answerPermissions(a, PackageManager.PERMISSION_DENIED);
        // A denial shows the tips dialog and stores permission_tips, and the activity waits
        // instead of finishing.
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        assertTrue(prefs().getBoolean("permission_tips", false));
        assertFalse(a.isFinishing());
        tips.findViewById(R.id.cancel_button).performClick();
        assertFalse(tips.isShowing());
        assertGameStarted(a);

        // On the second launch permission_tips is already true, so no new dialog is made. The
        // latest dialog is still the first one, and the game starts at once.
        SplashActivity again = launch();
        answerPermissions(again, PackageManager.PERMISSION_DENIED);
        assertSame(tips, ShadowDialog.getLatestDialog());
        assertGameStarted(again);
    }

    @Test
    public void tipsSettingsOpensAppDetailsAndReturnStartsGame() {
        prefs().edit().putBoolean("agree_agreement", true).putBoolean("got_permission", true).commit();
        SplashActivity a = launch();
        answerPermissions(a, PackageManager.PERMISSION_DENIED);
        // The settings button starts this package's app-details screen for a result, with request
        // code 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.setting_button).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.evrivel.ue4", settings.intent.getDataString());
        assertEquals(1, settings.requestCode);
        assertFalse(a.isFinishing());
        // Any result for that request, here RESULT_CANCELED, leads on to the game.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertGameStarted(a);
    }
}
