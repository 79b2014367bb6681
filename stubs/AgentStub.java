/*
 * Matches each query to an intent by fixed keyword tests on its lower-cased words, taken in order,
 * e.g. a query with both late and weight becomes delay_intimation; the hosted agent picks intents
 * with its trained model and sets contexts from its own configuration, whereas here every answer
 * carries one followup context with empty parameters and lifespan 2.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the hosted NLU agent behind the ai.api SDK and aiQueryLink. It answers
 * POST .../query in the agent's response shape, finding the intent and its values in the words of
 * the query, in any letter case. A session (by sessionId) remembers a record whose value is still
 * missing, so that the next query with a number completes it.
 */
public class AgentStub implements HttpHandler {

    private static final String[] SPECIALIZATIONS = {"Cardiologist", "Dermatologist", "General Physician"};
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    /** sessionId to the record kind and meal still waiting for a value. */
    private final Map<String, String[]> pendingRecords = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-blank Bearer token passes, where the hosted service accepts only the agent's own
        // client access token.
        if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() == "Bearer".length()) {
            BackendStub.send(exchange, 401, "{\"status\":{\"code\":401,\"errorType\":\"unauthorized\"}}");
            return;
        }
        try {
            JSONObject body = new JSONObject(BackendStub.read(exchange));
            // The SDK sends the query as an array, getAIQuery as a plain string.
            Object query = body.get("query");
            String text = query instanceof JSONArray ? ((JSONArray) query).getString(0) : query.toString();
            String sessionId = body.optString("sessionId");
            SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject answer = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("timestamp", timestamp.format(new Date()))
                    .put("lang", body.optString("lang", "en"))
                    .put("sessionId", sessionId)
                    .put("status", new JSONObject().put("code", 200).put("errorType", "success"))
                    .put("result", resolve(text, sessionId));
            BackendStub.send(exchange, 200, answer.toString());
        } catch (Exception e) {
            BackendStub.send(exchange, 400, "{\"status\":{\"code\":400,\"errorType\":\"bad_request\",\"errorDetails\":"
                    + JSONObject.quote(String.valueOf(e.getMessage())) + "}}");
        }
    }

    private JSONObject resolve(String text, String sessionId) throws Exception {
        String words = text.toLowerCase(Locale.ROOT);
        Matcher number = NUMBER.matcher(words);
        String value = number.find() ? number.group() : null;
        String meal = words.contains("fasting") ? "fasting" : words.contains("lunch") ? "lunch"
                : words.contains("dinner") ? "dinner" : "";
        String kind = words.contains("weight") ? "weight"
                : words.contains("glucose") || !meal.isEmpty() ? "glucose" : null;
        String[] pending = pendingRecords.get(sessionId);

        JSONObject parameters = new JSONObject();
        String intent;
        String speech;
        if (words.contains("late") || words.contains("delay")) {
            intent = "delay_intimation";
            parameters.put("Delay", "late").put("appointment", "").put("intimate", "").put("appointments-type", "");
            if (value != null) {
                String unit = words.matches(".*\\b(h|hr|hrs|hour|hours)\\b.*") ? "h" : "min";
                parameters.put("duration", new JSONObject().put("amount", (int) Double.parseDouble(value)).put("unit", unit));
            }
            speech = "Let me look at your appointments for today.";
        } else if (words.contains("order") || words.contains("medicine")) {
            intent = "order_medicines";
            speech = "Here are your prescriptions and your last order.";
        } else if (kind != null && (words.contains("show") || words.contains("see"))) {
            intent = "record_get";
            parameters.put("record", kind);
            speech = "Here are your " + kind + " records.";
        } else if (kind != null || (pending != null && value != null)) {
            intent = "record_insert";
            if (kind == null) {
                kind = pending[0];
                meal = pending[1];
            }
            parameters.put("record", kind).put("meal", meal);
            String name = (meal.isEmpty() ? "" : meal + " ") + kind;
            if (value != null) {
                parameters.put("value", value).put("Proceed", "true");
                pendingRecords.remove(sessionId);
                speech = "Saving your " + name + " of " + value + ".";
            } else {
                pendingRecords.put(sessionId, new String[]{kind, meal});
                speech = "What is your " + name + " value?";
            }
        } else if (words.contains("consult") || words.contains("appointment") || words.contains("doctor")
                || words.contains("book")) {
            intent = "consult_create";
            for (String specialization : SPECIALIZATIONS) {
                if (words.contains(specialization.toLowerCase(Locale.ROOT))) {
                    parameters.put("specialization", specialization);
                }
            }
            speech = "Here is what I found for your consultation.";
        } else {
            intent = "Default Fallback Intent";
            speech = "Sorry, I can't help with \"" + text + "\". Type or say help to see what I can do.";
        }
        if (!intent.startsWith("Default")) {
            parameters.put("type", intent);
        }
        return new JSONObject()
                .put("source", "agent")
                .put("resolvedQuery", text)
                .put("action", intent)
                .put("parameters", parameters)
                .put("contexts", new JSONArray().put(new JSONObject()
                        .put("name", intent.replace(' ', '_').toLowerCase(Locale.ROOT) + "-followup")
                        .put("parameters", new JSONObject())
                        .put("lifespan", 2)))
                .put("metadata", new JSONObject().put("intentName", intent))
                .put("fulfillment", new JSONObject().put("speech", speech));
    }
}
