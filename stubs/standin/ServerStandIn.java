/*
 * Stand-in for the app's servers (the game SDK's account, game and pay servers, the OneSDK server,
 * the app-log and statistics hosts). It is not part of the app: runs and tests start it in-process,
 * once per JVM, with start(). It uses the JDK's com.sun.net.httpserver: plain HTTP on 127.0.0.1:80
 * and HTTPS on 127.0.0.1:443 (binding these ports needs root, as on the build machines and CI).
 * The host names the code uses reach it through JVM settings made by the build (pom.xml):
 * -Djdk.net.hosts.file=target/hosts maps them to 127.0.0.1, and -Djavax.net.ssl.trustStore names a
 * trust store holding the certificate of the key pair that HTTPS serves. The key store is read from
 * -Dstandin.keyStore (default target/standin.p12), password -Dstandin.keyStorePassword (default
 * "standin").
 *
 * Answers are computed from the request and a small in-memory state: users by phone number, the SMS
 * code handed out to each phone, tickets, auth codes, access tokens and login ids it issued, guest
 * users and bound devices by device id, orders by number, passwords (setPassword), the last captcha,
 * published announcements (addNotice), the log task asked for (setLogTask) and the H5 popups
 * (setPopup). Unknown codes, phones, tickets, tokens and login ids get the error answer of their
 * endpoint. The pay endpoint direct_pay always answers with an error, so a payment ends unpaid.
 * Phone numbers and SMS codes arrive encoded by the client (StringUtils.encryptWithXor); they are kept
 * and compared in that form.
 */
package standin;

