/*
 * Help screen that shows a bundled HTML page in a WebView, chosen by the device language, and
 * closes when closeActivity is called. Callers may pass Help_Type as fromStart or fromResult; the
 * value is read into helpType and defaults to fromStart.
 */
package com.lanririx.pianoprober;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class HelpActivity extends AppCompatActivity {
    public static final String Help_Type = "help type";
    public static final int fromStart = 1; //按钮进入帮助
    public static final int fromResult = 2; //结果页面进入帮助。

    WebView helpView;
    int helpType = fromStart;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Objects.requireNonNull(getSupportActionBar()).hide();
        Intent intent = getIntent();
        helpType = intent.getIntExtra(Help_Type,fromStart);
        helpView = findViewById(R.id.webView);
        // Every Chinese locale, whatever its region, gets the Chinese page; every other language
        // gets the English one.
        Configuration config = getResources().getConfiguration();
        String language = config.locale.getLanguage();
        if (language.equals("zh")) {
            helpView.loadUrl("file:///android_asset/help_chs.html");
        }
        else {
            helpView.loadUrl("file:///android_asset/help_en.html");
        }


    }

    public void closeActivity(View view) {
        finish();
    }
}
