package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.NetworkDispatcher;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One test for each thing the assistant does for the patient, through MainActivity and the
 * stand-ins of stubs/, then the rules those tests rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {

    /**
     * Only the start of the help text is fixed; tests compare with startsWith, so the list of
     * abilities after it can change freely.
     */
    static final String HELP = "Hi, I am your health assistant.\n\nYou can ask me to:";

    /**
     * Every test assigns it first, since stop uses it after each test.
     */
    Patient patient;

    @After
    public void stop() {
        // Frees the port and server threads; the next Patient overwrites the static
        // AppConfigClass.server.
        patient.stop();
    }

    /** The rows from n on. */
    List<String> rowsFrom(int n) {
        List<String> rows = patient.rows();
        // subList views the list just read, e.g. with 4 rows rowsFrom(1) gives rows 1 to 3.
        return rows.subList(n, rows.size());
    }

    @Test
    public void openingTheAssistantShowsTheHelpTextOfTheUsersLanguage() throws Exception {
        patient = new Patient(true);
        List<String> rows = patient.rows();
        // Patient waits for the chat to settle, so a single row means no answer besides the
        // greeting arrived.
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith(HELP));
    }

    @Test
    public void askingForHelpInAnyCaseShowsTheHelpWithoutTheAgent() throws Exception {
        patient = new Patient(true);
        long dispatchers = volleyDispatchers();
        // Upper case checks that help is recognised whatever the letter case.
        patient.type("HELP");
        List<String> rows = rowsFrom(1);
        assertEquals("HELP", rows.get(0));
        // Exactly one answer follows the echoed query, so no agent speech row was added.
        assertEquals(2, rows.size());
        assertTrue(rows.get(1).startsWith(HELP));
        // The tab's one request queue serves the request: no dispatcher threads are added.
        assertEquals(dispatchers, volleyDispatchers());
    }

    /**
     * Counts live Volley NetworkDispatcher threads; each started RequestQueue adds its own fixed
     * set, so the count grows with every new queue.
     */
    static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void showingRecordsListsEachStoredRecordWithTheFieldsOfTheViewPref() throws Exception {
        patient = new Patient(true);
        patient.type("show my weight");
        // The echoed query gets a capital first letter; each stored record is one row of label and
        // value pairs.
        assertEquals(Arrays.asList("Show my weight", "Weight (kg) | 74.5 | Date | 2026-10-05",
                "Weight (kg) | 73.2 | Date | 2026-11-02"), rowsFrom(1));
    }

    @Test
    public void aRecordWithoutAValueIsAskedForThenSavedAndListed() throws Exception {
        patient = new Patient(true);
        // The query names a kind but no number, so the assistant asks for the value; the bare
        // number in the next query completes that pending record.
        patient.type("my fasting glucose");
        patient.type("110");
        assertEquals(Arrays.asList("My fasting glucose", "What is your fasting glucose value?", "110",
                "Your glucose of 110 has been saved."), rowsFrom(1));
        patient.type("show my glucose");
        List<String> rows = patient.rows();
        // Only the fixed start is compared, since the saved date is the day of the run.
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith("Glucose (mg/dL) | 110 | Taken | fasting | Date | "));
    }

    @Test
    public void bookingListsTheDoctorsSortedByFirstName() throws Exception {
        patient = new Patient(true);
        patient.type("book a consultation");
        // Three doctors sorted by first name take rows 3, 4 and 5, each tappable.
        assertEquals(Arrays.asList("Book a consultation", "Who would you like to consult?",
                "Name | Specialist | Anita | General Physician", "Name | Specialist | Meera | Dermatologist",
                "Name | Specialist | Rohan | Cardiologist"), rowsFrom(1));
    }

    @Test
    public void pickingADoctorListsTheServicesThatCanBeBooked() throws Exception {
        patient = new Patient(true);
        patient.type("book a consultation");
        // Row 5 is the third doctor; the speech row is 6 and the services follow from 7.
        patient.tap(5);
        // Instant Video shows Check Now and Chat its answer time where the others show a date and
        // time.
        assertEquals(Arrays.asList("Here is what I found for your consultation.",
                "Type | Price | Slot | Video | Rs. 600 | 05-01-2027 12:30",
                "Type | Price | Slot | Clinic | Rs. 800 | 06-01-2027 04:00",
                "Type | Price | Slot | Instant Video | Rs. 900 | Check Now",
                "Type | Price | Slot | Chat | Rs. 300 | Answer within 24 hours"), rowsFrom(6));
    }

    @Test
    public void openingAServiceStartsTheBookingScreenWithTheRowsValues() throws Exception {
        patient = new Patient(true);
        patient.type("book a consultation");
        patient.tap(5);
        // Row 7 is the Video service; tapping it opens the confirm screen with the row's values.
        Activity confirm = patient.tap(7);
        Intent in = confirm.getIntent();
        assertEquals(ConfirmOrderActivity.class, confirm.getClass());
        // The row's day-first date is handed on reformatted with the month's name.
        assertEquals("Jan 05, 2027", in.getStringExtra("date"));
        assertEquals("12:30", in.getStringExtra("time_slot"));
        // The row shows only the start time, yet the extras carry the end as well.
        assertEquals("12:45", in.getStringExtra("end_time_slot"));
        assertEquals("Rs. 600", in.getStringExtra("price"));
        assertEquals("Video Consult", in.getStringExtra("slot_service"));
        assertEquals("31", in.getStringExtra("slot_prod_id"));
        assertEquals("301", in.getStringExtra("slot_service_id"));
        assertEquals(1, in.getIntExtra("common_serivce_id", 0));
        assertEquals(Arrays.asList("Video Consult\nJan 05, 2027\n12:30 - 12:45\nPrice: Rs. 600\nService: 31 / 301 / 1"),
                Patient.texts(confirm.findViewById(android.R.id.content)));

        // Row 9, Instant Video, opens the slot screen instead, with price and ids but no date or
        // time.
        Activity slots = patient.tap(9);
        assertEquals(BookSlotActivity.class, slots.getClass());
        assertEquals(Arrays.asList("Instant Video Consult\nPrice: Rs. 900\nService: 33\nSaas: 10"),
                Patient.texts(slots.findViewById(android.R.id.content)));
    }

    @Test
    public void orderingMedicinesShowsAPrescriptionCardEachAndTheLastOrder() throws Exception {
        patient = new Patient(true);
        patient.type("order my medicines");
        // The prescription cards follow the query row at once, with no speech row before them.
        List<String> rows = rowsFrom(2);
        // Each card is numbered by its place among all of them, 1/2 and 2/2.
        assertEquals("1/2 | Doctor | Dr. Anita | Date | 2026-09-14 | Medicines | Metformin 500 mg, twice a day"
                + " | 14 Lake View Road, Pune 411001 | Asha Rao | 9876543210", rows.get(0));
        // A prescription without medicines shows NA; the rest of that card is not checked.
        assertTrue(rows.get(1), rows.get(1).startsWith("2/2 | Doctor | Dr. Rohan | Date | 2026-11-20 | Medicines | NA | "));
        // The last order's date and time share one text with a line break between them.
        assertTrue(rows.get(2), rows.get(2).startsWith("Here is your last order. Please click it if you want to repeat it"
                + " | Order No. | 5521 | Date | 21/11/2026 \n18:42 | Status | Out For Delivery | "));

        // Row 3 is the second prescription card; its record and the delivery address and contact
        // go to the order screen.
        Activity order = patient.tap(3);
        assertEquals(MedicineOrderConfirmActivity.class, order.getClass());
        assertEquals("8802", order.getIntent().getStringExtra("RecordId"));
        assertEquals(Arrays.asList("Record: 8802\nrecords/8802.jpg\nDeliver to: Asha Rao, 9876543210\n"
                + "14 Lake View Road, Pune 411001 (41)"), Patient.texts(order.findViewById(android.R.id.content)));
    }

    @Test
    public void aDelayIsOfferedAndTheDoctorInformed() throws Exception {
        patient = new Patient(true);
        patient.type("I am running late by 10 minutes");
        // The delay card lists today's appointments and the parsed delay of 10 min, with both
        // buttons shown.
        assertEquals("You have appointments today with Dr. Rohan at 11:00, Dr. Anita at 16:30. You are running"
                + " 10 min late. | Inform the doctor | Cancel the appointments", rowsFrom(2).get(0));
        patient.inform(2);
        // The answer's status "1" hides the buttons.
        assertEquals(Arrays.asList("Your doctors know that you are running 10 min late."), rowsFrom(3));
    }

    @Test
    public void cancellingTheDelayedAppointmentsCancelsEachOnceOnly() throws Exception {
        patient = new Patient(true);
        patient.type("I am running late by 10 minutes");
        // A wait row, then a success row; CANCEL_QUIET_MS lets the spaced cancellations all finish
        // first.
        patient.cancelAppointments(2);
        assertEquals(Arrays.asList("Please wait while we cancel your appointments..",
                "Appointments have been cancelled successfully"), rowsFrom(3));
        // Consumes any toast of the first cancel so the next assert sees only a new one.
        patient.newToast();

        // A second tap on the same card finds nothing left to cancel: a toast appears and the chat
        // keeps its six rows.
        patient.cancelAppointments(2);
        assertEquals("The appointment could not be cancelled", patient.newToast());
        assertEquals(6, patient.rows().size());

        // No appointment is open any more, so a new delay gets a plain answer instead of a card.
        patient.type("I am running late by 1 hour");
        assertEquals(Arrays.asList("I am running late by 1 hour", "You have no open appointments today."), rowsFrom(6));
    }

    @Test
    public void spokenWordsGoTheWayOfTypedOnesOnceTheMicrophoneIsAllowed() throws Exception {
        patient = new Patient(true);
        // tapMic empties the box and taps send, which starts voice and asks for RECORD_AUDIO;
        // Patient grants it.
        patient.tapMic();
        ImageView button = patient.activity.findViewById(R.id.aiSend);
        // While listening the button shows the close icon, read back through its bitmap's resource
        // id.
        assertEquals(R.drawable.ic_close, shadowOf(((BitmapDrawable) button.getDrawable()).getBitmap()).getCreatedFromResId());
        // The recognized words take the same path as typed ones and give the same rows.
        patient.say("show my weight");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(patient.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Arrays.asList("Show my weight", "Weight (kg) | 74.5 | Date | 2026-10-05",
                "Weight (kg) | 73.2 | Date | 2026-11-02"), rowsFrom(1));
    }

    @Test
    public void withoutSignInTheRouterAsksToSignIn() throws Exception {
        // Patient(false) leaves loginToken null, so the router answers with the sign-in message
        // and lists no records.
        patient = new Patient(false);
        patient.type("show my weight");
        assertEquals(Arrays.asList("Show my weight", "You Need To Sign In First To Use Our AI"), rowsFrom(1));
    }

    @Test
    public void wordsThatNoIntentMatchesGetTheAgentsFallbackSpeech() throws Exception {
        patient = new Patient(true);
        patient.type("what is the weather");
        // No keyword matches, so the fallback speech, quoting the raw text, becomes the answer.
        assertEquals(Arrays.asList("What is the weather",
                "Sorry, I can't help with \"what is the weather\". Type or say help to see what I can do."), rowsFrom(1));
    }

    // The rules and branches that the jobs rest on.

    @Test
    public void savingModeGoesOnWhileAValueIsAskedForAndEndsOnTheErrorPath() throws Exception {
        patient = new Patient(true);
        // A record kind with no number turns saving mode on while the value is asked for.
        patient.type("my weight");
        // Saving mode stays set while the agent asks for the value, so a query of another kind
        // goes through the error path, which shows the agent's speech and clears it.
        patient.type("show my weight");
        // With saving mode cleared by the error path, the same query now lists the records.
        patient.type("show my weight");
        assertEquals(Arrays.asList("My weight", "What is your weight value?", "Show my weight",
                "Here are your weight records.", "Show my weight", "Weight (kg) | 74.5 | Date | 2026-10-05",
                "Weight (kg) | 73.2 | Date | 2026-11-02"), rowsFrom(1));

        // "contains" is case-sensitive: "Weight" goes to the router, not into saving mode, so the
        // next query lists the records at once.
        patient.type("Weight");
        // No value is pending in the app, so this query lists the records at once.
        patient.type("show my weight");
        assertEquals(Arrays.asList("Weight", "What is your weight value?", "Show my weight",
                "Weight (kg) | 74.5 | Date | 2026-10-05", "Weight (kg) | 73.2 | Date | 2026-11-02"), rowsFrom(8));
    }

    @Test
    public void anEmptyBoxTurnsTheButtonBackToVoiceAndADeniedMicrophoneIsToldOf() throws Exception {
        patient = new Patient(true);
        EditText box = patient.activity.findViewById(R.id.aiMessageBox);
        box.setText("hello");
        // Clearing the box turns the send button back to the mic, so the tap below starts voice
        // instead of sending a message.
        box.setText("");
        patient.tapSendButton();
        // Nothing was sent, so only the greeting remains.
        assertEquals(1, patient.rows().size());
        // Denying the request leads to a toast instead of listening.
        patient.answerPermission(false);
        assertEquals("You have to give the microphone permission to talk to the assistant", patient.newToast());
    }

    @Test
    public void servicesWithoutSlotsGetNoRowAndADoctorWithoutServicesIsSaidSo() throws Exception {
        patient = new Patient(true);
        patient.type("book a consultation");
        // Row 3 is the first doctor, of whose services only the Chat one gets a row, since
        // services without slots are left out.
        patient.tap(3);
        assertEquals(Arrays.asList("Here is what I found for your consultation.",
                "Type | Price | Slot | Chat | Rs. 250 | Answer within 12 hours"), rowsFrom(6));
        // Row 4, the second doctor, has no service, so one row says so.
        patient.tap(4);
        assertEquals(Arrays.asList("Here is what I found for your consultation.", "No Service Available Yet"), rowsFrom(8));
    }

    @Test
    public void onlyVideoAndChatAreCalledConsultsAndChatKeepsItsSlotText() throws Exception {
        patient = new Patient(true);
        patient.type("book a consultation");
        patient.tap(5);
        // Row 8, Clinic, is not called a consult and keeps its bare time with id 2.
        Intent clinic = patient.tap(8).getIntent();
        assertEquals("Clinic", clinic.getStringExtra("slot_service"));
        assertEquals("04:00", clinic.getStringExtra("time_slot"));
        assertEquals(2, clinic.getIntExtra("common_serivce_id", 0));

        // Row 10, Chat, gets Chat Consult, its slot text as time_slot, today's date and no end
        // time.
        Activity chat = patient.tap(10);
        Intent in = chat.getIntent();
        assertEquals("Chat Consult", in.getStringExtra("slot_service"));
        assertEquals("Answer within 24 hours", in.getStringExtra("time_slot"));
        // Today in the same month-name format as the video slot's date.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new Date()), in.getStringExtra("date"));
        assertNull(in.getStringExtra("end_time_slot"));
        // The Chat tap started one screen only, which tap already took, so none is left queued.
        assertNull(shadowOf(patient.activity).getNextStartedActivity());
    }
}
