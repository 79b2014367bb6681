package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Slot booking for an "Instant Video" service. It shows the service that the chat row handed on.
 */
public class BookSlotActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        Intent in = getIntent();
        ((TextView) findViewById(R.id.detailsText)).setText(in.getStringExtra("slot_service_name")
                + "\nPrice: " + in.getStringExtra("slot_service_price")
                + "\nService: " + in.getStringExtra("slot_prod_id")
                + "\nSaas: " + in.getStringExtra("slot_saas_id"));
    }
}
