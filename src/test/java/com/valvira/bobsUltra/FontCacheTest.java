/*
 * Checks FontCache, which loads typefaces from asset paths. A found asset yields the same Typeface
 * instance on repeated gets, and setCustomFont applies that instance. A missing asset yields null
 * on each lookup, and setCustomFont leaves the view's typeface as it was.
 */
package com.valvira.bobsUltra;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.valvira.bobsUltra.utility.FontCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aFoundAssetIsLoadedOnceAndCached() {
        Typeface first = FontCache.get("fonts/NotoMono-Regular.ttf", context);
        assertNotNull(first);
        // assertSame checks identity, so a second load of the asset would fail here.
        assertSame(first, FontCache.get("fonts/NotoMono-Regular.ttf", context));
        TextView view = new TextView(context);
        FontCache.setCustomFont(view, "fonts/NotoMono-Regular.ttf", context);
        assertSame(first, view.getTypeface());
    }

    @Test
    public void aMissingAssetIsNullNotCachedAndLeavesTheViewAsItWas() {
        assertNull(FontCache.get("fonts/missing.ttf", context));
        // A repeated lookup of the missing path also returns null.
        assertNull(FontCache.get("fonts/missing.ttf", context));
        TextView view = new TextView(context);
        Typeface before = view.getTypeface();
        FontCache.setCustomFont(view, "fonts/missing.ttf", context);
        assertSame(before, view.getTypeface());
    }
}
