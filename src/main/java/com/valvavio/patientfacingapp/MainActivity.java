/*
 * Opens the app with the assistant tab placed in mainContainer.
 */
package com.valvavio.patientfacingapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The start. It shows the assistant tab.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On re-creation the fragment manager restores the tab by itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mainContainer, new AssistanceTabActivity())
                    .commit();
        }
    }
}
