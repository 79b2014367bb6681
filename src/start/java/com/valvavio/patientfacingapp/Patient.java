package com.valvavio.patientfacingapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import stubs.AgentStub;
import stubs.BackendStub;

/**
 * Plays the user's part for the start command and the tests. It starts the stand-ins of stubs/ on
 * this machine, signs in as sign-in would, launches MainActivity under Robolectric, then types,
 * speaks and taps as a user does, and reads the chat back as the screen shows it.
 */
public class Patient {

    /** How long the chat must stay still before the answers are taken as all there. */
    static final long QUIET_MS = 1500;
    /** Longer than the 3 s between the ticks that cancel one appointment each. */
    static final long CANCEL_QUIET_MS = 4000;

    public final HttpServer server;
    public final MainActivity activity;
    public final ListView chat;
    private Toast shownToast;

    public Patient(boolean signedIn) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        BackendStub backend = new BackendStub();
        server.createContext("/v1/", new AgentStub());
        server.createContext("/api/", backend);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        AppConfigClass.server = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AppConfigClass.loginToken = signedIn ? backend.patientToken : null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        chat = activity.findViewById(R.id.aiMessageList);
        waitForAnswers(QUIET_MS);
    }

    public void stop() {
        server.stop(0);
    }

    /** Types text into the message box and taps send. */
    public void type(String text) {
        ((EditText) activity.findViewById(R.id.aiMessageBox)).setText(text);
        tapSendButton();
        waitForAnswers(QUIET_MS);
    }

    public void tapSendButton() {
        activity.findViewById(R.id.aiSend).performClick();
        idle();
    }

    /** Taps the mic with the box empty, allows the microphone when asked, and says the words. */
    public void speak(String words) {
        tapMic();
        say(words);
    }

    /** Has the device recognizer, which the app listens with, hear the words. */
    public void say(String words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[]{0.9f});
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        waitForAnswers(QUIET_MS);
    }

    /** Taps the mic with the box empty and allows the microphone when asked. */
    public void tapMic() {
        ((EditText) activity.findViewById(R.id.aiMessageBox)).setText("");
        tapSendButton();
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                && shadowOf(activity).getLastRequestedPermission() != null) {
            answerPermission(true);
        }
    }

    /** Answers the last permission request, as the user does in the system dialog. */
    public void answerPermission(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Taps chat row n; returns the screen that the tap opens, or null. */
    public Activity tap(int n) throws Exception {
        row(n).performClick();
        waitForAnswers(QUIET_MS);
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
    }

    /** Taps the delay row's "inform the doctor" button. */
    public void inform(int n) {
        row(n).findViewById(R.id.chatMessageDelayIntimateInform).performClick();
        waitForAnswers(QUIET_MS);
    }

    /** Taps the delay row's "cancel the appointments" button. */
    public void cancelAppointments(int n) {
        row(n).findViewById(R.id.chatMessageDelayIntimateCancelAppt).performClick();
        waitForAnswers(CANCEL_QUIET_MS);
    }

    /** Chat row n as the list shows it, scrolled into view. */
    public View row(int n) {
        chat.setSelection(n);
        idle();
        return chat.getChildAt(n - chat.getFirstVisiblePosition());
    }

    /** The visible texts of every chat row. */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int n = 0; n < chat.getAdapter().getCount(); n++) {
            rows.add(String.join(" | ", texts(row(n))));
        }
        return rows;
    }

    /** The text of a toast shown since the last call, or null. */
    public String newToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast == shownToast) {
            return null;
        }
        shownToast = toast;
        return ShadowToast.getTextOfLatestToast();
    }

    /** The visible texts of a view and all views inside it. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** Lets the app run until the chat has not changed for quietMs (20 s at most). */
    public void waitForAnswers(long quietMs) {
        long start = System.currentTimeMillis();
        long changed = start;
        String seen = state();
        while (System.currentTimeMillis() - changed < quietMs && System.currentTimeMillis() - start < 20000) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            String now = state();
            if (!now.equals(seen)) {
                seen = now;
                changed = System.currentTimeMillis();
            }
        }
    }

    private String state() {
        return chat.getAdapter().getCount() + "/" + System.identityHashCode(ShadowToast.getLatestToast());
    }

    /** Runs what is due on the main thread, letting 10 ms pass on its clock. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
