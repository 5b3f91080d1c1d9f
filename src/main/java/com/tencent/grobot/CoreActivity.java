/*
 * Shows the NB page of the business that SessionBusiness.jump last opened, in a full activity. It
 * adds an NBBaseFragment to the content view and hands it to that business through afterLoaded.
 * While alive, the activity is registered in AppContexts under TYPE_CORE, which lets
 * SessionBusiness.closeSession find and finish it.
 */
package com.tencent.grobot;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.SessionBusiness;
import com.tencent.grobot.system.AppContexts;
import com.tencent.up.nb.core.NBBaseFragment;

/**
 * 在新页面中展示会话的 NB 内容.
 */
public class CoreActivity extends FragmentActivity {
    private SessionBusiness<?> business;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContexts.put(AppContexts.TYPE_CORE, this);
        business = SessionBusiness.opened();
        Session session = getIntent().getParcelableExtra("session");
        NBBaseFragment fragment = new NBBaseFragment();
        // A missing "session" extra gives an empty backUrl rather than null.
        fragment.backUrl = session == null ? "" : session.url();
        // commitNow attaches the fragment synchronously, so it is already added when afterLoaded
        // receives it.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, business.tag())
                .commitNow();
        business.afterLoaded(true, fragment);
    }

    @Override
    public void onBackPressed() {
        if (!business.onBackPressed(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The slot is cleared only if it still points to this instance, so a newer CoreActivity
        // that registered before this one was destroyed is not removed.
        if (AppContexts.get(AppContexts.TYPE_CORE) == this) {
            AppContexts.delete(AppContexts.TYPE_CORE);
        }
        super.onDestroy();
    }
}
