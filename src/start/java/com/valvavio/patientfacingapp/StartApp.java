/*
 * Drives the app from scripted actions and prints what the screen shows after each one. Each
 * argument is read as voice:words, tap:n:inform, tap:n:cancel, tap:n or, failing all of these,
 * typed text, and the rows are printed numbered so that later tap arguments can point at them.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app under Robolectric with the stand-ins, plays the
 * user's part from the arguments in the system property start.args (one a line), and prints the
 * chat after each action.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // An unset property gives one empty string, which the next line removes, so no actions
        // run.
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("start.args", "").split("\n")));
        args.removeIf(String::isEmpty);
        // remove returns true when the flag was in the list, so --signed-out anywhere signs out
        // and is never replayed as typed text.
        Patient patient = new Patient(!args.remove("--signed-out"));
        print(patient);
        for (String arg : args) {
            System.out.println("> " + arg);
            String[] tap = arg.split(":");
            if (arg.startsWith("voice:")) {
                patient.speak(arg.substring("voice:".length()));
            } else if (arg.matches("tap:\\d+:inform")) {
                patient.inform(Integer.parseInt(tap[1]));
            } else if (arg.matches("tap:\\d+:cancel")) {
                patient.cancelAppointments(Integer.parseInt(tap[1]));
            } else if (arg.matches("tap:\\d+")) {
                Activity screen = patient.tap(Integer.parseInt(tap[1]));
                if (screen != null) {
                    System.out.println("== " + screen.getClass().getSimpleName() + " ==");
                    System.out.println(String.join("\n", Patient.texts(screen.findViewById(android.R.id.content))));
                    System.out.println("==");
                }
            } else {
                patient.type(arg);
            }
            print(patient);
        }
        patient.stop();
    }

    private static void print(Patient patient) {
        List<String> rows = patient.rows();
        for (int n = 0; n < rows.size(); n++) {
            // Line breaks inside a row are indented so a multi-line row stays under its [n] label.
            System.out.println("[" + n + "] " + rows.get(n).replace("\n", "\n    "));
        }
        // newToast reports each toast once, so it is printed only after the action that raised it.
        String toast = patient.newToast();
        if (toast != null) {
            System.out.println("(toast) " + toast);
        }
        System.out.println();
    }
}
