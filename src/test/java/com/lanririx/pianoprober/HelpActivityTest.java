/*
 * Checks that the help screen's WebView is given the help page that matches the locale qualifier
 * Robolectric runs with (help_en for en, help_chs for zh-rTW), and that the close button finishes
 * the activity.
 */
package com.lanririx.pianoprober;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /**
     * Reads back, through the Robolectric shadow, the URL last passed to the WebView's loadUrl;
     * the page itself is not rendered, so only the chosen file is checked.
     */
    private static String loadedPage(HelpActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    @Config(qualifiers = "en")
    public void englishLocaleLoadsEnglishPageAndCloseFinishes() {
        HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
        // The asset URL must match exactly, scheme and folder included, so a change of file name
        // or folder breaks this assertion.
        assertEquals("file:///android_asset/help_en.html", loadedPage(activity));

        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void chineseLocaleLoadsChinesePage() {
        HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
        assertEquals("file:///android_asset/help_chs.html", loadedPage(activity));
    }
}
