/*
 * Runs a chat-style assistant tab in which typed or spoken input is echoed as a chat row and sent
 * to the ai.api agent for text resolution. The resolved query is then posted as JSON to a query
 * endpoint. Depending on the query and the saving state, that reply is decoded directly or sent on
 * to a router, and decodeResponseData turns the result into typed chat rows. Rows are HashMaps in
 * chatData, the list handed to ChatRoomListAdapter, which is refreshed with notifyDataSetChanged
 * after rows are added. aiQuery, savingRecord and aiQueryResponse carry state from one request to
 * the next, and every HTTP call goes through the single Volley queue built in onCreate.
 * Appointment cancellation is paced by a Timer that sends one id per tick and tracks its progress
 * in the shared field pos.
 */
package com.valvavio.patientfacingapp;

import ai.api.AIDataService;
import ai.api.AIListener;
import ai.api.AIServiceException;
import ai.api.android.AIConfiguration;
import ai.api.android.AIService;
import ai.api.model.AIError;
import ai.api.model.AIRequest;
import ai.api.model.AIResponse;
import ai.api.model.Result;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the tab's fragment and also as the AIListener that aiService reports to, so recognized
 * speech and listening-state changes arrive through the on... callbacks below.
 */
public class AssistanceTabActivity extends Fragment implements AIListener {

    private EditText aiMessageBox;
    private FloatingActionButton aiSendRequest;
    private ListView chatListView;
    /**
     * Built in onCreateView around the same chatData list, so rows added to the list later show up
     * once notifyDataSetChanged is called.
     */
    private ChatRoomListAdapter chatRoomListAdapter;
    /**
     * Chat rows in display order. Each map's "Type" value marks the row kind, for example Self,
     * Error, ShowRecord, BookAptDocList, BookApt, OrderMed or DelayIntimate, and the other keys in
     * the map depend on that kind.
     */
    private ArrayList<HashMap<String, String>> chatData;
    private AIService aiService;
    private AppConfigClass appConfigClass;
    /**
     * Sends typed text to the agent from SendTextAIRequest, while aiService handles voice; both
     * are built from the same configuration.
     */
    AIDataService aiDataService;
    /**
     * Reused request body for the query endpoint. SendTextAIRequest fills lang, timezone,
     * sessionId and query; saving mode later replaces only query, so the earlier session fields
     * are kept.
     */
    private JSONObject aiQuery;
    private SharedPreferences sharedPreferences;
    /**
     * Last reply from the query endpoint, kept so that getDocDetail can add a selected doctor to
     * it and resend it to the router.
     */
    private JSONObject aiQueryResponse;
    /**
     * While true, typed and spoken input skip the agent text request and go straight to
     * getAIQuery, reusing aiQuery's lang, timezone and sessionId. It is set only in getAIQuery's
     * response handler. It is cleared when a record goes on to the router, by a delay_intimation
     * speech object, or by the error path of decodeResponseData.
     */
    private boolean savingRecord = false;
    private String savingRecordSessionId = "";
    /**
     * 0 puts the button in microphone mode and 1 makes it send the typed text. afterTextChanged
     * and the send path switch it, and every getAIQuery reply sets it back to 0.
     */
    private int queryType = 0;
    /**
     * Paces batch cancellations. cancelAppt replaces it for each batch because a java.util.Timer
     * cannot be scheduled again once it has been cancelled.
     */
    public Timer cancelApptTimer;
    /** One queue serves every request of this tab; it is stopped when the tab is destroyed. */
    private RequestQueue requestQueue;
    /**
     * Holds the context names from the latest record_insert reply and is rebuilt from scratch on
     * each one.
     */
    private JSONArray contextArray;

    /**
     * Request code shared by requestPermissions in onError and by the check in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_CALLBACK_CONSTANT = 100;
    private static final int REQUEST_PERMISSION_SETTING = 101;
    /**
     * Voice input needs only the microphone permission; onError and onActivityResult check its
     * first entry.
     */
    String[] permissionsRequired = new String[]{Manifest.permission.RECORD_AUDIO};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The queue is created here, before onCreateView runs, because onCreateView ends with
        // getAIHelp, which adds its request to this queue.
        requestQueue = Volley.newRequestQueue(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers, so requests still waiting in it are not sent after the
        // fragment is destroyed.
        requestQueue.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_assistance_tab, container, false);
        aiMessageBox = view.findViewById(R.id.aiMessageBox);
        aiSendRequest = view.findViewById(R.id.aiSend);
        // appConfigClass supplies the endpoint URLs, the agent client id, the app origin header
        // and the preference names used throughout this class.
        appConfigClass = new AppConfigClass();
        chatData = new ArrayList<>();
        // Starts empty; nothing is posted to the query endpoint until an agent reply has filled
        // its session fields.
        aiQuery = new JSONObject();
        aiSendRequest.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        sharedPreferences = getActivity().getSharedPreferences(appConfigClass.appSharedPref, Context.MODE_PRIVATE);
        cancelApptTimer = new Timer();

        // One configuration, holding the client id, English and the system recognition engine plus
        // the service URL set below, serves both the voice service and the text data service.
        final ai.api.android.AIConfiguration config = new AIConfiguration(appConfigClass.aiClientId, ai.api.AIConfiguration.SupportedLanguages.English, ai.api.android.AIConfiguration.RecognitionEngine.System);
        config.setServiceUrl(appConfigClass.aiServiceUrl);

