/*
 * Shows the bundled help PDF in a scrollable viewer under a toolbar, and the toolbar's up arrow
 * closes the screen. onCreate installs the toolbar as the action bar before enabling the up arrow,
 * and onOptionsItemSelected answers that arrow by finishing.
 */
package com.obvorix.dlnaupnp.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvorix.dlnaupnp.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

public class HelpActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private PDFView pdfView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Help");

        // The up arrow is enabled on the action bar that this call installs, so the two steps must
        // stay in this order.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pdfView = findViewById(R.id.pdfv);
        // Loads help.pdf from the app assets with a 10-unit gap between pages and a draggable
        // scroll handle, fitting each page to both width and height.
        pdfView.fromAsset("help.pdf")
                .enableAnnotationRendering(true)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10)
                .pageFitPolicy(FitPolicy.BOTH)
                .load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the id the up arrow reports; every other item falls through to the
        // default handling.
        if(id == android.R.id.home){
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
