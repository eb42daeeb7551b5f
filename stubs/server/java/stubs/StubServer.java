// Stand-in for the app's servers (quiz API, year book download host, year book image host), for tests and the start.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's servers, written for the tests and the app's start: the quiz API at
 * R.string.gkUrl, the year book download host (YearbookListActivity.YearBookURL) and the year book
 * image host (YearBookDetailActivity.YEAR_BOOK_IMG_URL). The JVM's http.proxyHost/http.proxyPort
 * send every http:// request here, whatever its host, and it answers by path. Every answer is
 * computed from the files under stubdata/, the request and the clock; candidates and scores are
 * kept in memory.
 */
public class StubServer {

    private static final String YEAR_BOOK_DIR = "/tamil_calendar/year_data/2018/";
    private static final String[] YEAR_BOOK_FILES = {"general", "films", "india", "politics", "sports", "world"};
    private static final Map<String, JSONObject> candidates = new HashMap<>();
    /**
     * Scores by exam id, then by candidate id.
     */
    private static final Map<String, Map<String, Integer>> scores = new HashMap<>();
    private static HttpServer server;

    /**
     * Serves on localhost at the port of the system property stub.server.port (18080 by default),
     * once per JVM: a later call does nothing, also from a copy of this class in another class
     * loader (the system property stub.server.started marks the JVM). A port taken by another
     * process is an error rather than a server to talk to.
     */
    public static synchronized void start() {
        if (server != null || System.getProperty("stub.server.started") != null) {
            return;
        }
        int port = Integer.parseInt(System.getProperty("stub.server.port", "18080"));
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Port " + port + " is taken: set another with -Dstub.server.port", e);
        }
        System.setProperty("stub.server.started", String.valueOf(port));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // Absolute-form request lines ("GET http://host/path") give the same path as origin-form.
        String path = exchange.getRequestURI().getPath();
        String request = exchange.getRequestMethod() + " " + path;
        try {
            if (request.equals("GET /exams/get")) {
                sendJson(exchange, 200, new JSONObject().put("exams", exams()));
            } else if (request.equals("GET /exams/time")) {
                sendJson(exchange, 200, new JSONObject().put("dateTime", System.currentTimeMillis()));
            } else if (request.equals("POST /candidate/register")) {
                register(exchange, readBody(exchange));
            } else if (request.equals("POST /exams/post.score")) {
                postScore(exchange, readBody(exchange));
            } else if (request.equals("POST /exams/results")) {
                results(exchange, readBody(exchange));
            } else if (request.equals("POST /tnpsc/news")) {
                sendJson(exchange, 200, new JSONObject().put("exams", news(readBody(exchange))));
            } else if (request.equals("GET " + YEAR_BOOK_DIR + "year_book_2018.zip")) {
                send(exchange, 200, "application/zip", yearBookZip());
            } else if (request.matches("GET " + YEAR_BOOK_DIR + "-?\\d+\\.png")) {
                byte[] image = read("images/" + path.substring(YEAR_BOOK_DIR.length()));
                if (image == null) {
                    notFound(exchange);
                } else {
                    send(exchange, 200, "image/png", image);
                }
            } else {
                notFound(exchange);
            }
        } catch (JSONException | RuntimeException e) {
            // An unreadable or incomplete body is refused with 104, as a registration without id.
            sendJson(exchange, 400, code(104));
        }
    }

    /**
     * The exams of exams.json with their question count, total marks and a due date of the
     * current minute plus the exam's due_offset in minutes.
     */
    private static JSONArray exams() throws JSONException {
        JSONArray exams = load("exams.json").getJSONArray("exams");
        long minute = System.currentTimeMillis() / 60000 * 60000;
        for (int i = 0; i < exams.length(); i++) {
            JSONObject exam = exams.getJSONObject(i);
            JSONArray set = exam.getJSONObject("questions").getJSONArray("set");
            int totalScore = 0;
            for (int j = 0; j < set.length(); j++) {
                totalScore += set.getJSONObject(j).getInt("mark");
            }
            exam.put("totalQuestions", set.length());
            exam.put("total_score", totalScore);
            exam.put("due_date", isoDate(minute + exam.getLong("due_offset") * 60000));
            exam.remove("due_offset");
        }
        return exams;
    }

    /**
     * ExamDetailActivity wraps the fields in "candidate", ResultActivity sends them bare.
     */
    private static synchronized void register(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        JSONObject candidate = body.has("candidate") ? body.getJSONObject("candidate") : body;
        String id = candidate.optString("firebase_auth_id");
        if (id.isEmpty() || candidate.optString("full_name").isEmpty()) {
            sendJson(exchange, 400, code(104));
            return;
        }
        candidates.put(id, new JSONObject().put("name", candidate.getString("full_name"))
                .put("location", candidate.optString("location")));
        sendJson(exchange, 200, code(100));
    }

    /**
     * ExamActivity wraps the fields in "score", ResultActivity sends them bare; the score comes as
     * text. A later score of the same candidate for the same exam replaces the earlier one.
     */
    private static synchronized void postScore(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        JSONObject score = body.has("score") && body.get("score") instanceof JSONObject ? body.getJSONObject("score") : body;
        String examId = score.getString("exam_id");
        if (!scores.containsKey(examId)) {
            scores.put(examId, new HashMap<>());
        }
        scores.get(examId).put(score.getString("firebase_auth_id"), Integer.parseInt(score.getString("score")));
        sendJson(exchange, 200, code(100));
    }

    /**
     * Rank (1 + the number of higher scores), attendance and the five best registered scorers;
     * refused with 103 for an unknown exam, 105 before its due date plus duration, 101 for an
     * unregistered candidate and 102 without their score.
     */
    private static synchronized void results(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String examId = body.optString("exam_id");
        String id = body.optString("firebase_auth_id");
        JSONObject exam = null;
        JSONArray exams = exams();
        for (int i = 0; i < exams.length(); i++) {
            if (exams.getJSONObject(i).getString("_id").equals(examId)) {
                exam = exams.getJSONObject(i);
            }
        }
        Map<String, Integer> examScores = scores.containsKey(examId) ? scores.get(examId) : new HashMap<>();
        if (exam == null) {
            sendJson(exchange, 404, code(103));
        } else if (parseIsoDate(exam.getString("due_date")) + exam.getLong("duration") * 60000 > System.currentTimeMillis()) {
            sendJson(exchange, 403, code(105));
        } else if (!candidates.containsKey(id)) {
            sendJson(exchange, 401, code(101));
        } else if (!examScores.containsKey(id)) {
            sendJson(exchange, 404, code(102));
        } else {
            int rank = 1;
            for (int score : examScores.values()) {
                if (score > examScores.get(id)) {
                    rank++;
                }
            }
            List<Map.Entry<String, Integer>> ranked = new ArrayList<>(examScores.entrySet());
            ranked.sort((a, b) -> b.getValue() - a.getValue());
            JSONArray topScorers = new JSONArray();
            for (Map.Entry<String, Integer> entry : ranked) {
                JSONObject candidate = candidates.get(entry.getKey());
                if (candidate != null && topScorers.length() < 5) {
                    topScorers.put(new JSONObject(candidate.toString()).put("score", entry.getValue()));
                }
            }
            sendJson(exchange, 200, new JSONObject().put("result", new JSONObject().put("rank", rank)
                    .put("totalAttendencies", examScores.size()).put("top_scorers", topScorers)));
        }
    }

    /**
     * The news items with an id above last_news_id (-1 for all), oldest first, each dated its
     * age_minutes before now.
     */
    private static JSONArray news(JSONObject body) throws JSONException {
        long lastNewsId = Long.parseLong(body.optString("last_news_id", "-1"));
        JSONArray news = load("news.json").getJSONArray("news");
        JSONArray newer = new JSONArray();
        for (int i = 0; i < news.length(); i++) {
            JSONObject item = news.getJSONObject(i);
            if (item.getLong("_id") > lastNewsId) {
                item.put("date_on", isoDate(System.currentTimeMillis() - item.getLong("age_minutes") * 60000));
                item.remove("age_minutes");
                newer.put(item);
            }
        }
        return newer;
    }

    /**
     * The six year book files as top-level entries of a zip.
     */
    private static byte[] yearBookZip() throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : YEAR_BOOK_FILES) {
                zip.putNextEntry(new ZipEntry(name + ".json"));
                zip.write(ascii(load("yearbook/" + name + ".json").toString()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static JSONObject code(int responseCode) {
        return new JSONObject(Collections.singletonMap("responseCode", responseCode));
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String isoDate(long time) {
        return isoFormat().format(new Date(time));
    }

    private static long parseIsoDate(String date) {
        return isoFormat().parse(date, new ParsePosition(0)).getTime();
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static JSONObject load(String name) throws JSONException {
        return new JSONObject(new String(read(name), StandardCharsets.UTF_8));
    }

    /**
     * A data file's bytes, or null when there is none.
     */
    private static byte[] read(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubdata/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Non-ASCII characters go out as JSON \\u escapes, so the app reads the same text whatever
     * its JVM's default charset.
     */
    private static byte[] ascii(String json) {
        StringBuilder builder = new StringBuilder();
        for (char c : json.toCharArray()) {
            builder.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return builder.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json", ascii(json.toString()));
    }

    /**
     * With a body, as a real server sends: a 404 without one gives the client a null error stream,
     * which the image loader reads without a check.
     */
    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
