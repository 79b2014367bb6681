package com.valvavio.patientfacingapp;

import android.app.Application;

/**
 * The app's Application. It holds the user's language.
 */
public class LanguagePreGlobalValue extends Application {

    private String langPreCode = "en";

    public String getLangPreCode() {
        return langPreCode;
    }
}
