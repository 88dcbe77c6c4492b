/*
 * Shows the privacy policy by loading an HTML file bundled in the app's assets into the WebView of
 * this activity's layout.
 */
package com.example.adgraph;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        WebView webView = findViewById(R.id.webViewPrivacyPolicy);
        webView.loadUrl("file:///android_asset/privacy_policy.html");
    }
}
