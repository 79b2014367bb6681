package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules and branches that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AssistantRulesTest {

    Patient patient;

    @After
    public void stop() {
        patient.stop();
    }

    List<String> rowsFrom(int n) {
        List<String> rows = patient.rows();
        return rows.subList(n, rows.size());
    }

    @Test
    public void savingModeStartsOnALowerCaseValueWordAndEndsOnTheErrorPath() throws Exception {
        patient = new Patient(true);
        patient.type("my weight is 72");
        // Saving mode stays set after the record is saved, so the next query goes through the
        // error path, which shows the agent's speech and clears it.
        patient.type("show my weight");
        assertEquals(Arrays.asList("My weight is 72", "Your weight of 72 has been saved.", "Show my weight",
                "Here are your weight records."), rowsFrom(1));

        // "contains" is case-sensitive: "Weight 70" is saved through the router, not in saving
        // mode, so the records are listed at once.
        patient.type("Weight 70");
        patient.type("show my weight");
        List<String> rows = rowsFrom(5);
        assertEquals("Your weight of 70 has been saved.", rows.get(1));
        assertEquals(7, rows.size());
        assertEquals(Arrays.asList("Weight (kg) | 72", "Weight (kg) | 70"),
                Arrays.asList(rows.get(5).substring(0, 16), rows.get(6).substring(0, 16)));
    }

    @Test
    public void anEmptyBoxTurnsTheButtonBackToVoiceAndADeniedMicrophoneIsToldOf() throws Exception {
        patient = new Patient(true);
        EditText box = patient.activity.findViewById(R.id.aiMessageBox);
        box.setText("hello");
        box.setText("");
        patient.tapSendButton();
        assertEquals(1, patient.rows().size());
        patient.answerPermission(false);
        assertEquals("You have to give the microphone permission to talk to the assistant", patient.newToast());
    }

    @Test
    public void servicesWithoutSlotsGetNoRowAndADoctorWithoutServicesIsSaidSo() throws Exception {
        patient = new Patient(true);
        patient.type("book a consultation");
        patient.tap(3);
        assertEquals(Arrays.asList("Here is what I found for your consultation.",
                "Type | Price | Slot | Chat | Rs. 250 | Answer within 12 hours"), rowsFrom(6));
        patient.tap(4);
        assertEquals(Arrays.asList("Here is what I found for your consultation.", "No Service Available Yet"), rowsFrom(8));
    }

    @Test
    public void onlyVideoAndChatAreCalledConsultsAndChatKeepsItsSlotText() throws Exception {
        patient = new Patient(true);
        patient.type("book a consultation");
        patient.tap(5);
        Intent clinic = patient.tap(8).getIntent();
        assertEquals("Clinic", clinic.getStringExtra("slot_service"));
        assertEquals("04:00", clinic.getStringExtra("time_slot"));
        assertEquals(2, clinic.getIntExtra("common_serivce_id", 0));

        Activity chat = patient.tap(10);
        Intent in = chat.getIntent();
        assertEquals("Chat Consult", in.getStringExtra("slot_service"));
        assertEquals("Answer within 24 hours", in.getStringExtra("time_slot"));
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new Date()), in.getStringExtra("date"));
        assertNull(in.getStringExtra("end_time_slot"));
        assertNull(shadowOf(patient.activity).getNextStartedActivity());
    }
}
