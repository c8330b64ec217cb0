/*
 * Shows a splash screen, asks for storage write permission and then opens MainActivity, sometimes
 * after a full-screen interstitial ad. With the permission already granted it waits SPLASH_TIME,
 * then loads the ad when online or goes straight on when offline; the ad listener moves on when
 * loading fails or the ad closes. Without the permission it requests it, and the result callback
 * either proceeds, asks again through a rationale dialog, or offers the app's settings page. Both
 * startMainActivity and showAds return early once the activity is finishing, so late delayed calls
 * or ad callbacks open nothing.
 */
package com.obvorix.dlnaupnp.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvorix.dlnaupnp.GalleryCast;
import com.obvorix.dlnaupnp.R;
import com.obvorix.dlnaupnp.utilities.Constants;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Identifies this activity's permission request, so onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 1240;
    private InterstitialAd mInterstitialAd;
    /**
     * Every entry is checked and, when missing, requested together in checkAndRequestPermission.
     */
    private String[] appPermission = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Created before the listener is attached below; the delayed showAds call runs only after
        // onCreate returns, so the listener is already set when the ad loads.
        mInterstitialAd = new InterstitialAd(this);

        // A false result means a request is in progress; nothing is scheduled here and
        // onRequestPermissionsResult continues the flow.
        if (checkAndRequestPermission()) {
            if (Constants.isNetworkConnected(SplashScreenActivity.this)) {
                Log.e("LOG", "INTERNET");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAds();
                    }
                }, Constants.SPLASH_TIME);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startMainActivity();
                    }
                }, Constants.SPLASH_TIME);
            }
        }
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if (mInterstitialAd.isLoaded()) {
                    // Shows the ad as soon as it loads; closing it, or a failed load, leads to
                    // startMainActivity.
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                startMainActivity();
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                startMainActivity();
            }
        });
    }

    public void startMainActivity() {
        // Nothing more opens once the user has left the splash screen.
        if (isFinishing()) return;
        ((GalleryCast) getApplication()).saveDefaultImage();
        // The default image is saved through the application object before MainActivity starts,
        // and finish() removes the splash screen from the back stack.
        startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
        finish();
    }

    public void showAds() {
        // The delayed call may arrive after the user has left; this guard stops an ad from loading
        // then.
        if (isFinishing()) return;
        mInterstitialAd.setAdUnitId(Constants.ADS_ADMOB_FULLSCREEN_ID);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Returns true only when every permission is already granted; otherwise it requests the
     * missing ones and returns false. With the one storage permission denied, the list holds one
     * name and the method returns false.
     */
    public boolean checkAndRequestPermission() {
        List<String> permissionRequired = new ArrayList<>();
        for (String permission : appPermission) {
            if (ContextCompat.checkSelfPermission(this,
                    permission) != PackageManager.PERMISSION_GRANTED) {
                permissionRequired.add(permission);
            }
        }
        if (!permissionRequired.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionRequired.toArray(
                    new String[permissionRequired.size()]), PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            HashMap<String, Integer> permissionResult = new HashMap<>();
            int deniedCount = 0;
            // The permission and result arrays are parallel, so index i of both refers to one
            // permission. An empty result array leaves deniedCount at 0 and goes on to
            // MainActivity.
            for (int i = 0; i < grantResults.length; i++) {
                // Only denied permissions are collected.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionResult.put(permission[i], grantResults[i]);
                    deniedCount++;
                }
            }
            Log.d("Count", "" + deniedCount);
            if (deniedCount == 0) {
                startMainActivity();
            } else {
                // The rationale branch does not break, so each denied permission that still allows
                // asking shows its own dialog. The permanent-denial branch breaks after its first
                // dialog.
                for (Map.Entry<String, Integer> entry : permissionResult.entrySet()) {
                    String permissionName = entry.getKey();
                    // permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                        showADialog("", "This app needs Location and Storage permissions to work without any problems",
                                "Yes, Grant permissions", (dialog, i) -> {
                                    dialog.dismiss();
                                    // Asks again; the new answer comes back through this same
                                    // method.
                                    checkAndRequestPermission();
                                }, "No Exit app", (dialog, i) -> {
                                    dialog.dismiss();
                                    finish();
                                }, false);
                    } else {
                        // permission was denied permanently, so send the user to the app settings to allow it
                        showADialog("", "You have deined some permission.Allow all permissions at [Setting] > [Permissions]",
                                "Go to Settings", (dialog, i) -> {
                                    dialog.dismiss();
                                    // Opens this app's details page in system settings, and the
                                    // activity finishes rather than waiting for the user to
                                    // return.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", SplashScreenActivity.this.getPackageName(), null));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                }, "No Exit app", (dialog, i) -> {
                                    dialog.dismiss();
                                    finish();
                                }, false);
                        break;
                    }
                }
            }
        }
    }

    /*A simple AlertDialog with a positive and a negative button*/
    public AlertDialog showADialog(String title, String message, String positiveLabel, DialogInterface.OnClickListener positiveOnClick,
                                   String negativeLabel, DialogInterface.OnClickListener negativeOnClick, boolean isCancelAble) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(title);
        // Every caller shown passes false, so the dialogs close only through their two buttons.
        builder.setCancelable(isCancelAble);
        builder.setMessage(message);
        builder.setPositiveButton(positiveLabel, positiveOnClick);
        builder.setNegativeButton(negativeLabel, negativeOnClick);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive sticky mode hides the navigation bar and lays content out behind it; it is
            // reapplied each time the window regains focus, for example after a dialog or the ad
            // closes.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
