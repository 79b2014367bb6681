package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Confirms a medicine order for the prescription or the last order that the chat card handed on.
 */
public class MedicineOrderConfirmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        Intent in = getIntent();
        ((TextView) findViewById(R.id.detailsText)).setText("Record: " + in.getStringExtra("RecordId")
                + "\n" + in.getStringExtra("RecordImg")
                + "\nDeliver to: " + in.getStringExtra("Name") + ", " + in.getStringExtra("Phone")
                + "\n" + in.getStringExtra("Address") + " (" + in.getStringExtra("AddressId") + ")");
    }
}
