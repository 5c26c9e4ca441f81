/*
 * Caches typefaces loaded from app assets in a static Hashtable keyed by asset path, so each font
 * file is read once per process; setCustomFont applies the cached or newly loaded typeface to a
 * TextView.
 */
package com.valvira.bobsUltra.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Hashtable;

public class FontCache {

    private static Hashtable<String, Typeface> fontCache = new Hashtable<>();

    public static Typeface get(String name, Context context) {
        Typeface tf = fontCache.get(name);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), name);
            } catch (Exception e) {
                // A failed load is not cached, so the next call with the same name tries the asset
                // again.
                return null;
            }
            fontCache.put(name, tf);
        }
        return tf;
    }

    public static void setCustomFont(TextView textView, String fontAsset, Context context) {
        if (fontAsset == null) {
            return;
        }
        Typeface typeface = FontCache.get(fontAsset, context);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }
}
