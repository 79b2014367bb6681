package com.valvavio.patientfacingapp;

/**
 * The app's settings. The links point at the backend and the agent; by default both are on this
 * machine, at the address that the system property "patientfacingapp.server" gives.
 */
public class AppConfigClass {

    /** Base address of the backend and the agent, ending in "/". */
    public static String server = System.getProperty("patientfacingapp.server", "http://127.0.0.1:8089/");

    public String appSharedPref = "PatientFacingAppPref";
    /** Preference key under which the picked doctor's name is kept. */
    public String docName = "docName";
    /** The agent's client access token. */
    public String aiClientId = "patient-app-agent";
    /** The agent's service URL, which the SDK appends "query" to. */
    public String aiServiceUrl = server + "v1/";
    public String aiQueryLink = aiServiceUrl + "query?v=20150910";
    public String aiRouter = server + "api/ai/router";
    public String aiHelp = server + "api/ai/help";
    public String appOrigin = "patient-app";
    public String cancelAppointment = server + "api/appointment/cancel";

    public static int doctorId;
    /** Set by sign-in, which belongs to the larger app. */
    public static String loginToken;
}
