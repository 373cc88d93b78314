// Stand-in for the Twitter API and for the app's post service, neither of which can be reached
// here: a small HTTP server on the loopback address doing the real work for the calls the app
// makes. twitter4j gets a bearer token from /oauth2/token and reads users and timelines under
// /1.1/; profile pictures are served under /profile_images/; the post service takes batches of
// tweets on /start and posts them to the account's timeline on a schedule. The accounts and their
// tweets come from stubs/accounts.json. start() points the app at it through system properties.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class TwitterServer {

    public static class Account {
        public final String screenName, name, token, secret;
        /** Newest first. */
        public final List<String> tweets = new LinkedList<>();

        Account(JSONObject json) throws JSONException {
            screenName = json.getString("screen_name");
            name = json.getString("name");
            token = json.getString("token");
            secret = json.getString("secret");
            JSONArray list = json.getJSONArray("tweets");
            for (int i = 0; i < list.length(); i++)
                tweets.add(list.getString(i));
        }
    }

    /** A batch that the post service is still posting. */
    public static class Batch {
        public final List<String> tweets;
        public final int frequency;
        int posted;
        ScheduledFuture<?> future;

        Batch(List<String> tweets, int frequency) {
            this.tweets = tweets;
            this.frequency = frequency;
        }
    }

    private static TwitterServer instance;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Set<String> bearerTokens = new HashSet<>();
    private final Map<String, Batch> batches = new HashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private final ScheduledExecutorService poster = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "post-service");
        thread.setDaemon(true);
        return thread;
    });
    private HttpServer server;
    private int port;

    /** Starts the one server of this run, if it isn't up yet, and points the app at it. */
    public static synchronized TwitterServer start() throws IOException {
        if (instance == null) {
            instance = new TwitterServer();
            String base = "http://127.0.0.1:" + instance.port;
            System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
            System.setProperty("twitter4j.oauth2.tokenURL", base + "/oauth2/token");
            System.setProperty("postservice.url", base + "/start");
        }
        return instance;
    }

    private TwitterServer() throws IOException {
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs", "accounts.json")),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                Account account = new Account(list.getJSONObject(i));
                accounts.put(account.screenName.toLowerCase(), account);
            }
        } catch (JSONException e) {
            throw new IOException("stubs/accounts.json: " + e.getMessage(), e);
        }
        setReachable(true);
    }

    /** Takes the server off the network, or brings it back on the same port. */
    public synchronized void setReachable(boolean reachable) throws IOException {
        if (!reachable) {
            server.stop(0);
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public Account account(String screenName) {
        return accounts.get(screenName.toLowerCase());
    }

    public synchronized Batch batch(String screenName) {
        return batches.get(screenName.toLowerCase());
    }

    /** How many requests have reached the server so far. */
    public int requests() {
        return requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/oauth2/token"))
                token(exchange, body);
            else if (path.equals("/start"))
                startBatch(exchange, body);
            else if (path.startsWith("/profile_images/"))
                picture(exchange, path.substring("/profile_images/".length()));
            else if (!bearerTokens.contains(exchange.getRequestHeaders().getFirst("Authorization")))
                error(exchange, 401, 89, "Invalid or expired token.");
            else if (path.equals("/1.1/users/show.json"))
                user(exchange, query.get("screen_name"));
            else if (path.equals("/1.1/statuses/user_timeline.json"))
                timeline(exchange, query);
            else
                error(exchange, 404, 34, "Sorry, that page does not exist.");
        } catch (JSONException | RuntimeException e) {
            error(exchange, 400, 0, "Bad request: " + e.getMessage());
        }
    }

    private void token(HttpExchange exchange, String body) throws IOException, JSONException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any Basic header is accepted here, whereas Twitter's token endpoint checks the encoded
        // consumer key and secret against a registered app.
        if (auth == null || !auth.startsWith("Basic ")
                || !"client_credentials".equals(parse(body).get("grant_type"))) {
            error(exchange, 403, 99, "Unable to verify your credentials");
            return;
        }
        String token = UUID.randomUUID().toString();
        // A new random token is issued on every request and kept only in memory, while Twitter
        // hands an app the same bearer token until that token is invalidated.
        bearerTokens.add("Bearer " + token);
        send(exchange, 200, "application/json",
                new JSONObject().put("token_type", "bearer").put("access_token", token).toString());
    }

    private void user(HttpExchange exchange, String screenName) throws IOException, JSONException {
        Account account = screenName == null ? null : account(screenName);
        if (account == null) {
            error(exchange, 404, 50, "User not found.");
            return;
        }
        // The user object has only these fields, with an id taken from the screen name's hash;
        // Twitter's user object has many more.
        send(exchange, 200, "application/json", new JSONObject()
                .put("id", account.screenName.hashCode() & 0x7fffffff)
                .put("name", account.name)
                .put("screen_name", account.screenName)
                .put("profile_image_url", "http://127.0.0.1:" + port + "/profile_images/"
                        + account.screenName + "_normal.png").toString());
    }

    private void timeline(HttpExchange exchange, Map<String, String> query)
            throws IOException, JSONException {
        String screenName = query.get("screen_name");
        Account account = screenName == null ? null : account(screenName);
        if (account == null) {
            error(exchange, 404, 34, "Sorry, that page does not exist.");
            return;
        }
        // count is not capped here, while Twitter's timeline returns at most 200 tweets per
        // request.
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        JSONArray statuses = new JSONArray();
        synchronized (account.tweets) {
            int size = account.tweets.size();
            for (int i = (page - 1) * count; i < Math.min(page * count, size); i++)
                statuses.put(new JSONObject().put("id", size - i).put("text", account.tweets.get(i)));
        }
        send(exchange, 200, "application/json", statuses.toString());
    }

    private void picture(HttpExchange exchange, String file) throws IOException {
        Account account = file.endsWith(".png") ? account(file.substring(0, file.length() - 4)) : null;
        if (account == null) {
            error(exchange, 404, 34, "Sorry, that page does not exist.");
            return;
        }
        // The profile picture is a 48 by 48 square of one colour taken from the screen name, not
        // an uploaded image.
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int colour = account.screenName.hashCode() & 0x7f7f7f;
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++)
                image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /**
     * The post service: posts the first tweet at once and the rest every `frequency` seconds.
     * Answers "success", or "busy" while an earlier batch of the account is still being posted.
     */
    private synchronized void startBatch(HttpExchange exchange, String body)
            throws IOException, JSONException {
        JSONObject request = new JSONObject(body);
        Account account = account(request.getString("username"));
        if (account == null || !account.token.equals(request.getString("token"))
                || !account.secret.equals(request.getString("secret"))) {
            error(exchange, 401, 32, "Could not authenticate you.");
            return;
        }
        JSONArray list = request.getJSONArray("tweets");
        int frequency = request.getInt("frequency");
        if (list.length() == 0 || frequency < 1) {
            error(exchange, 400, 0, "An empty batch or a frequency under one second.");
            return;
        }
        String key = account.screenName.toLowerCase();
        if (batches.containsKey(key)) {
            send(exchange, 200, "text/plain", "busy");
            return;
        }
        List<String> tweets = new ArrayList<>();
        for (int i = 0; i < list.length(); i++)
            tweets.add(list.getString(i));
        Batch batch = new Batch(tweets, frequency);
        postNext(account, batch);
        if (batch.posted < tweets.size()) {
            batches.put(key, batch);
            batch.future = poster.scheduleAtFixedRate(() -> postNext(account, batch), frequency,
                    frequency, TimeUnit.SECONDS);
        }
        send(exchange, 200, "text/plain", "success");
    }

    private synchronized void postNext(Account account, Batch batch) {
        synchronized (account.tweets) {
            account.tweets.add(0, batch.tweets.get(batch.posted++));
        }
        if (batch.posted == batch.tweets.size() && batch.future != null) {
            batch.future.cancel(false);
            batches.remove(account.screenName.toLowerCase());
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void error(HttpExchange exchange, int status, int code, String message)
            throws IOException {
        try {
            send(exchange, status, "application/json", new JSONObject().put("errors",
                    new JSONArray().put(new JSONObject().put("code", code).put("message", message)))
                    .toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
