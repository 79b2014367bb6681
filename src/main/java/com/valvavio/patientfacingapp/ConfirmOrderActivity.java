/*
 * Shows one booked service as a single block of text built from the Intent extras: name, date,
 * time range, price and three ids, with a default of 0 for the missing int id.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Confirms the booking of a service picked in the chat, as the chat row handed it on.
 */
public class ConfirmOrderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        Intent in = getIntent();
        // A chat consult arrives without an end time, so a null here must add no " - " suffix at
        // all, leaving the slot text alone.
        String endTimeSlot = in.getStringExtra("end_time_slot");
        ((TextView) findViewById(R.id.detailsText)).setText(in.getStringExtra("slot_service")
                + "\n" + in.getStringExtra("date")
                + "\n" + in.getStringExtra("time_slot") + (endTimeSlot == null ? "" : " - " + endTimeSlot)
                + "\nPrice: " + in.getStringExtra("price")
                + "\nService: " + in.getStringExtra("slot_prod_id") + " / " + in.getStringExtra("slot_service_id")
                + " / " + in.getIntExtra("common_serivce_id", 0));
    }
}