        aiService = AIService.getService(getActivity(), config);
        aiDataService = new AIDataService(config);
        aiService.setListener(this);
        // The voice service starts idle; listening begins only from the microphone button or after
        // the permission grant in onRequestPermissionsResult.
        aiService.stopListening();
        aiSendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Microphone mode: each tap toggles listening. Starting shows a red close icon,
                // while stopping in this branch only clears the flag and leaves the icon as it is.
                if(queryType==0) {
                    if (inListeningMode) {
                        aiService.stopListening();
                        inListeningMode = false;
                    } else {
                        aiService.startListening();
                        // newDrawable followed by mutate gives a separate copy, so the red tint
                        // does not carry over to other users of the same drawable resource.
                        Drawable icon = getResources().getDrawable(R.drawable.ic_close).getConstantState().newDrawable();
                        icon.mutate().setColorFilter(getResources().getColor(R.color.colorDanger), PorterDuff.Mode.SRC_IN);
                        aiSendRequest.setImageDrawable(icon);
                        inListeningMode = true;
                    }
                }else if(queryType==1){
                    Date presentDate = new Date();
                    // Chat rows carry only hour and minute, for example 14:05.
                    SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm");
                    String presentDateTime = myFormat.format(presentDate);

                    HashMap<String, String> chatMapData = new HashMap<>();
                    chatMapData.put("ChatMessage", aiMessageBox.getText().toString());
                    chatMapData.put("ChatTime", presentDateTime);
                    chatMapData.put("Type", "Self");
                    chatData.add(chatMapData);
                    chatRoomListAdapter.notifyDataSetChanged();
                    AIRequest aiRequest = new AIRequest();
                    aiRequest.setQuery(aiMessageBox.getText().toString());
                    if(aiMessageBox.getText().toString().equalsIgnoreCase("help")){
                        getAIHelp();
                    }else if(savingRecord){
                        try {
                            // Only query changes; lang, timezone and sessionId stay from the agent
                            // reply that SendTextAIRequest stored earlier.
                            aiQuery.remove("query");
                            aiQuery.put("query", aiMessageBox.getText().toString());
                            getAIQuery(aiQuery);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        new SendTextAIRequest().execute(aiRequest);
                    }
                    // Clearing the box fires afterTextChanged with empty text, which sets
                    // queryType 0 and the red close icon. The lines after this one then reset the
                    // hint and put the microphone icon back, so they must come after setText.
                    aiMessageBox.setText("");
                    queryType=0;
                    aiMessageBox.setHint(getResources().getString(R.string.type_a_message));
                    aiSendRequest.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_mic_assistance));
                }
            }
        });


        chatListView = view.findViewById(R.id.aiMessageList);
        chatRoomListAdapter = new ChatRoomListAdapter(getActivity(), chatData, AssistanceTabActivity.this);
        chatListView.setAdapter(chatRoomListAdapter);
        aiMessageBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                aiSendRequest.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_send));
                queryType = 1;

                if(aiMessageBox.getText().toString().isEmpty()){
                    Drawable icon = getResources().getDrawable(R.drawable.ic_close).getConstantState().newDrawable();
                    icon.mutate().setColorFilter(getResources().getColor(R.color.colorDanger), PorterDuff.Mode.SRC_IN);
                    aiSendRequest.setImageDrawable(icon);
                    queryType = 0;
                }
            }
        });
        // Asks for the help text as soon as the view exists, so the chat opens with the
        // assistant's introduction.
        getAIHelp();
        return view;
    }


    /**
     * Set when this tab starts listening. It is cleared by a second tap, by onError when the
     * permission is already held, and by onListeningFinished, and it tells the microphone button
     * whether to stop or start.
     */
    private boolean inListeningMode = false;

    @Override
    public void onResult(AIResponse response) {
        Result result = response.getResult();
        Log.d("AI", response.toString());
        if(savingRecord){
            try {
                aiQuery.remove("query");
                aiQuery.put("query", result.getResolvedQuery());
                getAIQuery(aiQuery);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            AIRequest aiRequest = new AIRequest();
            aiRequest.setQuery(result.getResolvedQuery());
            new SendTextAIRequest().execute(aiRequest);
        }
        Date presentDate= new Date();
        SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm");
        String presentDateTime= myFormat.format(presentDate);

        HashMap<String,String> chatMapData=new HashMap<String, String>();
        chatMapData.put("ChatMessage",result.getResolvedQuery());
        chatMapData.put("Type","Self");
        chatMapData.put("ChatTime",presentDateTime);
        chatData.add(chatMapData);
        chatRoomListAdapter.notifyDataSetChanged();


        aiMessageBox.setHint(getResources().getString(R.string.type_a_message));

    }

    @Override
    public void onError(AIError error) {
        Log.d("AI Error XXXXXXXXXXXXXX", error.toString());
        if (ActivityCompat.checkSelfPermission(getActivity(), permissionsRequired[0])
                != PackageManager.PERMISSION_GRANTED) {
            /********** callback onRequestPermissionsResult invoked after this line ***************/
            requestPermissions(permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
        } else {
            aiMessageBox.setHint(getResources().getString(R.string.type_a_message));
            aiSendRequest.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_assistance));
            inListeningMode = false;
        }
    }

    @Override
    public void onListeningStarted() {
        Log.d("AI Listening Started","*********************");
        // Clearing the box triggers afterTextChanged, which sets queryType to 0 before the
        // listening hint appears.
        aiMessageBox.setText("");
        aiMessageBox.setHint("Listening....");
    }

    @Override
    public void onListeningCanceled() {
        // Restores the hint and icon but leaves inListeningMode unchanged; only
        // onListeningFinished and the other paths clear it.
        Log.d("AI Listening Canceled","*********************");
        aiMessageBox.setHint(getResources().getString(R.string.type_a_message));
        aiSendRequest.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_assistance));
    }

    @Override
    public void onListeningFinished() {
        Log.d("AI Listening Finished","*********************");
        aiMessageBox.setHint(getResources().getString(R.string.type_a_message));
        // Stopping again after the service reports the end of listening keeps the service idle
        // until the next tap.
        aiService.stopListening();
        aiSendRequest.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_assistance));
        inListeningMode = false;
    }

    @Override
    public void onAudioLevel(float level) {

    }

    /**
     * Posts aiQuery to the query endpoint with the agent client id as a bearer token. From the
     * reply it decides whether to decode it directly as part of a record being saved, or to hand
     * it on to the router.
     */
    private void getAIQuery(JSONObject aiQuery){
        String url = appConfigClass.aiQueryLink;
        Log.d("AI QUERY", aiQuery.toString());
        JsonObjectRequest aiQueryReq = new JsonObjectRequest(Request.Method.POST, url, aiQuery, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("AI QUERY Response", response.toString());
                // Stored before any branching, so getDocDetail always works on the most recent
                // query reply.
                aiQueryResponse = response;
                queryType=0;
                try {
                    // Saving is chosen when the query lacks "show" and contains glucose, fasting,
                    // lunch, dinner or weight, or when saving mode is already on; the checks are
                    // case-sensitive. Example: "fasting 110" saves, while "show my weight" goes to
                    // the router.
                    if ((!aiQuery.getString("query").contains("show") && (aiQuery.getString("query").contains("glucose")
                            || aiQuery.getString("query").contains("fasting")
                            || aiQuery.getString("query").contains("glucose")
                            || aiQuery.getString("query").contains("lunch")
                            || aiQuery.getString("query").contains("glucose")
                            || aiQuery.getString("query").contains("dinner")
                            || aiQuery.getString("query").contains("weight"))) || savingRecord) {
                        Log.d("AI QUERY", "Saving @@@@@@@@@@@@@");
                        savingRecord = true;
                        // In saving mode the reply is passed as both arguments, so
                        // decodeResponseData reads its response type and its chat payload from the
                        // same object.
                        decodeResponseData(response, response);
                    } else {
                        // For other queries the agent's reply goes to the router, whose answer
                        // supplies the data shown in the chat.
                        getAiRequest(response);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed query only logs, so no chat row is added and the input gets no visible
                // answer.
                Log.d("AI Error.Response", error.toString());

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type","application/json");
                params.put("Authorization", "Bearer "+appConfigClass.aiClientId);
                return params;
            }
        };

        // Uses a 5000 ms timeout with Volley's default retry count and backoff multiplier.
        aiQueryReq.setRetryPolicy(new DefaultRetryPolicy(5000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(aiQueryReq);
    }

    /**
     * Posts an agent reply to the router with the app origin and the user's login token. The
     * router's answer is decoded against that same reply: requestObj supplies the response type
     * and fulfillment, and the router response supplies the speech payload.
     */
    public void getAiRequest(final JSONObject requestObj){

        String url = appConfigClass.aiRouter;
        JsonObjectRequest aiDataReq = new JsonObjectRequest(Request.Method.POST, url, requestObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("AI Detail Response", response.toString());
                decodeResponseData(requestObj, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("AI Error.Response", error.toString());
                // Matches only when toString gives the bare class name, which Throwable returns
                // when the error has no message. Other failures only log, including an
                // AuthFailureError that carries a message.
                if (error.toString().equalsIgnoreCase("com.android.volley.AuthFailureError")) {
                    Date presentDate= new Date();
                    SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm");
                    String presentDateTime= myFormat.format(presentDate);

                    HashMap<String,String> chatMapData=new HashMap<String, String>();
                    chatMapData.put("ChatMessage","You Need To Sign In First To Use Our AI");
                    chatMapData.put("Type","Error");
                    chatMapData.put("ChatTime",presentDateTime);
                    chatData.add(chatMapData);
                    chatRoomListAdapter.notifyDataSetChanged();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type","application/json");
                params.put("App-Origin",appConfigClass.appOrigin);
                params.put("Authorization","Bearer "+ AppConfigClass.loginToken);
                return params;
            }
        };
        requestQueue.add(aiDataReq);
    }

    /**
     * Index of the next appointment id that the cancel timer sends. The timer ticks and
     * cancelAppointment's responses both read it, and it is reset to 0 when a batch ends or fails.
     */
    int pos = 0;

    /**
     * Turns a query or router reply into chat rows. The response type comes from responseObj's
     * result.parameters.type and picks the branch, while the payload comes from aiResponseForChat,
     * mostly from its speech field. A type that no branch names adds nothing. Any exception, such
     * as a missing key, stops the branch, possibly after some rows were already added, and
     * switches to the fallback messages at the end.
     */
    private void decodeResponseData(JSONObject responseObj, JSONObject aiResponseForChat){
        boolean error = false;
        try{
            JSONObject aiResult = responseObj.getJSONObject("result");
            JSONObject aiResultParameters = aiResult.getJSONObject("parameters");
            String response_type = aiResultParameters.getString("type");

            // patient_view_pref names which keys of each record to show and the label for each.
            // Primary is required, while secondary and tertiary are optional and left as empty
            // strings when absent, so those columns are skipped. Each record becomes one
            // ShowRecord row.
            if(response_type.equalsIgnoreCase("record_get")){
                JSONObject speech = aiResponseForChat.getJSONObject("speech");
                String primaryKey = speech.getJSONObject("patient_view_pref").getString("primary_key");
                String primaryField = speech.getJSONObject("patient_view_pref").getString("primary_field");
                String secondaryKey = "", secondaryField = "", ternaryKey = "", ternaryField = "";
                if(speech.getJSONObject("patient_view_pref").has("secondary_key")) {
                    secondaryKey = speech.getJSONObject("patient_view_pref").getString("secondary_key");
                    secondaryField = speech.getJSONObject("patient_view_pref").getString("secondary_field");
                }
                if(speech.getJSONObject("patient_view_pref").has("tertiary_key")) {
                    ternaryKey = speech.getJSONObject("patient_view_pref").getString("tertiary_key");
                    ternaryField = speech.getJSONObject("patient_view_pref").getString("tertiary_field");
                }
                JSONArray records = speech.getJSONArray("records");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject recordObj = records.getJSONObject(i);
                    HashMap<String,String> chatMapData=new HashMap<String, String>();
                    chatMapData.put("RecordPrimary",recordObj.getString(primaryKey));
                    chatMapData.put("RecordPrimaryField",primaryField);
                    if (!secondaryKey.equals("")) {
                        chatMapData.put("RecordSecondary",recordObj.getString(secondaryKey));
                        chatMapData.put("RecordSecondaryField",secondaryField);
                    }
                    if (!ternaryKey.equals("")) {
                        chatMapData.put("RecordTernary",recordObj.getString(ternaryKey));
                        chatMapData.put("RecordTernaryField",ternaryField);
                    }
                    chatMapData.put("Type","ShowRecord");
                    Date presentDate= new Date();
                    SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm");
                    String presentDateTime= myFormat.format(presentDate);
                    chatMapData.put("RecordTime",presentDateTime);
                    chatData.add(chatMapData);

                }
                chatRoomListAdapter.notifyDataSetChanged();
            }else if(response_type.equalsIgnoreCase("consult_create")){
                JSONObject speech = aiResponseForChat.getJSONObject("speech");
                Integer doctorsCount = speech.getInt("dr_count");
                Log.d("Doctor Count", ""+doctorsCount);
                if(doctorsCount > 1){
                    JSONArray doctorArr = speech.getJSONArray("data");
                    HashMap<String,String> chatMapData=new HashMap<String, String>();
                    chatMapData.put("ChatMessage","Who would you like to consult?");
                    chatMapData.put("Type","Error");
                    chatData.add(chatMapData);
                    chatRoomListAdapter.notifyDataSetChanged();

                    List<JSONObject> drList = new ArrayList<JSONObject>();
                    for(int k=0; k<doctorArr.length(); k++){
                        drList.add(doctorArr.getJSONObject(k));
                    }
                    // A name that cannot be read compares as an empty string and therefore sorts
                    // first. String.compareTo is case-sensitive, so names starting with an
                    // uppercase letter come before lowercase ones.
                    Collections.sort(drList, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject s1, JSONObject s2) {
                            String fname1 = "";
                            String fname2 = "";
                            try {
                                fname1 = s1.getJSONObject("user").getString("fname");
                                fname2 = s2.getJSONObject("user").getString("fname");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            return fname1.compareTo(fname2);
                        }
                    });

                    // Each index l is overwritten with the l-th sorted doctor. Example with three
                    // entries: the array becomes [x,c], then [x,y], then [x,y,z], so doctorArr
                    // ends in sorted order.
                    for(int l=0; l<drList.size(); l++){
                        doctorArr.remove(l);
                        doctorArr.put(l, drList.get(l));
                    }

                    for(int i=0; i<doctorArr.length(); i++){
                        JSONObject docObj = doctorArr.getJSONObject(i);
                        HashMap<String, String> docData = new HashMap<>();
                        docData.put("BookAptDocId", docObj.getString("doctor_id"));
                        JSONObject docUser = docObj.getJSONObject("user");
                        docData.put("BookAptDocName", docUser.getString("fname"));
                        // Only the first specialization is shown; a doctor without one makes
                        // getJSONObject(0) throw, which sends the whole reply to the error path.
                        docData.put("BookAptDocSpec", docUser.getJSONArray("specializations").getJSONObject(0).getString("specialization"));
                        docData.put("Type", "BookAptDocList");
                        chatData.add(docData);
                    }
                }else {
                    JSONArray data = speech.getJSONArray("data");

                    HashMap<String, String> docData = new HashMap<>();
                    // optString yields an empty string when speech is absent, and the has check
                    // below keeps that empty message from being shown.
                    String message = responseObj.getJSONObject("result").getJSONObject("fulfillment").optString("speech");
                    if (responseObj.getJSONObject("result").getJSONObject("fulfillment").has("speech")) {
                        Date presentDate = new Date();
                        SimpleDateFormat myFormat1 = new SimpleDateFormat("HH:mm");
                        String presentDateTime = myFormat1.format(presentDate);
                        HashMap<String, String> chatMapData = new HashMap<String, String>();
                        chatMapData.put("ChatMessage", message);
                        chatMapData.put("ChatTime", presentDateTime);
                        chatMapData.put("Type", "Error");
                        chatData.add(chatMapData);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }
                    Date presentDateBook = new Date();
                    SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm");
                    // Every service row of this reply shares this one timestamp.
                    String bookAptTime = myFormat.format(presentDateBook);

                    if (data.length() > 0) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject dataObj = data.getJSONObject(i);

                            Log.d("AI Data Obj", dataObj.toString());

                            HashMap<String, String> chatMapData = new HashMap<String, String>();
                            // Prices get an "Rs. " prefix, for example a price of 500 becomes "Rs.
                            // 500". A non-numeric price throws and ends in the error path.
                            chatMapData.put("BookAptId", dataObj.getString("id"));
                            chatMapData.put("BookAptMinPerUse", dataObj.getString("mins_per_use"));
                            chatMapData.put("BookAptServiceId", dataObj.getString("dr_service_id"));
                            chatMapData.put("BookAptChatPrice", "Rs. " + Integer.toString(dataObj.getInt("price")));
                            chatMapData.put("BookAptChatSubType", "2");
                            chatMapData.put("Type", "BookApt");
                            chatMapData.put("BookApptTime", bookAptTime);
                            chatMapData.put("CommonServiceId", dataObj.getJSONObject("prod_service").getString("service_id"));
                            // The row label is the service alias when prod_service.service_id
                            // equals 3 and the service name otherwise.
                            if (dataObj.getJSONObject("prod_service").getInt("service_id") == 3) {
                                chatMapData.put("BookAptChatMessage", dataObj.getJSONObject("prod_service").getString("alias"));
                            } else {
                                chatMapData.put("BookAptChatMessage", dataObj.getString("name"));
                            }
                            // Video and Clinic services appear only when their status is "1" and
                            // slots exist, and any other status or a missing slots key drops the
                            // row. Instant Video shows "Check Now", and any other service shows
                            // its desc text.
                            if (dataObj.getString("name").equalsIgnoreCase("Video") || dataObj.getString("name").equalsIgnoreCase("Clinic")) {
                                if (dataObj.getString("status").equalsIgnoreCase("1")) {
                                    if (dataObj.has("slots")) {
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // The first slot's start and finish are reformatted from
                                        // yyyy-MM-dd HH:mm:ss to dd-MM-yyyy HH:mm, and text in any
                                        // other form throws into the error path.
                                        Date date = format.parse(dataObj.getJSONObject("slots").getJSONArray("slots").getJSONObject(0).getString("start"));
                                        SimpleDateFormat myFormatApptSlot = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                        String apptSlot = myFormatApptSlot.format(date);
                                        chatMapData.put("BookAptChatSlot", apptSlot);

                                        Date dateEnd = format.parse(dataObj.getJSONObject("slots").getJSONArray("slots").getJSONObject(0).getString("finish"));
                                        SimpleDateFormat myFormatApptEndSlot = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                        String apptEndSlot = myFormatApptEndSlot.format(dateEnd);
                                        chatMapData.put("BookAptChatEndSlot", apptEndSlot);
                                        chatData.add(chatMapData);
                                    }
                                }
                            } else if (dataObj.getString("name").equalsIgnoreCase("Instant Video")) {
                                chatMapData.put("BookAptChatSlot", "Check Now");
                                chatData.add(chatMapData);
                            } else {
                                chatMapData.put("BookAptChatSlot", dataObj.getString("desc"));
                                chatData.add(chatMapData);
                            }
                        }
                    } else {
                        // An empty data array produces a single notice row instead of service
                        // rows.
                        String noServiceTime = new SimpleDateFormat("HH:mm").format(new Date());
                        HashMap<String, String> chatMapData = new HashMap<String, String>();
                        chatMapData.put("ChatMessage", "No Service Available Yet");
                        chatMapData.put("ChatTime", noServiceTime);
                        chatMapData.put("Type", "Error");
                        chatData.add(chatMapData);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }
                }
            }
            else if(response_type.equalsIgnoreCase("record_insert")){

                // Context names are collected into a fresh contextArray on each record_insert, so
                // earlier names are dropped; the log reads each entry back by the index just
                // written.
                JSONObject result = aiResponseForChat.getJSONObject("result");
                JSONArray contextsArr = result.getJSONArray("contexts");
                contextArray = new JSONArray();
                for (int i = 0; i < contextsArr.length(); i++) {
                    JSONObject contextObj = contextsArr.getJSONObject(i);
                    contextArray.put(contextObj.getString("name"));
                    Log.d("Context Array",contextArray.getString(i));
                }
                JSONObject parameter = result.getJSONObject("parameters");
                Date presentDate = new Date();
                SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm");
                String presentDateTime = myFormat.format(presentDate);

                // A "Proceed" parameter ends saving mode and sends the whole agent response on to
                // the router. Its reply is then decoded against that response as the request.
                // Without it, only the fulfillment speech is shown, and savingRecord stays set, so
                // the next input continues the same record.
                if(parameter.has("Proceed")){
                    savingRecord = false;
                    getAiRequest(aiResponseForChat);
                }else{
                    // No notify happens here; the row is shown by the refresh at the end of the
                    // method when no exception occurred.
                    JSONObject fulfillment = result.getJSONObject("fulfillment");
                    HashMap<String, String> textData = new HashMap<>();
                    textData.put("ChatMessage", fulfillment.getString("speech"));
                    textData.put("Type", "Error");
                    textData.put("ChatTime", presentDateTime);
                    chatData.add(textData);
                }
            }
            else if(response_type.equalsIgnoreCase("order_medicines")){
                // Each previous prescription becomes an OrderMed row of type Previous, and one
                // Last row then describes speech.order. SecondaryVal of the Previous rows comes
                // from a fixed record key rather than from patient_view_pref.
                JSONObject speech = aiResponseForChat.getJSONObject("speech");
                JSONObject prevPres = speech.getJSONObject("prescriptions");
                JSONObject prevPrescriptionPatientViewPref = prevPres.getJSONObject("patient_view_pref");
                String prevPrescriptionPrimaryKey = prevPrescriptionPatientViewPref.getString("primary_key");
                String prevPrescriptionSecondaryKey = prevPrescriptionPatientViewPref.getString("secondary_key");
                JSONArray prevRecords = prevPres.getJSONArray("records");
                for(int prev=0; prev< prevRecords.length(); prev++){
                    JSONObject prevRecord = prevRecords.getJSONObject(prev);
                    HashMap<String, String> orderMedPrevData = new HashMap<>();
                    orderMedPrevData.put("PrimaryVal",prevRecord.getString(prevPrescriptionPrimaryKey));
                    orderMedPrevData.put("SecondaryVal",prevRecord.getString("218"));
                    orderMedPrevData.put("TernaryVal",prevRecord.getString(prevPrescriptionSecondaryKey));
                    orderMedPrevData.put("Type", "OrderMed");
                    orderMedPrevData.put("OrderType", "Previous");
                    orderMedPrevData.put("OrderRecordId", prevRecord.getString("record_id"));
                    orderMedPrevData.put("OrderRecordImg", prevRecord.getString("url"));
                    // Numbered from 1 against the record count: the first of three records reads
                    // "1/3" and the last "3/3".
                    orderMedPrevData.put("OrderTopText", (prev+1)+"/"+prevRecords.length());

                    // all_address is read again for every record, so each Previous row carries the
                    // same address and contact details.
                    JSONObject allAddressObj = speech.getJSONObject("all_address");

                    orderMedPrevData.put("OrderAddId", allAddressObj.getString("id"));
                    orderMedPrevData.put("OrderAdd", allAddressObj.getString("address"));
                    JSONObject allAddressUserObj = allAddressObj.getJSONObject("user_address");
                    orderMedPrevData.put("OrderContactPerson", allAddressUserObj.getString("contact_person"));
                    orderMedPrevData.put("OrderContactNumber", allAddressUserObj.getString("contact_phone"));
                    chatData.add(orderMedPrevData);
                }
                // The Last row is built from the order and from speech.address rather than
                // all_address, and it needs both to be present.
                JSONObject prevOrderObj = speech.getJSONObject("order");
                HashMap<String, String> orderMedPrevData = new HashMap<>();
                orderMedPrevData.put("PrimaryVal",prevOrderObj.getString("order_id"));
                orderMedPrevData.put("SecondaryVal",prevOrderObj.getString("created_at"));
                orderMedPrevData.put("TernaryVal",prevOrderObj.getString("status"));
                orderMedPrevData.put("Type", "OrderMed");
                orderMedPrevData.put("OrderRecordId", prevOrderObj.getString("record_id"));
                // The last order has no image, so its image key is set to an empty string.
                orderMedPrevData.put("OrderRecordImg", "");

                orderMedPrevData.put("OrderAddId", prevOrderObj.getString("address_id"));
                JSONObject addressObj = speech.getJSONObject("address");
                orderMedPrevData.put("OrderAdd", addressObj.getString("address"));
                JSONObject addressUserObj = addressObj.getJSONObject("user_address");
                orderMedPrevData.put("OrderContactPerson", addressUserObj.getString("contact_person"));
                orderMedPrevData.put("OrderContactNumber", addressUserObj.getString("contact_phone"));

                orderMedPrevData.put("OrderType", "Last");
                orderMedPrevData.put("OrderTopText", "Here is your last order. Please click it if you want to repeat it");
                chatData.add(orderMedPrevData);
            }else if(response_type.equalsIgnoreCase("delay_intimation")){
                if(aiResponseForChat.has("speech")) {
                    if(aiResponseForChat.get("speech") instanceof JSONObject) {
                        JSONObject delayInfo = aiResponseForChat.getJSONObject("speech");
                        String delayMessage = delayInfo.getString("desp");
                        HashMap<String, String> showDelayMsgMap = new HashMap<>();
                        showDelayMsgMap.put("ChatMessage", delayMessage);
                        // An object reply also ends saving mode, so the next input goes back to
                        // the agent.
                        savingRecord = false;
                        showDelayMsgMap.put("ChatStatus", delayInfo.getString("status"));
                        // apptIds is stored as JSON array text, the same form that cancelAppt
                        // parses back with new JSONArray.
                        showDelayMsgMap.put("DelayApptIds", delayInfo.getJSONArray("apptIds").toString());
                        showDelayMsgMap.put("DelayAmt", delayInfo.getString("delay"));
                        showDelayMsgMap.put("DelayUnit", delayInfo.getString("unit"));
                        showDelayMsgMap.put("Type", "DelayIntimate");
                        chatData.add(showDelayMsgMap);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }else if(aiResponseForChat.get("speech") instanceof String){
                        String message = aiResponseForChat.getString("speech");
                        HashMap<String, String> showErrorMap = new HashMap<>();
                        showErrorMap.put("ChatMessage", message);
                        showErrorMap.put("ChatTime", "");
                        showErrorMap.put("Type", "Error");
                        chatData.add(showErrorMap);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }
                }
            }
        }catch (Exception e){
            error = true;
            e.printStackTrace();
        }
        if(!error){
            chatRoomListAdapter.notifyDataSetChanged();
        }else{
            try {
                Date presentDate= new Date();
                SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm");
                String presentDateTime= myFormat.format(presentDate);
                if(savingRecord){
                    if(aiResponseForChat.has("result")) {
                        String message = aiResponseForChat.getJSONObject("result").getJSONObject("fulfillment").getString("speech");
                        savingRecord = false;
                        HashMap<String, String> chatMapData = new HashMap<String, String>();
                        chatMapData.put("ChatMessage", message);
                        chatMapData.put("ChatTime", presentDateTime);
                        chatMapData.put("Type", "Error");
                        chatData.add(chatMapData);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }
                    if(aiResponseForChat.has("speech")) {
                        String message = aiResponseForChat.getString("speech");
                        savingRecord = false;
                        HashMap<String, String> chatMapData = new HashMap<String, String>();
                        chatMapData.put("ChatMessage", message);
                        chatMapData.put("ChatTime", presentDateTime);
                        chatMapData.put("Type", "Error");
                        chatData.add(chatMapData);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }
                }else {
                    // Outside saving mode the fulfillment speech of responseObj is shown when
                    // present; otherwise a generic retry hint is shown that points to the help
                    // command the send button intercepts.
                    String message = responseObj.getJSONObject("result").getJSONObject("fulfillment").optString("speech");
                    if (responseObj.getJSONObject("result").getJSONObject("fulfillment").has("speech")) {
                        HashMap<String, String> chatMapData = new HashMap<String, String>();
                        chatMapData.put("ChatMessage", message);
                        chatMapData.put("ChatTime", presentDateTime);
                        chatMapData.put("Type", "Error");
                        chatData.add(chatMapData);
                        chatRoomListAdapter.notifyDataSetChanged();
                    } else {
                        String errorText = "Sorry, didn't get you. Please try again." + "\n\n If you need any help type or say help.";
                        HashMap<String, String> chatMapData = new HashMap<String, String>();
                        chatMapData.put("ChatMessage", errorText);
                        chatMapData.put("ChatTime", presentDateTime);
                        chatMapData.put("Type", "Error");
                        chatData.add(chatMapData);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the help text in the user's preferred language and shows it after the
     * assistance_intro string as one assistant row. It assumes the application object is a
     * LanguagePreGlobalValue, since the cast fails otherwise. A failed request only logs.
     */
    private void getAIHelp(){

        LanguagePreGlobalValue globalVariable = (LanguagePreGlobalValue) getContext().getApplicationContext();
        String url = appConfigClass.aiHelp+"?lang="+globalVariable.getLangPreCode();

        JsonObjectRequest aiHelpReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("AI Help Response", response.toString());
                try {
                    Date presentDate= new Date();
                    SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm");
                    String presentDateTime= myFormat.format(presentDate);
                    String message = response.getString("response");
                    // The intro is prepended directly, so any spacing between the intro and the
                    // help text must come from the intro string itself.
                    message = getResources().getString(R.string.assistance_intro) + message;
                    HashMap<String,String> chatMapData=new HashMap<String, String>();
                    chatMapData.put("ChatMessage",message);
                    chatMapData.put("ChatTime",presentDateTime);
                    chatMapData.put("Type","Error");
                    chatData.add(chatMapData);
                    chatRoomListAdapter.notifyDataSetChanged();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("AI Help Error.Response", error.toString());

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type","application/json");
                params.put("App-Origin",appConfigClass.appOrigin);
                return params;
            }
        };

        requestQueue.add(aiHelpReq);

    }

    /**
     * Only PERMISSION_CALLBACK_CONSTANT, the code onError uses, is handled. allgranted ends true
     * only when grantResults is non-empty and every entry is granted. Example: [granted] starts
     * listening, while [denied] or an empty array from an interrupted request shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_CALLBACK_CONSTANT) {
            //check if all permissions are granted
            boolean allgranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allgranted = true;
                } else {
                    allgranted = false;
                    break;
                }
            }

            if (allgranted) {
                aiService.startListening();
                Drawable icon = getResources().getDrawable(R.drawable.ic_close).getConstantState().newDrawable();
                icon.mutate().setColorFilter(getResources().getColor(R.color.colorDanger), PorterDuff.Mode.SRC_IN);
                aiSendRequest.setImageDrawable(icon);
                inListeningMode = true;
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.you_have_to_give_mice_permission), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PERMISSION_SETTING) {
            if (ActivityCompat.checkSelfPermission(getContext(), permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED) {
                //Got Permission
            }
        }
    }

    /**
     * Runs the blocking aiDataService.request off the main thread and continues on it in
     * onPostExecute. A request that throws AIServiceException returns null, and then nothing is
     * posted or shown.
     */
    public class SendTextAIRequest extends AsyncTask<AIRequest, Void, AIResponse> {
        @Override
        protected AIResponse doInBackground(AIRequest... aiRequests) {
            final AIRequest request = aiRequests[0];
            try {
                return aiDataService.request(request);
            } catch (AIServiceException e) {
            }
            return null;
        }
        @Override
        protected void onPostExecute(AIResponse aiResponse) {
            if (aiResponse != null) {
                Log.d("AI Text Query", "!!!!!!!!!!!!!!");
                Result result = aiResponse.getResult();
                try {
                    // The agent's session id and resolved text go into the shared aiQuery, so
                    // later saving-mode inputs can reuse lang, timezone and sessionId by replacing
                    // only query.
                    aiQuery.put("lang", "en");
                    aiQuery.put("timezone", "Asia/Almaty");
                    aiQuery.put("sessionId", aiResponse.getSessionId());
                    aiQuery.put("query", result.getResolvedQuery());
                    getAIQuery(aiQuery);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Records a doctor choice and continues booking. The name is saved to shared preferences under
     * appConfigClass.docName, the id goes to AppConfigClass.doctorId, and the stored query reply
     * is resent to the router with selected_doctor added. A non-numeric docId throws after the
     * name is saved but before any request, and a missing prior reply throws at the JSON edit.
     */
    public void getDocDetail(String docId, String docName){
        try {
            Log.d("Doctor Selected", docId);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(appConfigClass.docName, docName);
            editor.apply();
            AppConfigClass.doctorId = Integer.parseInt(docId);

            // getJSONObject returns the nested object itself, so this put edits aiQueryResponse in
            // place, and a later choice overwrites selected_doctor.
            aiQueryResponse.getJSONObject("result").getJSONObject("parameters").put("selected_doctor", docId);
            getAiRequest(aiQueryResponse);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Posts one cancellation. On success it adds the completion message only if pos already equals
     * apptArrLength, meaning the timer has sent every id of the batch. Each failed request shows a
     * toast of its own.
     */
    public void cancelAppointment(JSONObject cancelParameters, final int apptArrLength){
        String url = appConfigClass.cancelAppointment;
        JsonObjectRequest cancelReq = new JsonObjectRequest(Request.Method.POST, url, cancelParameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("Appointment Cancel Detail Response", response.getString("response"));
                    if(apptArrLength==pos) {
                        HashMap<String, String> chatMapData = new HashMap<String, String>();
                        chatMapData.put("ChatMessage", "Appointments have been cancelled successfully");
                        chatMapData.put("ChatTime", "");
                        chatMapData.put("Type", "Error");
                        chatData.add(chatMapData);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                Toast.makeText(getContext(), getResources().getString(R.string.appointment_couldnot_cancel), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type","application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer "+AppConfigClass.loginToken);
                return params;
            }
        };
        requestQueue.add(cancelReq);
        cancelReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }
    /**
     * Cancels a batch of appointments given as JSON array text, such as a DelayApptIds value,
     * sending one id per timer tick after showing a wait message. Text that cannot be parsed is
     * only printed, after the wait row is already shown, and no timer starts.
     */
    public void cancelAppt(String apptIds){
        HashMap<String, String> chatMapData = new HashMap<String, String>();
        chatMapData.put("ChatMessage", "Please wait while we cancel your appointments..");
        chatMapData.put("ChatTime", "");
        chatMapData.put("Type", "Error");
        chatData.add(chatMapData);
        chatRoomListAdapter.notifyDataSetChanged();
        try{

            final JSONArray apptArr = new JSONArray(apptIds);

            // Each batch gets a new Timer; the one from onCreateView or from a previous batch is
            // replaced here, not cancelled.
            cancelApptTimer = new Timer();
            TimerTask cancelApptTask = new TimerTask() {
                @Override
                public void run() {
                    // A tick that comes after the fragment has lost its activity does nothing, and
                    // the timer keeps its schedule.
                    if(getActivity() != null) {
                        // The work moves to the UI thread, so pos is read and changed on the same
                        // thread on which Volley delivers the responses that compare against it.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Example with two ids: the first tick sends id 0 and sets pos
                                    // to 1, the second sends id 1 and sets pos to 2, and the third
                                    // finds pos equal to the length, stops the timer and resets
                                    // pos.
                                    if (pos < apptArr.length()) {
                                        JSONObject cancelParameters = new JSONObject();
                                        cancelParameters.put("appId", apptArr.getInt(pos));
                                        cancelParameters.put("cancel", "5");
                                        cancelAppointment(cancelParameters, apptArr.length());
                                        Log.d("Canceling Appt", "*********" + apptArr.getInt(pos));
                                        pos++;
                                    } else {
                                        cancelApptTimer.cancel();
                                        pos = 0;
                                    }
                                } catch (Exception e) {
                                    // Any failure, such as a non-integer id, stops the batch and
                                    // resets pos, so ids already sent stay cancelled and the rest
                                    // are skipped.
                                    e.printStackTrace();
                                    cancelApptTimer.cancel();
                                    pos = 0;
                                }
                            }
                        });
                    }
                }
            };
            // The first tick comes after 500 ms and later ticks every 3000 ms, so two ids are sent
            // at 0.5 s and 3.5 s and the timer stops at 6.5 s.
            cancelApptTimer.schedule(cancelApptTask, 500, 3000);


        }catch (Exception e){

            e.printStackTrace();

        }

    }
}
