package com.tencent.up.nb.core;

import android.support.v4.app.Fragment;

/**
 * Stand-in for the NB core's page fragment: a plain support Fragment that keeps the url of its
 * pack, with no renderer.
 */
public class NBBaseFragment extends Fragment {
    public String backUrl;
}
