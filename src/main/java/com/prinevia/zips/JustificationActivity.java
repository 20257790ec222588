/*
 * Shows the justification layout and simply finishes when continue is tapped; ZipsApp passes this
 * class to ZDetectionConfiguration, from which ZipsApp.getJustificationIntent asks for the intent.
 */
package com.prinevia.zips;

import android.app.Activity;
import android.os.Bundle;


/**
 * Explains why the app asks for the VPN consent that follows.
 */
public class JustificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_justification);
        findViewById(R.id.justification_continue).setOnClickListener(view -> finish());
    }
}
