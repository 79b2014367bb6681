/*
 * Serves JSON through the JDK HTTP server: handle picks a reply by how the request path ends,
 * answers help without a token, requires the loaded bearer token for every other path, and turns
 * any exception into a 400 carrying its message.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend: the AI router (aiRouter), the help text (aiHelp) and appointment
 * cancelling (cancelAppointment), working on the patient's data in backend-data.json. Signing in
 * belongs to the larger app and is not rebuilt: the data holds the signed-in patient's token, and
 * the router and cancelling answer 401 without it.
 */
public class BackendStub implements HttpHandler {

    private final JSONObject data;
    /** The signed-in patient's login token, as sign-in would hand it to the app. */
    public final String patientToken;

    public BackendStub() throws Exception {
        try (InputStream in = BackendStub.class.getResourceAsStream("/backend-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        patientToken = data.getString("token");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/ai/help")) {
                String query = exchange.getRequestURI().getQuery();
                String lang = query != null && query.startsWith("lang=") ? query.substring(5) : "en";
                JSONObject help = data.getJSONObject("help");
                send(exchange, 200, new JSONObject().put("response", help.optString(lang, help.getString("en"))).toString());
            } else if (!("Bearer " + patientToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer");
                send(exchange, 401, "{\"response\":\"Unauthenticated\"}");
            } else if (path.endsWith("/ai/router")) {
                JSONObject parameters = new JSONObject(read(exchange)).getJSONObject("result").getJSONObject("parameters");
                send(exchange, 200, route(parameters).toString());
            } else if (path.endsWith("/appointment/cancel")) {
                int id = new JSONObject(read(exchange)).getInt("appId");
                JSONObject appointment = openAppointment(id);
                if (appointment == null) {
                    send(exchange, 400, "{\"response\":\"Appointment " + id + " is not open\"}");
                } else {
                    appointment.put("cancelled", true);
                    send(exchange, 200, "{\"response\":\"Appointment " + id + " has been cancelled\"}");
                }
            } else {
                send(exchange, 404, "{}");
            }
        } catch (Exception e) {
            send(exchange, 400, "{\"response\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private JSONObject route(JSONObject parameters) throws Exception {
        String type = parameters.optString("type");
        Object speech;
        if (type.equals("record_get")) {
            speech = data.getJSONObject("records").getJSONObject(parameters.getString("record"));
        } else if (type.equals("consult_create")) {
            speech = consult(parameters.optString("selected_doctor"), parameters.optString("specialization"));
        } else if (type.equals("record_insert") && parameters.has("Proceed")) {
            return insertRecord(parameters);
        } else if (type.equals("order_medicines")) {
            JSONObject address = data.getJSONObject("address");
            speech = new JSONObject()
                    .put("prescriptions", data.getJSONObject("prescriptions"))
                    .put("all_address", address)
                    .put("order", data.getJSONObject("order"))
                    .put("address", address);
        } else if (type.equals("delay_intimation")) {
            speech = delay(parameters);
        } else {
            speech = "I can't do that from the chat yet.";
        }
        return new JSONObject().put("speech", speech);
    }

    /** Lists the doctors, or the services of the one doctor picked or left by the specialisation. */
    private JSONObject consult(String selectedDoctor, String specialization) throws Exception {
        JSONArray doctors = data.getJSONArray("doctors");
        JSONArray found = new JSONArray();
        for (int i = 0; i < doctors.length(); i++) {
            JSONObject doctor = doctors.getJSONObject(i);
            boolean matches = selectedDoctor.isEmpty() ? specialization.isEmpty()
                    || doctor.getJSONObject("user").getJSONArray("specializations").toString().contains(specialization)
                    : doctor.getString("doctor_id").equals(selectedDoctor);
            if (matches) {
                found.put(doctor);
            }
        }
        if (found.length() == 0 && selectedDoctor.isEmpty()) {
            found = doctors;
        }
        if (found.length() == 1) {
            return new JSONObject().put("dr_count", 1).put("data", found.getJSONObject(0).getJSONArray("services"));
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < found.length(); i++) {
            JSONObject doctor = new JSONObject(found.getJSONObject(i).toString());
            doctor.remove("services");
            list.put(doctor);
        }
        return new JSONObject().put("dr_count", list.length()).put("data", list);
    }

    private JSONObject insertRecord(JSONObject parameters) throws Exception {
        String kind = parameters.getString("record");
        JSONObject record = new JSONObject()
                .put("value", parameters.getString("value"))
                .put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        if (kind.equals("glucose")) {
            record.put("meal", parameters.optString("meal"));
        }
        data.getJSONObject("records").getJSONObject(kind).getJSONArray("records").put(record);
        parameters.remove("Proceed");
        return new JSONObject().put("result", new JSONObject()
                .put("contexts", new JSONArray().put(new JSONObject().put("name", "record_saved")))
                .put("parameters", parameters)
                .put("fulfillment", new JSONObject().put("speech",
                        "Your " + kind + " of " + parameters.getString("value") + " has been saved.")));
    }

    /** Today's open appointments, with the delay offered to the patient or, on "inform", recorded. */
    private Object delay(JSONObject parameters) throws Exception {
        JSONArray appointments = data.getJSONArray("appointments");
        JSONArray openIds = new JSONArray();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < appointments.length(); i++) {
            JSONObject appointment = appointments.getJSONObject(i);
            if (!appointment.optBoolean("cancelled")) {
                openIds.put(appointment.getInt("id"));
                names.append(names.length() == 0 ? "" : ", ").append(appointment.getString("doctor"))
                        .append(" at ").append(appointment.getString("time"));
            }
        }
        if (openIds.length() == 0) {
            return "You have no open appointments today.";
        }
        JSONObject duration = parameters.optJSONObject("duration");
        if (duration == null) {
            return "How late are you running? Say, for example, \"I am running late by 10 minutes\".";
        }
        String late = duration.getInt("amount") + " " + duration.getString("unit");
        boolean inform = parameters.optString("intimate").equals("inform");
        if (inform) {
            for (int i = 0; i < openIds.length(); i++) {
                openAppointment(openIds.getInt(i)).put("delay", late);
            }
        }
        return new JSONObject()
                .put("desp", inform ? "Your doctors know that you are running " + late + " late."
                        : "You have appointments today with " + names + ". You are running " + late + " late.")
                .put("status", inform ? "1" : "0")
                .put("apptIds", openIds)
                .put("delay", duration.getInt("amount"))
                .put("unit", JSONObject.quote(duration.getString("unit")));
    }

    private JSONObject openAppointment(int id) throws Exception {
        JSONArray appointments = data.getJSONArray("appointments");
        for (int i = 0; i < appointments.length(); i++) {
            JSONObject appointment = appointments.getJSONObject(i);
            if (appointment.getInt("id") == id && !appointment.optBoolean("cancelled")) {
                return appointment;
            }
        }
        return null;
    }

    static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
