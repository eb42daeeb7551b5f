/*
 * Reuses LiveCertificateActivity's screen and then rewrites its two description lines. The
 * CERTIFICATE_LANGUAGE extra picks Tamil or English strings and defaults to Tamil. The first line
 * is prefixed with the examTitle extra and a hyphen.
 */
package com.sylanix.apps.tamil.gk;

import android.os.Bundle;
import android.widget.TextView;

public class CertificateActivity extends LiveCertificateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If examTitle is absent, string concatenation writes it as the text null before the
        // hyphen.
        boolean isTamil = getIntent().getBooleanExtra("CERTIFICATE_LANGUAGE", true);

        ((TextView) findViewById(R.id.txt_certificate_description_line1)).setText(getIntent().getStringExtra("examTitle") + "-" + getString(isTamil ? R.string.certificate_description_line1_tamil : R.string.certificate_description_line1_english));
        ((TextView) findViewById(R.id.txt_certificate_description_line2)).setText(isTamil ? R.string.certificate_description_line2_tamil : R.string.certificate_description_line2_english);
    }
}
