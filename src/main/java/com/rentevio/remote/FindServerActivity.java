package com.rentevio.remote;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts FindServerDialog; closing the dialog finishes the activity. The extra "auto_connect"
 * lets the dialog connect to the last server by itself.
 */
public class FindServerActivity extends FragmentActivity implements DialogInterface.OnDismissListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first create; after recreation the fragment manager restores the dialog, and
        // showing it again would open a second one.
        if (savedInstanceState == null) {
            FindServerDialog.newBuilder(this, getSupportFragmentManager())
                    .setAutoConnect(getIntent().getBooleanExtra("auto_connect", false))
                    .show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Skips a second finish when the dismissal came from the activity already finishing.
        if (!isFinishing()) finish();
    }
}
