/*
 * A small browser: the address typed in the field is loaded in the WebView when "Go" is tapped
 * ("http://" is added when the address has no scheme). Links open inside the WebView, and Back
 * walks the page history before it closes the screen.
 */
package com.obvorix.dlnaupnp.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvorix.dlnaupnp.R;

public class WebViewActivity extends AppCompatActivity {
    private EditText addressField;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.web_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addressField = findViewById(R.id.et_address);
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        findViewById(R.id.btn_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = addressField.getText().toString().trim();
                if (url.isEmpty()) {
                    Toast.makeText(WebViewActivity.this, R.string.web_enter_address, Toast.LENGTH_SHORT).show();
                    return;
                }
                webView.loadUrl(url.contains("://") ? url : "http://" + url);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
