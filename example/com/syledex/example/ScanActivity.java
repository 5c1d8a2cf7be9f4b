/*
 * Builds its layout in code and gives the view and the gallery scan one SyledexConfig, made with
 * the licence listener. Camera scanning runs from onResume to onPause. Every licence answer and
 * every result is written as a line of resultsView through show.
 */
package com.syledex.example;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.syledex.Syledex;
import com.syledex.SyledexConfig;
import com.syledex.SyledexHelper;
import com.syledex.SyledexView;
import com.syledex.interfaces.SyledexResultCallback;

/**
 * The library as an app uses it: a scanning view that keeps scanning, a button that scans an
 * image from the gallery, and every result written on screen.
 */
public class ScanActivity extends FragmentActivity {

    static final String LICENSE_KEY = "YOUR-LICENSE-KEY";

    /**
     * Package-private so ExampleRun can read its text and click the button.
     */
    TextView resultsView;
    Button galleryButton;
    private SyledexView syledexView;
    private SyledexConfig config;

    // The library holds listeners and callbacks weakly: the activity keeps them.
    private final Syledex.LicenseCheckListener licenseListener =
            result -> show("Licence: code " + result.code + ", " + result.message);
    private final SyledexResultCallback cameraCallback =
            (results, images, frame) -> showResults("Camera", results);
    private final SyledexResultCallback galleryCallback =
            (results, images, frame) -> showResults("Gallery", results);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        galleryButton = new Button(this);
        galleryButton.setText("Scan from gallery");
        resultsView = new TextView(this);
        syledexView = new SyledexView(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(galleryButton);
        layout.addView(resultsView);
        layout.addView(syledexView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        config = new SyledexConfig(this, LICENSE_KEY, licenseListener);
        config.setCloseSessionOnResultEnabled(false);
        // Set in onCreate, so it is in place before onResume starts scanning with it.
        syledexView.config = config;
        // Each click passes the same config and galleryCallback; the results come back through
        // showResults labelled Gallery.
        galleryButton.setOnClickListener(v -> SyledexHelper.scanFromGallery(this, config, galleryCallback, this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        syledexView.startScanning(cameraCallback);
    }

    @Override
    protected void onPause() {
        // Scanning stops before super.onPause, the reverse of the order used in onResume.
        syledexView.stopScanning();
        super.onPause();
    }

    /**
     * Writes one line per result, for example Camera: TYPE "text" at (12, 40) (88, 40), with each
     * point rounded; an empty array writes nothing.
     */
    private void showResults(String source, Syledex.Result[] results) {
        for (Syledex.Result result : results) {
            StringBuilder line = new StringBuilder(source).append(": ").append(result.barcodeTypeName)
                    .append(" \"").append(result.textualData).append("\" at");
            for (Syledex.BKPoint point : result.location.points) {
                line.append(" (").append(Math.round(point.x)).append(", ").append(Math.round(point.y)).append(")");
            }
            show(line.toString());
        }
    }

    private void show(String line) {
        // Callbacks can arrive off the UI thread, so the append runs there; ExampleRun watches the
        // length of this text.
        runOnUiThread(() -> resultsView.append(line + "\n"));
    }
}
