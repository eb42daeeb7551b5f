/*
 * Opens the link carried by a tapped push notification: it reads the targetLink extra, shows a
 * layout, then starts a view intent. A link beginning with http in any letter case opens as is.
 * Any other non-empty value is appended to the play_store_direct_url string resource. A null or
 * empty link relaunches this app through its own launch intent.
 */
package com.sylanix.apps.tamil.gk.fcm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sylanix.apps.tamil.gk.R;

public class FCMHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_fcm_push);

        Intent intent = getIntent();
        String targetLink = intent.getStringExtra("targetLink");
        if (targetLink != null && targetLink.length() != 0) {
            if (targetLink.toLowerCase().startsWith("http")) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(targetLink)));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(getString(R.string.play_store_direct_url) + targetLink)));
            }
        } else {
            startActivity(getPackageManager().getLaunchIntentForPackage(
                    getPackageName()));
        }
    }
}