import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.StringUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerStandIn {

    /** One request as the stand-in received it; params joins the query and the body (form or JSON). */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params;
        public final String body;
        /** Whether it arrived over HTTPS. */
        public final boolean https;

        Request(String method, String host, String path, Map<String, String> params, String body, boolean https) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
            this.body = body;
            this.https = https;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    /** An order known by its OneSDK number (the pay request's out_trade_no) and the game's number. */
    public static final class Order {
        public final String number;
        public volatile String cpOrderNo;
        public volatile String uid;
        public volatile String amount;
        public volatile String subject;
        /** "created", "ways" (pay ways asked) or "unpaid" (direct_pay refused). */
        public volatile String state;

        Order(String number) {
            this.number = number;
            this.state = "created";
        }
    }

    private static final class User {
        final long userId;
        final String openId;
        final String phone;
        String idNo;
        boolean played;
        final JSONArray coupons = new JSONArray();

        User(long userId, String openId, String phone) {
            this.userId = userId;
            this.openId = openId;
            this.phone = phone;
        }
    }

    private static final class Login {
        final User user;
        final int userType;
        final String accessToken;

        Login(User user, int userType, String accessToken) {
            this.user = user;
            this.userType = userType;
            this.accessToken = accessToken;
        }
    }

    private static final String DEFAULT_KEY_STORE = "target/standin.p12";
    private static final String DEFAULT_KEY_STORE_PASSWORD = "standin";
    private static final int TOKEN_EXPIRES_IN = 7200;
    private static final int PLAY_LIMIT_SECONDS = 5400;
    /** route's answer for an image: this prefix and the PNG in Base64; serve sends the PNG itself. */
    private static final String PNG_ANSWER = "image/png;base64,";

    private static final Object LOCK = new Object();
    private static HttpServer httpServer;
    private static HttpsServer httpsServer;

    private static final Random RANDOM = new Random();
    private static long counter = 0;
    private static long nextUserId = 100001;
    private static final Map<String, User> usersByPhone = new HashMap<>();
    private static final Map<String, User> guestsByDevice = new HashMap<>();
    private static final Map<Long, User> usersById = new HashMap<>();
    private static final Map<String, String> smsCodes = new HashMap<>();
    private static final Map<String, User> tickets = new HashMap<>();
    private static final Map<String, User> authCodes = new HashMap<>();
    private static final Map<String, Login> accessTokens = new HashMap<>();
    private static final Map<String, Login> logins = new HashMap<>();
    private static final Map<String, String> oneSdkTokens = new HashMap<>();
    private static final Map<String, Integer> playSeconds = new HashMap<>();
    private static final Map<String, String> deviceIds = new HashMap<>();
    private static final Map<String, String> gameIds = new HashMap<>();
    private static final Set<String> boundDevices = new HashSet<>();
    private static final Map<String, Order> orders = new LinkedHashMap<>();
    private static final Map<String, Request> lastRequests = new HashMap<>();
    private static final List<Request> allRequests = new ArrayList<>();
    private static boolean privacyOpen;
    private static int latestVersion = -1;
    private static boolean updateForced;
    private static boolean verifyRequired;
    private static JSONObject nextOrderError;
    private static String unreachablePath;
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Set<String> captchaPhones = new HashSet<>();
    private static String captchaText;
    private static final List<JSONObject> notices = new ArrayList<>();
    private static String logTaskId;
    private static final Map<String, JSONObject> popups = new HashMap<>();

    private ServerStandIn() {
    }

    /**
     * Starts both servers the first time it is called in this JVM; later calls return at once.
     * The servers run on daemon threads, so they never keep the JVM alive.
     */
    public static void start() {
        synchronized (LOCK) {
            if (httpServer != null) {
                return;
            }
            final Exception[] failure = new Exception[1];
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        startServers();
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
            }, "standin-start");
            // Threads the servers create take the daemon flag of the thread that starts them.
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (failure[0] != null) {
                if (httpServer != null) {
                    httpServer.stop(0);
                    httpServer = null;
                }
                throw new IllegalStateException("server stand-in did not start: " + failure[0], failure[0]);
            }
        }
    }

    private static void startServers() throws Exception {
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-worker");
                t.setDaemon(true);
                return t;
            }
        });
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);
        http.setExecutor(executor);
        http.start();
        httpServer = http;

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
        https.createContext("/", handler);
        https.setExecutor(executor);
        https.start();
        httpsServer = https;
    }

    private static SSLContext createSslContext() throws Exception {
        String path = System.getProperty("standin.keyStore", DEFAULT_KEY_STORE);
        char[] password = System.getProperty("standin.keyStorePassword", DEFAULT_KEY_STORE_PASSWORD).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The last request received on a path (exactly as requested, e.g. "/oauth/send_code/"), or null. */
    public static Request lastRequest(String path) {
        synchronized (LOCK) {
            return lastRequests.get(path);
        }
    }

    /** The SMS code last handed out to a phone number (as typed, e.g. "13800000000"), or null. */
    public static String smsCode(String phone) {
        synchronized (LOCK) {
            return smsCodes.get(StringUtils.encryptWithXor(phone));
        }
    }

    /** The order with this OneSDK order number or game order number, or null. */
    public static Order order(String number) {
        synchronized (LOCK) {
            Order order = orders.get(number);
            if (order != null) {
                return order;
            }
            for (Order o : orders.values()) {
                if (number != null && number.equals(o.cpOrderNo)) {
                    return o;
                }
            }
            return null;
        }
    }

    /** Every request received on a path, oldest first. */
    public static List<Request> requests(String path) {
        synchronized (LOCK) {
            List<Request> list = new ArrayList<>();
            for (Request r : allRequests) {
                if (r.path.equals(path)) {
                    list.add(r);
                }
            }
            return list;
        }
    }

    /** Test switch: whether checkPrivacyProtection asks for the privacy screen (is_open "1"). */
    public static void setPrivacyOpen(boolean open) {
        synchronized (LOCK) {
            privacyOpen = open;
        }
    }

    /** Test switch: the latest app version code; checkVersion offers it (forced or not) to older ones. */
    public static void setLatestVersion(int versionCode, boolean forced) {
        synchronized (LOCK) {
            latestVersion = versionCode;
            updateForced = forced;
        }
    }

    /** Test switch: getCertificationState asks for a forced real-name and adult check. */
    public static void setVerifyRequired(boolean required) {
        synchronized (LOCK) {
            verifyRequired = required;
        }
    }

    /** Test switch: the next genOnesdkOrderId answers this errno and errmsg instead of an order id. */
    public static void failNextOrder(int errno, String errmsg) {
        synchronized (LOCK) {
            try {
                nextOrderError = new JSONObject().put("errno", errno).put("errmsg", errmsg);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Test switch: requests on this path (null: none) get the connection closed with no answer. */
    public static void setUnreachable(String path) {
        synchronized (LOCK) {
            unreachablePath = path;
        }
    }

    /** Gives the user with this phone number (as typed) a coupon that trade/ways offers from then on. */
    public static void giveCoupon(String phone, long couponNo, double amount, String name, int validDays) {
        synchronized (LOCK) {
            try {
                usersByPhone.get(StringUtils.encryptWithXor(phone)).coupons.put(new JSONObject()
                        .put("coupon_no", couponNo).put("amount", amount).put("name", name).put("min_recharge", "0")
                        .put("expire_time", System.currentTimeMillis() / 1000 + validDays * 86400L + 3600));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Records a resident id number for a user, as the verify endpoint does. */
    public static void setIdNo(String uid, String idNo) {
        synchronized (LOCK) {
            userById(uid).idNo = idNo;
        }
    }

    /** Gives the user with this phone number (as typed; created if new) a password, as set outside the app. */
    public static void setPassword(String phone, String password) {
        synchronized (LOCK) {
            String mobile = StringUtils.encryptWithXor(phone);
            if (!usersByPhone.containsKey(mobile)) {
                usersByPhone.put(mobile, newUser(mobile));
            }
            passwords.put(mobile, StringUtils.encryptWithXor(password));
        }
    }

    /** The text of the captcha image last handed out, or null. */
    public static String captcha() {
        synchronized (LOCK) {
            return captchaText;
        }
    }

    /** Publishes an announcement: get_notice_info lists it from then on, with its page on this server. */
    public static void addNotice(String title, String content) {
        synchronized (LOCK) {
            try {
                int id = notices.size() + 1;
                notices.add(new JSONObject().put("id", id).put("title", title).put("content", content).put("rate", 0)
                        .put("notice_common_url", "https://api3.gamehost.example/game_sdk/notice/" + id));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Test switch: querySdkLogConfig asks for the SDK log with this task id (null: it asks for none). */
    public static void setLogTask(String taskId) {
        synchronized (LOCK) {
            logTaskId = taskId;
        }
    }

    /** Test switch: the popup path showH5BeforeWindow, showH5AfterWindow or getGameRecommend answers this popup. */
    public static void setPopup(String window, int id, int frequency, String url) {
        synchronized (LOCK) {
            try {
                popups.put("pop/" + window, new JSONObject().put("id", id).put("frequency", frequency).put("url", url));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Forgets all users, codes, tokens, logins, orders, requests and switches (the servers keep running). */
    public static void reset() {
        synchronized (LOCK) {
            usersByPhone.clear();
            guestsByDevice.clear();
            usersById.clear();
            smsCodes.clear();
            tickets.clear();
            authCodes.clear();
            accessTokens.clear();
            logins.clear();
            oneSdkTokens.clear();
            playSeconds.clear();
            deviceIds.clear();
            gameIds.clear();
            boundDevices.clear();
            orders.clear();
            lastRequests.clear();
            allRequests.clear();
            privacyOpen = false;
            latestVersion = -1;
            verifyRequired = false;
            nextOrderError = null;
            unreachablePath = null;
            passwords.clear();
            captchaPhones.clear();
            captchaText = null;
            notices.clear();
            logTaskId = null;
            popups.clear();
        }
    }

    // ---------------------------------------------------------------- transport

    private static void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        String answer;
        try {
            Request request = readRequest(exchange);
            synchronized (LOCK) {
                lastRequests.put(request.path, request);
                allRequests.add(request);
                if (request.path.equals(unreachablePath)) {
                    exchange.close();
                    return;
                }
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                answer = route(request, cookieValue(cookie, "sessionid"), exchange);
            }
            if (answer == null) {
                status = 404;
                answer = error(404, "no such endpoint: " + request.path);
            } else if (answer.startsWith("<")) {
                contentType = "text/html; charset=utf-8";
            }
        } catch (Exception e) {
            status = 500;
            answer = error(500, String.valueOf(e));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        if (answer.startsWith(PNG_ANSWER)) {
            contentType = "image/png";
            bytes = Base64.getDecoder().decode(answer.substring(PNG_ANSWER.length()));
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("X-TT-LOGID", "standin-" + System.identityHashCode(exchange));
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Request readRequest(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> params = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            parseForm(rawQuery, params);
        }
        InputStream in = exchange.getRequestBody();
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.toLowerCase(Locale.US).contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        String body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String trimmed = body.trim();
        if ((type != null && type.contains("json")) || trimmed.startsWith("{")) {
            JSONObject json = parseObject(trimmed);
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!params.containsKey(key) && !json.isNull(key)) {
                        params.put(key, String.valueOf(json.get(key)));
                    }
                }
            }
        } else if (!trimmed.isEmpty()) {
            parseForm(trimmed, params);
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') > 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        return new Request(exchange.getRequestMethod(), host, exchange.getRequestURI().getPath(), params, body,
                exchange instanceof HttpsExchange);
    }

    /** A body that is not a JSON object (e.g. an uploaded crash log) gives null. */
    private static JSONObject parseObject(String text) {
        if (!text.startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The first occurrence of a name wins: explicit parameters come before the common ones. */
    private static void parseForm(String form, Map<String, String> params) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!params.containsKey(name)) {
                params.put(name, value);
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String cookieValue(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String route(Request r, String session, HttpExchange exchange) throws JSONException {
        String path = r.path;
        String host = r.host == null ? "" : r.host;
        if (path.startsWith("/onesdk/")) {
            return oneSdk(path.substring("/onesdk/".length()), r.params);
        }
        if ("mlog.bi.gamesvc.example".equals(host)) {
            // Reports sent to this host are acknowledged and dropped; beyond the request log that
            // serve fills for every request, nothing keeps them, unlike a real analytics host.
            return new JSONObject().put("errno", 0).put("errmsg", "ok").toString();
        }
        if (path.startsWith("/game_sdk/fe/img/")) {
            // Every path under /game_sdk/fe/img/ gets a freshly drawn noise image from
            // captchaImage rather than a stored picture, and this does not change the kept captcha
            // text.
            return PNG_ANSWER + captchaImage();
        }
        if (path.startsWith("/game_sdk/notice/")) {
            int index = parseInt(path.substring("/game_sdk/notice/".length()), 0) - 1;
            // The notice page carries only the notice's title as its heading; the notice's content
            // is not put on the page.
            return index >= 0 && index < notices.size() ? page(notices.get(index).optString("title")) : null;
        }
        switch (path) {
            case "/oauth/send_code/":
                return sendCode(r.params);
            case "/oauth/sms/authorize/":
                return smsAuthorize(r.params, exchange);
            case "/oauth/mobile/authorize/":
                return mobileAuthorize(r.params, exchange);
            case "/oauth/refresh_captcha/":
                return success(new JSONObject().put("captcha", newCaptcha()));
            case "/oauth/authorize/":
                return authorize(session);
            case "/game_sdk/access_token/":
                return accessToken(r.params);
            case "/game_sdk/visitor_login/":
                return visitorLogin(r.params);
            case "/game_sdk/has_bound/":
                return success(new JSONObject().put("has_bound",
                        boundDevices.contains(r.params.get("device_id")) ? 1 : 0));
            case "/game_sdk/game_login/":
                return gameLogin(r.params);
            case "/game_sdk/auto_login/":
                return autoLogin(r.params);
            case "/game_sdk/verify/":
                return verify(r.params);
            case "/game_sdk/get_notice_info/":
                return success(new JSONObject().put("notice_list", new JSONArray(notices)));
            case "/game_sdk/game_logout/":
                return logout(r.params);
            case "/game_sdk/messages":
                return messages(r.params);
            case "/game_sdk/config":
                return gameConfig(r.params);
            case "/game_sdk/log/":
            case "/game_sdk/log/error":
                // Uploaded app logs and error logs are acknowledged but not kept anywhere other
                // than the request log.
                return new JSONObject().put("message", "success").put("magic_tag", "ss_app_log").toString();
            case "/service/2/device_register/":
                return deviceRegister(r.body);
            case "/game_sdk/trade/ways":
                return tradeWays(r.params);
            case "/game_sdk/trade/direct_pay":
                return directPay(r.params);
            // These report endpoints acknowledge with errno 0 and discard the report; only the
            // request log holds it.
            case "/bilog":
            case "/alonedudailog":
                return new JSONObject().put("errno", 0).toString();
            case "/game_sdk/fe/homePage":
                // These pages carry only a heading with the given title; no game center,
                // certification form or policy text is served.
                return page("Game center");
            case "/a/toCertificationPage":
                return page("Real-name certification");
            case "/":
                return "privacy.example".equals(host) ? page("Privacy policy") : null;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- account server (AccountApi)

    private static String sendCode(Map<String, String> p) throws JSONException {
        String mobile = p.get("mobile");
        if (isEmpty(mobile)) {
            return error(CommonConstants.OP_ERROR_LACK_PARAMS, "mobile is required");
        }
        // The code is not sent by SMS; it is only stored under the encoded phone, where tests read
        // it through smsCode. A repeated request replaces the earlier code at once, whatever
        // retry_time says.
        String code = String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
        smsCodes.put(mobile, code);
        return success(new JSONObject().put("retry_time", 60));
    }

    private static String smsAuthorize(Map<String, String> p, HttpExchange exchange) throws JSONException {
        String mobile = p.get("mobile");
        String code = p.get("code");
        if (isEmpty(mobile) || isEmpty(code)) {
            return error(CommonConstants.OP_ERROR_LACK_PARAMS, "mobile and code are required");
        }
        String sent = smsCodes.get(mobile);
        if (sent == null || !code.equals(StringUtils.encryptWithXor(sent))) {
            return error(CommonConstants.OP_ERROR_PARAMS, "wrong verification code");
        }
        smsCodes.remove(mobile);
        User user = usersByPhone.get(mobile);
        if (user == null) {
            user = newUser(mobile);
            usersByPhone.put(mobile, user);
        }
        String ticket = newId("TK");
        tickets.put(ticket, user);
        exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + ticket + "; Path=/");
        return success(new JSONObject().put("ticket", ticket));
    }

    /**
     * No endpoint the app calls sets a password (setPassword does). After a wrong password the phone
     * must also answer the captcha last handed out.
     */
    private static String mobileAuthorize(Map<String, String> p, HttpExchange exchange) throws JSONException {
        String mobile = p.get("mobile");
        if (isEmpty(mobile) || isEmpty(p.get("password"))) {
            return error(CommonConstants.OP_ERROR_LACK_PARAMS, "mobile and password are required");
        }
        if (!usersByPhone.containsKey(mobile)) {
            return error(CommonConstants.OP_ERROR_PARAMS, "account does not exist");
        }
        if (!passwords.containsKey(mobile)) {
            return error(CommonConstants.OP_ERROR_PARAMS, "no password is set for this account, log in with an SMS code");
        }
        if (captchaPhones.contains(mobile)) {
            boolean answered = captchaText != null && captchaText.equals(p.get("captcha"));
            captchaText = null;
            if (!answered) {
                return error(isEmpty(p.get("captcha")) ? 1101 : 1102, "enter the captcha", newCaptcha());
            }
        }
        if (!passwords.get(mobile).equals(p.get("password"))) {
            captchaPhones.add(mobile);
            return error(CommonConstants.OP_ERROR_PARAMS, "wrong password");
        }
        captchaPhones.remove(mobile);
        String ticket = newId("TK");
        tickets.put(ticket, usersByPhone.get(mobile));
        exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + ticket + "; Path=/");
        return success(new JSONObject().put("ticket", ticket));
    }

    private static String authorize(String session) throws JSONException {
        User user = session == null ? null : tickets.get(session);
        if (user == null) {
            return error(CommonConstants.OP_ERROR_TICKET_EXPIRED, "ticket expired or unknown");
        }
        String code = newId("AC");
        authCodes.put(code, user);
        return success(new JSONObject().put("code", code));
    }

    private static String accessToken(Map<String, String> p) throws JSONException {
        String code = p.get("code");
        User user = code == null ? null : authCodes.remove(code);
        if (user == null) {
            return error(CommonConstants.OP_ERROR_CODE_EXPIRED, "code expired or unknown");
        }
        Login token = issueToken(user, 12);
        return success(loginInfo(token, null));
    }

    private static String visitorLogin(Map<String, String> p) throws JSONException {
        String deviceId = p.get("device_id");
        User user = isEmpty(deviceId) ? null : guestsByDevice.get(deviceId);
        if (user == null) {
            user = newUser(null);
            if (!isEmpty(deviceId)) {
                guestsByDevice.put(deviceId, user);
            }
        }
        Login token = issueToken(user, 14);
        return success(loginInfo(token, null));
    }

    private static String gameLogin(Map<String, String> p) throws JSONException {
        Login token = accessTokens.get(p.get("access_token"));
        if (token == null || !token.user.openId.equals(p.get("open_id"))) {
            return error(CommonConstants.OP_ERROR_INVALID_TOKEN, "access token invalid");
        }
        int userType = parseInt(p.get("user_type"), token.userType);
        if ("1".equals(p.get("is_bound")) && !isEmpty(p.get("device_id"))) {
            boundDevices.add(p.get("device_id"));
        }
        String loginId = newId("LG");
        Login login = new Login(token.user, userType, token.accessToken);
        logins.put(loginId, login);
        JSONObject data = new JSONObject();
        data.put("has_played", token.user.played ? 1 : 0);
        data.put("has_verified", token.user.idNo != null ? 1 : 0);
        data.put("need_verify", 0);
        data.put("user_id", token.user.userId);
        data.put("open_id", token.user.openId);
        data.put("login_id", loginId);
        // client_key is not checked against any registered game: each distinct key, a missing one
        // included, gets the next game id in order of first use, starting at 1001.
        data.put("game_id", gameId(p.get("client_key")));
        data.put("player_id", "P" + token.user.userId);
        data.put("avatar", "");
        data.put("nickname", "user" + token.user.userId);
        token.user.played = true;
        return success(data);
    }

    private static String autoLogin(Map<String, String> p) throws JSONException {
        String loginId = p.get("login_id");
        Login login = loginId == null ? null : logins.get(loginId);
        if (login == null) {
            return error(1, "login expired");
        }
        return success(loginInfo(login, loginId));
    }

    private static String verify(Map<String, String> p) throws JSONException {
        User user = userByOpenId(p.get("open_id"));
        if (user == null) {
            return error(CommonConstants.OP_ERROR_INVALID_TOKEN, "unknown user");
        }
        if (isEmpty(p.get("id_no")) || isEmpty(p.get("id_name"))) {
            return error(CommonConstants.OP_ERROR_LACK_PARAMS, "id_no and id_name are required");
        }
        // The id number and name are not checked against any register; any non-empty pair is
        // accepted and only the id number is kept, so that age later reads the birth date from it.
        user.idNo = p.get("id_no");
        return success(new JSONObject());
    }

    private static String logout(Map<String, String> p) throws JSONException {
        String loginId = p.get("login_id");
        if (loginId == null || logins.remove(loginId) == null) {
            return error(1, "not logged in");
        }
        return success(new JSONObject());
    }

    private static String messages(Map<String, String> p) throws JSONException {
        if (!accessTokens.containsKey(p.get("access_token"))) {
            return error(CommonConstants.OP_ERROR_INVALID_TOKEN, "access token invalid");
        }
        JSONArray data = new JSONArray();
        int coupons = accessTokens.get(p.get("access_token")).user.coupons.length();
        if (coupons > 0) {
            data.put(new JSONObject().put("type", 1).put("content", "您有" + coupons + "张代金券可用"));
        }
        return new JSONObject().put("message", "success").put("data", data).toString();
    }

    /** Screen recording is offered to clients that support it on devices with at least 2 GB of memory. */
    private static String gameConfig(Map<String, String> p) throws JSONException {
        boolean on = "1".equals(p.get("sup_record_screen")) && parseInt(p.get("ram_mem"), 0) >= 2048;
        JSONObject recordScreen = new JSONObject().put("status", on).put("code", on ? 0 : 1001)
                .put("message", on ? "" : "not enough memory for screen recording");
        return new JSONObject().put("message", "success").put("status", 0)
                .put("data", new JSONObject().put("record_screen_switch", recordScreen)).toString();
    }

    private static String deviceRegister(String body) throws JSONException {
        String udid = "";
        JSONObject json = parseObject(body == null ? "" : body.trim());
        if (json != null) {
            JSONObject header = json.optJSONObject("header");
            udid = (header != null ? header : json).optString("openudid", "");
        }
        String deviceId = deviceIds.get(udid);
        if (deviceId == null) {
            deviceId = String.valueOf(7000000001L + deviceIds.size());
            deviceIds.put(udid, deviceId);
        }
        return new JSONObject().put("message", "success").put("device_id", deviceId)
                .put("install_id", String.valueOf(Long.parseLong(deviceId) + 1000000000L)).toString();
    }

    // ---------------------------------------------------------------- pay server

    private static String tradeWays(Map<String, String> p) throws JSONException {
        Login token = accessTokens.get(p.get("access_token"));
        if (token == null) {
            return error(1, "not logged in");
        }
        String number = p.get("out_trade_no");
        if (isEmpty(number)) {
            return error(103, "out_trade_no is required");
        }
        Order order = orderFor(number);
        order.uid = String.valueOf(token.user.userId);
        order.amount = p.get("total_amount");
        order.subject = p.get("subject");
        order.state = "ways";
        JSONObject data = new JSONObject();
        data.put("ways", new JSONArray().put(1).put(2));
        data.put("wx_pay_status", 1);
        data.put("env_monitor", "");
        data.put("telephone", "");
        data.put("coupons", token.user.coupons);
        return success(data);
    }

    private static String directPay(Map<String, String> p) throws JSONException {
        String number = p.get("out_trade_no");
        if (!isEmpty(number)) {
            orderFor(number).state = "unpaid";
        }
        return error(-2, "unpaid");
    }

    // ---------------------------------------------------------------- OneSDK server

    private static String oneSdk(String name, Map<String, String> p) throws JSONException {
        switch (name) {
            case "checkVersion":
                return checkVersion(p);
            case "checkPrivacyProtection":
                return new JSONObject().put("errno", 0).put("errmsg", "ok").put("is_open", privacyOpen ? "1" : "0")
                        .put("title", "用户协议与隐私政策").put("content", "请阅读《隐私政策》后开始游戏")
                        .put("url", "http://privacy.example/").toString();
            case "loginProxy":
                return loginProxy(p);
            case "genOnesdkOrderId":
                return genOrderId(p);
            case "getCertificationState":
            case "certification/verifiedIsOpen":
                int verify = verifyRequired ? 1 : 0;
                return new JSONObject().put("errno", 0).put("is_need_verify", verify).put("is_force_verify", verify)
                        .put("is_adult_verify", verify).put("is_identity_verify", verify).toString();
            case "getIdentityInfo":
                return identityInfo(p);
            case "certification/getCertificationInfo":
                return certificationInfo(p);
            case "getGameState":
                return new JSONObject().put("errno", 0).put("is_use", 1).put("total_duration", PLAY_LIMIT_SECONDS)
                        .put("already_duration", played(p.get("uid"))).toString();
            case "certification/getOnlineTime":
                return new JSONObject().put("errno", 0).put("is_use", 1)
                        .put("total_duration", Math.max(0, PLAY_LIMIT_SECONDS - played(p.get("uid")))).toString();
            case "certification/onlineTime":
                // Reported online time is acknowledged but not recorded; only reportDuration adds
                // to the played seconds that getGameState and certification/getOnlineTime read.
                return new JSONObject().put("errno", 0).put("is_use", 1).toString();
            case "reportGameDuration":
                return reportDuration(p);
            case "pop/showH5BeforeWindow":
            case "pop/showH5AfterWindow":
            case "pop/getGameRecommend":
                return popups.containsKey(name) ? popups.get(name).toString()
                        : new JSONObject().put("id", 0).put("frequency", 0).put("url", "").toString();
            case "querySdkLogConfig":
                return new JSONObject().put("errno", 0).put("status", logTaskId == null ? 0 : 1)
                        .put("task_id", logTaskId == null ? "" : logTaskId).toString();
            case "recordSdkLog":
                // The SDK log is acknowledged but not stored anywhere other than the request log.
                return new JSONObject().put("errno", 0).put("errmsg", "ok").toString();
            default:
                return null;
        }
    }

    private static String checkVersion(Map<String, String> p) throws JSONException {
        if (parseInt(p.get("version_int"), 0) >= latestVersion) {
            return new JSONObject().put("svalid", 0).toString();
        }
        return new JSONObject().put("svalid", 1).put("type", updateForced ? 1 : 0)
                .put("url", "http%3A%2F%2Fcdn.example%2Fgame-" + latestVersion + ".apk")
                .put("update_log", "%E6%96%B0%E7%89%88%E6%9C%AC" + latestVersion).toString();
    }

    /** The channel login hands over uid = the user id and token = the login id game_login issued. */
    private static String loginProxy(Map<String, String> p) throws JSONException {
        Login login = p.get("token") == null ? null : logins.get(p.get("token"));
        if (login == null || !String.valueOf(login.user.userId).equals(p.get("uid"))) {
            return new JSONObject().put("errcode", 1).put("code", 1).put("errMsg", "session invalid").toString();
        }
        String uid = String.valueOf(login.user.userId);
        String token = newId("OT");
        oneSdkTokens.put(token, uid);
        JSONObject userinfo = new JSONObject().put("id", uid).put("token", token)
                .put("name", "user" + uid).put("nick", "user" + uid);
        return new JSONObject().put("errcode", 0).put("code", 0).put("errMsg", "")
                .put("userinfo", userinfo).toString();
    }

    private static String genOrderId(Map<String, String> p) throws JSONException {
        String uid = p.get("token") == null ? null : oneSdkTokens.get(p.get("token"));
        if (uid == null || !uid.equals(p.get("uid"))) {
            return new JSONObject().put("errno", 1).put("errmsg", "token invalid").toString();
        }
        if (nextOrderError != null) {
            String answer = nextOrderError.toString();
            nextOrderError = null;
            return answer;
        }
        String cpOrderNo = p.get("orderid");
        if (isEmpty(cpOrderNo)) {
            return new JSONObject().put("errno", 2).put("errmsg", "orderid is required").toString();
        }
        Order order = null;
        for (Order o : orders.values()) {
            if (cpOrderNo.equals(o.cpOrderNo)) {
                order = o;
            }
        }
        if (order == null) {
            order = orderFor(newId("OS"));
            order.cpOrderNo = cpOrderNo;
            order.uid = uid;
        }
        return new JSONObject().put("errno", 0).put("errmsg", "ok").put("orderid", order.number).toString();
    }

    private static String identityInfo(Map<String, String> p) throws JSONException {
        User user = userById(p.get("uid"));
        if (user == null) {
            return new JSONObject().put("errno", 1).put("errmsg", "unknown uid").toString();
        }
        int age = age(user.idNo);
        JSONObject json = new JSONObject().put("errno", 0).put("unionid", String.valueOf(user.userId));
        if (age < 0) {
            return json.put("is_realname", "0").put("is_adult", "-1").put("age", 0).toString();
        }
        return json.put("is_realname", "1").put("is_adult", age >= 18 ? "1" : "0").put("age", age).toString();
    }

    private static String certificationInfo(Map<String, String> p) throws JSONException {
        User user = userById(p.get("uid"));
        if (user == null) {
            return new JSONObject().put("errno", 1).put("errmsg", "unknown uid").toString();
        }
        int age = age(user.idNo);
        int hasAdult = age < 0 ? -1 : age >= 18 ? 1 : age >= 16 ? 2 : age >= 8 ? 3 : 4;
        return new JSONObject().put("errno", 0).put("errmsg", "ok").put("hasAdult", hasAdult)
                .put("age", Math.max(age, 0)).put("unionid", String.valueOf(user.userId)).toString();
    }

    private static String reportDuration(Map<String, String> p) throws JSONException {
        String uid = p.get("uid");
        int total = played(uid) + parseInt(p.get("duration"), 0);
        if (uid != null) {
            playSeconds.put(uid, total);
        }
        return new JSONObject().put("errno", 0).put("is_reset", 0).put("total_duration", PLAY_LIMIT_SECONDS)
                .put("already_duration", total).toString();
    }

    // ---------------------------------------------------------------- state helpers

    private static User newUser(String phone) {
        long id = nextUserId++;
        User user = new User(id, "open" + Long.toHexString(id * 7919L), phone);
        usersById.put(id, user);
        return user;
    }

    private static Login issueToken(User user, int userType) {
        Login token = new Login(user, userType, newId("AT"));
        accessTokens.put(token.accessToken, token);
        return token;
    }

    private static JSONObject loginInfo(Login login, String loginId) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("access_token", login.accessToken);
        data.put("user_id", login.user.userId);
        data.put("open_id", login.user.openId);
        // expires_in is always 7200, yet nothing here expires by time: access tokens and tickets
        // stay valid until reset, auth codes end on their first use and login ids end on logout.
        data.put("expires_in", TOKEN_EXPIRES_IN);
        data.put("user_type", login.userType);
        data.put("has_verified", login.user.idNo != null ? 1 : 0);
        data.put("need_verify", 0);
        data.put("nickname", "user" + login.user.userId);
        data.put("avatar", "");
        data.put("scope", "user_info");
        data.put("refresh_token", "R" + login.accessToken);
        if (loginId != null) {
            data.put("login_id", loginId);
            data.put("player_id", "P" + login.user.userId);
        }
        return data;
    }

    private static User userByOpenId(String openId) {
        for (User user : usersById.values()) {
            if (user.openId.equals(openId)) {
                return user;
            }
        }
        return null;
    }

    private static User userById(String uid) {
        try {
            return uid == null ? null : usersById.get(Long.parseLong(uid));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Order orderFor(String number) {
        Order order = orders.get(number);
        if (order == null) {
            order = new Order(number);
            orders.put(number, order);
        }
        return order;
    }

    private static String gameId(String clientKey) {
        String key = clientKey == null ? "" : clientKey;
        String id = gameIds.get(key);
        if (id == null) {
            id = String.valueOf(1001 + gameIds.size());
            gameIds.put(key, id);
        }
        return id;
    }

    private static int played(String uid) {
        Integer seconds = uid == null ? null : playSeconds.get(uid);
        return seconds == null ? 0 : seconds;
    }

    /** Age from the birth date in an 18-digit resident id number (digits 7-14), or -1 if none. */
    private static int age(String idNo) {
        // Only the length is checked, not the region digits, the date's validity or the check
        // digit, so for example a month of 13 is accepted, unlike a real id verification.
        if (idNo == null || idNo.length() != 18) {
            return -1;
        }
        try {
            int year = Integer.parseInt(idNo.substring(6, 10));
            int month = Integer.parseInt(idNo.substring(10, 12));
            int day = Integer.parseInt(idNo.substring(12, 14));
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - year;
            int nowMonth = now.get(Calendar.MONTH) + 1;
            if (nowMonth < month || (nowMonth == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
                age--;
            }
            return age;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String newId(String prefix) {
        counter++;
        return prefix + counter + Long.toHexString(RANDOM.nextLong() & 0xffffffffL);
    }

    /** A new captcha text (kept for the next check and for captcha()) and its image in Base64. */
    private static String newCaptcha() {
        captchaText = String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
        return captchaImage();
    }

    private static String captchaImage() {
        // The image is grey noise with no characters drawn, so the captcha text cannot be read
        // from it the way it can from a real captcha; tests take the text from captcha().
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int v = 128 + RANDOM.nextInt(128);
                image.setRGB(x, y, (v << 16) | (v << 8) | v);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            return "";
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String page(String title) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1></body></html>";
    }

    private static String success(JSONObject data) throws JSONException {
        return new JSONObject().put("message", "success").put("data", data).toString();
    }

    private static String error(int code, String description) {
        return error(code, description, null);
    }

    /** An error answer; a captcha (image in Base64) asks the client to show the captcha dialog. */
    private static String error(int code, String description, String captcha) {
        try {
            JSONObject data = new JSONObject().put("error_code", code).put("description", description);
            if (captcha != null) {
                data.put("captcha", captcha);
            }
            return new JSONObject().put("message", "error").put("data", data).toString();
        } catch (JSONException e) {
            return "{\"message\":\"error\"}";
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
