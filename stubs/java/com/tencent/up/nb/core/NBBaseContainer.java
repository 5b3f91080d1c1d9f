package com.tencent.up.nb.core;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the NB core's page view: a plain FrameLayout that keeps the url of its pack, with
 * no renderer.
 */
public class NBBaseContainer extends FrameLayout {
    public String backUrl;

    public NBBaseContainer(Context context) {
        super(context);
    }
}
