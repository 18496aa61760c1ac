/*
 * Sets up the about screen: the layout, the toolbar title, the version line built from the
 * installed package's version name, and a button that opens PrivacyPolicyActivity. The banner ad
 * is loaded last.
 */
package com.tools.android.recorder.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.tools.android.recorder.R;

/**
 * The app's name and version, and the way to the privacy policy.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupToolbar(getResources().getString(R.string.about));

        // If the package lookup fails, the version line keeps whatever the layout gives it, and
        // the rest of the screen still sets up.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.textViewVersion)).setText(getString(R.string.version, versionName));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        findViewById(R.id.btnPrivacy).setOnClickListener(
                v -> startActivity(new Intent(this, PrivacyPolicyActivity.class)));

        loadBannerAd();
    }
}
