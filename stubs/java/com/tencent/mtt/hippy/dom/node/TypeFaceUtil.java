package com.tencent.mtt.hippy.dom.node;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Hippy's typeface cache: a family name maps to the typeface made from its file.
 */
public class TypeFaceUtil {
    private static final Map<String, Typeface> sFonts = new HashMap<>();

    public static synchronized void addTypeface(String family, String path, int style) {
        sFonts.put(family, Typeface.create(Typeface.createFromFile(path), style));
    }

    public static synchronized Typeface getTypeface(String family) {
        return sFonts.get(family);
    }
}
