/*
 * Stand-in for the vending app's backend (the smart-vending web app: OAuth2 token endpoint and the
 * app service that AppApi, AnalyticsApi and SmartVendingApi call). The real server cannot be had.
 * This is a small program on the JDK's HTTP server with in-memory state: users with phone number
 * and PIN, OAuth2 tokens, wallets and their credit, vending machines known by BLE address and QR
 * code, connection sessions with a per-session AES key, purchases and recharges, unsent
 * transactions, notifications, promos, the loyalty catalog, tickets and log events. Every answer
 * comes from that state and the request. It commands no machine: a session records what the app
 * reports and, for a machine online with it (a QR session), what the machine reports (test hooks:
 * a product vended, a door unlocked, the session ended). Routes: POST /oauth/token and
 * <APP_SERVICE><method name> (see the handlers below).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class Backend {

    public static final String APP_SERVICE = "/smart-vending-webapp/rest/oauth2/app-service/";
    public static final String CLIENT = "restapp";
    /** The app version below which check-app-version answers "ko". */
    String minAppVersion = "A_5.4.9";
    static final long TOKEN_SECONDS = 3600;

    /** Routes reachable without an access token: login, registration and PIN, app version, logs. */
    static final Set<String> PUBLIC = Set.of("oauth/token", "check-app-version", "recaptchaStatus", "userRegistration",
            "sendNewPin", "setPhoneNumber", "updatePhoneNumber", "confirmPhoneNumber", "checkFbStatus", "sendLogEvents",
            "getUserRegistrationInfo", "getProfileData", "getPrivacyPolicy", "getTermsCondition");

    private static final Gson GSON = new Gson();
    /** A route's answer with no body: 204, as the app reads an opened ticket. */
    static final Object NO_CONTENT = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Function<Req, Object>> routes = new TreeMap<>();
    private HttpServer server;
    private java.util.concurrent.ExecutorService executor;

    // ---- state ----
    final Map<String, User> usersByPhone = new LinkedHashMap<>();
    final Map<String, Brand> brands = new LinkedHashMap<>();
    final Map<String, Machine> machines = new LinkedHashMap<>();
    final Map<String, String> accessTokens = new HashMap<>();
    final Map<String, Long> tokenExpiry = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    final Map<Long, Session> sessions = new LinkedHashMap<>();
    /** The service codes verifyQrCode knows: code, then its wallet, service type and amount. */
    final Map<String, String[]> serviceCodes = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final List<Promo> promos = new ArrayList<>();
    final List<CatalogItem> catalog = new ArrayList<>();
    /** The shop's products (getCatalogProducts, getEcommDetail): brand, code, price, page. */
    final List<String[]> products = new ArrayList<>();
    /** The screens of each tutorial (getScreens), by screen type: each screen's description. */
    final Map<String, List<String>> screens = new LinkedHashMap<>();
    /** The support topics: language, type, title, answer. */
    final List<String[]> tutorials = new ArrayList<>();
    final List<JsonObject> tickets = new ArrayList<>();
    /** The gift cards on sale (the catalogue's retailers), each at its price. */
    final List<Map<String, Object>> retailers = new ArrayList<>();
    final Map<Integer, BreakReservation> breakReservations = new LinkedHashMap<>();
    final List<JsonObject> logEvents = new ArrayList<>();
    final Map<String, String> lastPinSent = new LinkedHashMap<>();
    final Set<String> appliedTransactions = new java.util.HashSet<>();
    final Map<String, byte[]> images = new HashMap<>();
    boolean serviceUnavailable;
    /** While set, reCAPTCHA is asked for and registration and new PINs need the visual challenge at this URL. */
    String challengeUrl;
    private int nextUserId = 1000;
    private int nextNotificationId = 1;
    private int nextTicketId = 1;
    private int nextWelfareId = 1;

    static final class Brand {
        String code, name, localNamePrefix, currency = "EUR", country = "IT", rechargeService = "XPAY";
        int decimals = 2;
        BigDecimal maxVmCredit = new BigDecimal("50.00");
        /** The loyalty rule: every loyaltyAmount spent earns loyaltyStars stars. */
        BigDecimal loyaltyAmount = new BigDecimal("0.50");
        int loyaltyStars = 1;
        /** The wallet's services in priority order (walletServicePriorityItems), e.g. SATISPAY. */
        List<String> priorityServices = List.of();
    }

    static final class Wallet {
        final Brand brand;
        BigDecimal credit = BigDecimal.ZERO.setScale(2);
        int freeVend, freeVendCold, freeVendSnack, freeVendMixed, freeVendNonFood, freeRecycle;
        JsonObject privacy;
        int loyaltyPoints;
        boolean loyaltyAccepted;
        /** The services the wallet offers (walletServicesList), besides stars and Satispay. */
        final List<String> services = new ArrayList<>();
        /** Support tickets are opened by the automatic reports (walletTicketAutomationEnabled). */
        boolean ticketAutomation;
        Wallet(Brand brand) { this.brand = brand; }
    }

    static final class User {
        final String userId, phone;
        String countryIsoCode, pin, firstName, surname, email, emailToConfirm, fbId, pushToken, profileImgLink, phoneToConfirm, pinToConfirm;
        String registrationStatus = "USER_INFO_NOT_CONFIRMED", currentBrand, giftSettings = "Y";
        boolean customPin, banned, loggedInOnce, deleted, deviceTrusted;
        JsonObject privacy;
        final Map<String, Wallet> wallets = new LinkedHashMap<>();
        final List<JsonObject> cards = new ArrayList<>();
        final List<WelfareProfile> welfare = new ArrayList<>();
        final List<Map<String, Object>> giftCards = new ArrayList<>();
        User(String userId, String phone) { this.userId = userId; this.phone = phone; }
    }

    static final class Machine {
        String bleAddress, bleName, serial, qrCode, brand, description, officeCod = "HQ";
        int vmTypeCod = 1;
        boolean customPrices;
        /** Machine types 7 and 8 are fridges. */
        boolean fridge() { return vmTypeCod == 7 || vmTypeCod == 8; }
        /** What it sells without a tag, which the user declares taking (fridgeProdDes, fridgeProdPrice, fridgeProdQuantity). */
        final List<Map<String, Object>> productsWithoutTags = new ArrayList<>();
    }

    static final class Session {
        long token;
        String userId, brand, bleAddress, aesKey, vendMode, protocol, paymentMethodType = "WALLET";
        String status = "CONNECTING";
        boolean ended, discount;
        BigDecimal total = BigDecimal.ZERO.setScale(2);
        BigDecimal remaining;
        final List<Map<String, Object>> purchases = new ArrayList<>();
        long startTime = System.currentTimeMillis();
    }

    /** A payment started with a gateway (recharge, pre-authorisation, added card, pay-remaining). */
    static final class Order {
        String number, userId, brand, kind, product;
        long session;
        boolean paid;
        /** What a paid recharge added, and when. */
        BigDecimal amount;
        long time;
    }

    /** A welfare service of a user on a wallet: what it gives (its type) and how much of it is left. */
    static final class WelfareProfile {
        int id;
        String brand, name, type;
        BigDecimal total, remaining;
        long expireDate = System.currentTimeMillis() + 30L * 24 * 3600_000;
    }

    /** A break area's reserved slot. */
    static final class BreakReservation {
        int id, area;
        String userId, status;
        long startTime, endTime;
    }

    static final class Notification {
        int id;
        String userId, brand, type, title, description, status = "NEW", otp;
        BigDecimal creditAmount;
        long regTime = System.currentTimeMillis();
    }

    static final class Promo {
        int id;
        String brand, type, title, description;
        double discountPerc;
        String rewardAmount;
        long expireTime;
    }

    static final class CatalogItem {
        String id, brand, type, threshold, discount, imageUrl;
        int discountVmType = 1, oneShotVmType = 1, warmGiftNum;
    }

    /** An HTTP error with the body the app parses: {"error", "error_description"}. */
    static final class HttpError extends RuntimeException {
        final int status;
        final String error;
        HttpError(int status, String error, String description) {
            super(description);
            this.status = status;
            this.error = error;
        }
    }

    /** One request: route name, query parameters, JSON body (or multipart parts), token user. */
    static final class Req {
        String route, method;
        Map<String, List<String>> query = new HashMap<>();
        JsonObject body = new JsonObject();
        Map<String, byte[]> parts = new HashMap<>();
        User user;

        String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String b(String name) {
            JsonElement e = body.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        /** A field from the body, else from the query. */
        String p(String name) {
            String v = b(name);
            return v != null ? v : q(name);
        }
    }

    public Backend() {
        seed();
        register();
    }

    // ---------------------------------------------------------------- life cycle

    /** Starts a backend on 127.0.0.1 (port 0 = a free port). */
    public static Backend start(int port) throws IOException {
        Backend b = new Backend();
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        b.server.createContext("/", b::handle);
        b.executor = Executors.newCachedThreadPool();
        b.server.setExecutor(b.executor);
        b.server.start();
        return b;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The value for the vending.server setting, e.g. http://127.0.0.1:8080 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on " + b.baseUrl() + "  (run the app with -Dvending.server=" + b.baseUrl() + ")");
    }

    /** Every route served, as "oauth/token" or the app-service method name. */
    public Set<String> routes() {
        return Collections.unmodifiableSet(routes.keySet());
    }

    // ---------------------------------------------------------------- test hooks

    public synchronized String lastPinSentTo(String phone) { return lastPinSent.get(phone); }

    public synchronized BigDecimal credit(String phone, String brand) {
        User u = usersByPhone.get(phone);
        Wallet w = u == null ? null : u.wallets.get(brand);
        return w == null ? null : w.credit;
    }

    public synchronized void setCredit(String phone, String brand, BigDecimal credit) {
        walletOf(usersByPhone.get(phone), brand).credit = credit.setScale(2, RoundingMode.HALF_UP);
    }

    /** The server trusts this user's device: its logins skip the integrity check (a test's own call). */
    public synchronized void trustDevice(String phone) {
        usersByPhone.get(phone).deviceTrusted = true;
    }

    /** Registers a user with this PIN (as after registration and a PIN change), with the demo wallet. */
    public synchronized String seedUser(String phone, String pin) {
        String userId = seedNewUser(phone, pin);
        User u = usersByPhone.get(phone);
        u.registrationStatus = "REGISTRATION_COMPLETED";
        u.currentBrand = "10";
        walletOf(u, "10");
        return userId;
    }

    /** A user who registered with this PIN and accepted the terms, and has no wallet yet: at the onboarding's wallet step. */
    public synchronized String seedNewUser(String phone, String pin) {
        User u = newUser(phone, "IT");
        u.pin = pin;
        u.customPin = true;
        u.loggedInOnce = true;
        u.privacy = new JsonObject();
        u.privacy.addProperty("legalContentAccepted", true);
        u.registrationStatus = "ONBOARDING_CREATE_WALLET";
        return u.userId;
    }

    public synchronized String registrationStatus(String phone) { return usersByPhone.get(phone).registrationStatus; }

    public synchronized void seedMachine(String bleAddress, String bleName, String qrCode, String brand, int vmType) {
        Machine m = new Machine();
        m.bleAddress = bleAddress;
        m.bleName = bleName;
        m.serial = bleName.replaceAll("\\D", "");
        m.qrCode = qrCode;
        m.brand = brand;
        m.vmTypeCod = vmType;
        m.description = "Distributore " + m.serial;
        machines.put(mac(bleAddress), m);
    }

    /** The wallet offers these services too (its walletServicesList). */
    public synchronized void addServices(String phone, String brand, String... types) {
        walletOf(usersByPhone.get(phone), brand).services.addAll(List.of(types));
    }

    /** The wallet's support tickets are opened by the automatic reports. */
    public synchronized void enableTicketAutomation(String phone, String brand) {
        walletOf(usersByPhone.get(phone), brand).ticketAutomation = true;
    }

    /** Gives the user a welfare service on the wallet; answers its id. */
    public synchronized int seedWelfareProfile(String phone, String brand, String name, String type, int total, int remaining) {
        WelfareProfile p = new WelfareProfile();
        p.id = nextWelfareId++;
        p.brand = brand;
        p.name = name;
        p.type = type;
        p.total = BigDecimal.valueOf(total);
        p.remaining = BigDecimal.valueOf(remaining);
        usersByPhone.get(phone).welfare.add(p);
        return p.id;
    }

    public synchronized List<Map<String, Object>> giftCards(String phone) { return new ArrayList<>(usersByPhone.get(phone).giftCards); }

    /** The status of each break reservation the user made (CONFIRMED, CANCELED), oldest first. */
    public synchronized List<String> breakReservationStatuses(String phone) {
        List<String> l = new ArrayList<>();
        for (BreakReservation b : breakReservations.values()) if (b.userId.equals(usersByPhone.get(phone).userId)) l.add(b.status);
        return l;
    }

    public synchronized int seedNotification(String phone, String type, BigDecimal creditAmount) {
        User u = usersByPhone.get(phone);
        Notification n = notify(u.userId, u.currentBrand, type, type, null, creditAmount);
        // an OTP notification carries a code generated for the user
        if (type.equals("OTP")) n.otp = generateOtp(phone);
        return n.id;
    }

    /** A new one-time code for the user (generateUserOtp): verifyUserOtp accepts it until the next one. */
    public synchronized String generateOtp(String phone) {
        String otp = randomDigits(6);
        lastPinSent.put(phone + "#otp", otp);
        return otp;
    }

    /** Versions of the app below this one are told to update. */
    public synchronized void setMinAppVersion(String version) { minAppVersion = version; }

    public synchronized void banUser(String phone) { usersByPhone.get(phone).banned = true; }

    /** Makes every access token issued so far invalid, as after its expiry; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() { tokenExpiry.replaceAll((t, e) -> 0L); }

    public synchronized void setEmail(String phone, String email) { usersByPhone.get(phone).email = email; }

    public synchronized String emailToConfirm(String phone) { return usersByPhone.get(phone).emailToConfirm; }

    /** From now on registration and new PINs need reCAPTCHA and then the visual challenge at this URL. */
    public synchronized void requireChallenge(String url) { challengeUrl = url; }

    /** The user's only wallet is now of this brand (seeded: 10 XPay, 30 Fondy, 40 XPay with Satispay). */
    public synchronized void useWallet(String phone, String brand) {
        User u = usersByPhone.get(phone);
        u.wallets.clear();
        u.currentBrand = brand;
        walletOf(u, brand);
    }

    /** A card the user saved for one-click payments, under this name. */
    public synchronized void seedCard(String phone, String name) {
        JsonObject card = new JsonObject();
        card.addProperty("paymentMethodContractNumber", "C" + randomDigits(10));
        card.addProperty("paymentMethodName", name);
        usersByPhone.get(phone).cards.add(card);
    }

    public synchronized int cards(String phone) { return usersByPhone.get(phone).cards.size(); }

    /** Satispay payments the payer confirmed in Satispay (a test's own call): only their finalize pays. */
    private final Set<String> acceptedAtSatispay = new java.util.HashSet<>();

    public synchronized void acceptAtSatispay(String paymentId) { acceptedAtSatispay.add(paymentId); }

    /** While set, every route answers 503. */
    public synchronized void setServiceUnavailable(boolean on) { serviceUnavailable = on; }

    public synchronized String sessionKey(long sessionToken) {
        Session s = sessions.get(sessionToken);
        return s == null ? null : s.aesKey;
    }

    /** The AES key of the session open on this machine (the machine stand-in reads it), null when none is. */
    public synchronized String openSessionKey(String bleAddress) {
        Session s = openSession(bleAddress);
        return s == null ? null : s.aesKey;
    }

    /** The machine of an open QR session, online with the server: a product it vended, which the wallet pays. */
    public synchronized void machineVend(String bleAddress, int rack, String price) {
        Session s = openSession(bleAddress);
        Wallet w = walletOf(byId(s.userId), s.brand);
        w.credit = w.credit.subtract(new BigDecimal(price));
        addPurchase(String.valueOf(s.token), String.valueOf(rack), new BigDecimal(price), false);
    }

    /** The machine of an open QR session unlocked its door (a micro market). */
    public synchronized void machineUnlock(String bleAddress) { openSession(bleAddress).status = "UNLOCKED"; }

    /** The machine of an open QR session ended it. */
    public synchronized void machineDisconnect(String bleAddress) {
        Session s = openSession(bleAddress);
        s.ended = true;
        s.status = "DISCONNECTED";
    }

    /** The machine sells this product without a tag: startConnection lists it, makeConnection charges what the user picks. */
    public synchronized void addProductWithoutTag(String bleAddress, String description, String price, int quantity) {
        machine(bleAddress).productsWithoutTags.add(map("fridgeProdDes", description, "fridgeProdPrice", new BigDecimal(price),
                "fridgeProdQuantity", quantity));
    }

    /** A service code of this wallet (verifyQrCode): its service type and the amount it takes, or gives for an operator's code. */
    public synchronized void seedServiceCode(String code, String brand, String serviceType, String amount) {
        serviceCodes.put(code, new String[]{brand, serviceType, amount});
    }

    public synchronized List<JsonObject> tickets() { return new ArrayList<>(tickets); }

    public synchronized List<JsonObject> logEvents() { return new ArrayList<>(logEvents); }

    public synchronized String notificationStatus(int id) {
        for (Notification n : notifications) if (n.id == id) return n.status;
        return null;
    }

    // ---------------------------------------------------------------- seed

    private void seed() {
        Brand b = new Brand();
        b.code = "10";
        b.name = "Vending Demo";
        b.localNamePrefix = "SVD";
        brands.put(b.code, b);
        Brand bar = new Brand();
        bar.code = "20";
        bar.name = "Vending Bar";
        bar.localNamePrefix = "VBR";
        brands.put(bar.code, bar);
        // a machine's BLE name: its wallet's prefix, then 7 digits, the first of them its type
        seedMachine("00:11:22:33:44:55", "SVD1000001", "CN-SVD-001122334455", "10", 1);
        seedMachine("00:11:22:33:44:66", "SVD2000002", "CN-SVD-001122334466", "10", 2);
        seedMachine("00:11:22:33:44:77", "VBR3000003", "CN-VBR-001122334477", "20", 3);
        Promo p = new Promo();
        p.id = 1;
        p.brand = "10";
        p.type = "DISCOUNT";
        p.title = "Sconto caffè";
        p.description = "10% di sconto su ogni caffè";
        p.discountPerc = 10;
        p.rewardAmount = "0";
        p.expireTime = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        promos.add(p);
        for (String[] o : new String[][]{{"30", "Vending Fondy", "VFY", "FONDY"}, {"40", "Vending Satispay", "VSP", "XPAY"}}) {
            Brand other = new Brand();
            other.code = o[0];
            other.name = o[1];
            other.localNamePrefix = o[2];
            other.rechargeService = o[3];
            brands.put(other.code, other);
        }
        brands.get("40").priorityServices = List.of("SATISPAY");
        CatalogItem d = new CatalogItem();
        d.id = "1"; d.brand = "10"; d.type = "PROMO_DISCOUNT"; d.threshold = "10"; d.discount = "20";
        CatalogItem g = new CatalogItem();
        g.id = "2"; g.brand = "10"; g.type = "ONE_SHOT_GIFT"; g.threshold = "20"; g.warmGiftNum = 1;
        catalog.add(d);
        catalog.add(g);
        products.add(new String[]{"10", "CAFFE-GRANI-1KG", "12.90", "<h1>Caffè in grani</h1><p>Miscela per distributori, 1 kg.</p>"});
        products.add(new String[]{"10", "BICCHIERI-100", "3.50", "<h1>Bicchieri</h1><p>100 bicchieri di carta.</p>"});
        screens.put("LOYALTY_TUTORIAL", List.of("Accumula stelle con ogni acquisto.", "Più spendi, più stelle ricevi.",
                "Con le stelle sblocchi sconti e prodotti in omaggio.", "Il catalogo dei premi è nella pagina del programma fedeltà.",
                "<h1>Regolamento</h1><p>Le stelle si accumulano sul portafoglio con cui acquisti e si usano per sbloccare i premi del catalogo."
                        + " Se esci dal programma le stelle restano sul portafoglio.</p>"));
        tutorials.add(new String[]{"it", "CONNECTION", "Connettersi al distributore", "Avvicina il telefono al distributore e premi Connettiti."});
        tutorials.add(new String[]{"it", "ONLINE_RECHARGE", "Ricaricare online", "Scegli l'importo e paga con carta."});
        tutorials.add(new String[]{"it", "CALL_FRIEND", "Invitare un amico", "Condividi il tuo codice."});
        tutorials.add(new String[]{"it", "FRIDGE", "Usare il frigo", "Apri il frigo dall'app e prendi i prodotti."});
        tutorials.add(new String[]{"it", "PROMO", "Le promozioni", "Le promozioni attive sono nella pagina iniziale."});
        tutorials.add(new String[]{"it", "FAQ", "Il credito non è arrivato?", "Apri una segnalazione dalla pagina Assistenza."});
        retailers.add(map("retailerId", "GC5", "retailerName", "Buono regalo", "retailerImageUrl", "", "price", new BigDecimal("5.00")));
        retailers.add(map("retailerId", "GC10", "retailerName", "Buono cinema", "retailerImageUrl", "", "price", new BigDecimal("10.00")));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        byte[] raw = null;
        try {
            Req r = parse(ex);
            synchronized (this) {
                if (serviceUnavailable) throw new HttpError(503, "service_unavailable", "SERVICE_UNAVAILABLE");
                if (r.route.startsWith("image/")) {
                    raw = images.get(r.route.substring(6));
                    if (raw == null) throw new HttpError(404, "not_found", r.route);
                    answer = null;
                } else {
                    Function<Req, Object> h = routes.get(r.route);
                    if (h == null) throw new HttpError(404, "not_found", r.route);
                    authenticate(ex, r);
                    answer = h.apply(r);
                    if (answer == NO_CONTENT) status = 204;
                }
            }
        } catch (HttpError e) {
            status = e.status;
            answer = map("error", e.error, "error_description", e.getMessage());
            if (e.error == null) raw = e.getMessage().getBytes(StandardCharsets.UTF_8); // the body is the code alone
        } catch (RuntimeException e) {
            status = 400;
            answer = map("error", "invalid_request", "error_description", String.valueOf(e));
        }
        byte[] out = raw != null ? raw : status == 204 ? new byte[0] : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", raw == null ? "application/json;charset=UTF-8" : status == 200 ? "image/jpeg" : "text/plain");
        ex.sendResponseHeaders(status, status == 204 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith(APP_SERVICE + "analytics/")) path = path.substring(APP_SERVICE.length() + "analytics/".length());
        else if (path.startsWith(APP_SERVICE)) path = path.substring(APP_SERVICE.length());
        else if (path.startsWith("/")) path = path.substring(1);
        r.route = path;
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                String k = decode(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : decode(kv.substring(i + 1));
                r.query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), r);
        } else if (body.length > 0) {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) r.body = e.getAsJsonObject();
        }
        return r;
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            String content = part.substring(head + 4, part.length() - 2);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) r.parts.put(name, bytes);
            else r.body.addProperty(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    /** A valid token sets the user; an invalid or expired one is refused, as is none on a private route. */
    private void authenticate(HttpExchange ex, Req r) {
        String token = r.q("access_token");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null && auth != null && auth.startsWith("Bearer ")) token = auth.substring(7);
        if (token != null && !r.route.equals("oauth/token")) {
            Long exp = tokenExpiry.get(token);
            if (exp == null || exp < System.currentTimeMillis()) throw new HttpError(401, "invalid_token", "Access token expired: " + token);
            r.user = byId(accessTokens.get(token));
        } else if (!PUBLIC.contains(r.route)) {
            throw new HttpError(401, "unauthorized", "Full authentication is required to access this resource");
        }
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("result", "ok");
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> ko(String message, String errorCode) {
        return map("result", "ko", "message", message, "errorCode", errorCode);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** A MAC address in the form used as key: hex digits only, upper case. */
    static String mac(String address) {
        return address == null ? "" : address.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }

    private String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private User byId(String userId) {
        for (User u : usersByPhone.values()) if (u.userId.equals(userId) && !u.deleted) return u;
        return null;
    }

    /** The token user, else the user named by userId in the body or query. */
    private User user(Req r) {
        User u = r.user != null ? r.user : byId(r.p("userId"));
        if (u == null) throw new HttpError(404, "not_found", "USER_NOT_FOUND");
        return u;
    }

    private User newUser(String phone, String country) {
        User u = new User(String.valueOf(nextUserId++), phone);
        u.countryIsoCode = country;
        usersByPhone.put(phone, u);
        return u;
    }

    /** The registration steps in the order a new user goes through them, as the app routes on them. */
    private static final List<String> REGISTRATION_STEPS =
            List.of("USER_INFO_NOT_CONFIRMED", "ONBOARDING_LEGAL_CONTENT", "ONBOARDING_CREATE_WALLET", "REGISTRATION_COMPLETED");

    /** A user at this step goes on to the next one; past the legal content step where its terms are accepted. */
    private static void stepDone(User u, String step) {
        if (!u.registrationStatus.equals(step) || step.equals("REGISTRATION_COMPLETED")) return;
        u.registrationStatus = REGISTRATION_STEPS.get(REGISTRATION_STEPS.indexOf(step) + 1);
        if (legalContentAccepted(u)) stepDone(u, "ONBOARDING_LEGAL_CONTENT");
    }

    private static boolean legalContentAccepted(User u) {
        return u.privacy != null && u.privacy.has("legalContentAccepted") && u.privacy.get("legalContentAccepted").getAsBoolean();
    }

    private Wallet walletOf(User u, String brand) {
        String code = brand == null || brand.isEmpty() || !brands.containsKey(brand) ? u.currentBrand : brand;
        return u.wallets.computeIfAbsent(code, c -> new Wallet(brands.get(c)));
    }

    private String sendPin(User u) {
        u.pin = randomDigits(6);
        u.customPin = false;
        lastPinSent.put(u.phone, u.pin);
        System.out.println("[backend] PIN for " + u.phone + ": " + u.pin);
        return u.pin;
    }

    /** A request that has not passed the visual challenge, while one is required. */
    private boolean challengeRequired(Req r) {
        return challengeUrl != null && !Boolean.parseBoolean(r.b("fromVisualChallenge"));
    }

    private Notification notify(String userId, String brand, String type, String title, String description, BigDecimal amount) {
        Notification n = new Notification();
        n.id = nextNotificationId++;
        n.userId = userId;
        n.brand = brand;
        n.type = type;
        n.title = title;
        n.description = description;
        n.creditAmount = amount;
        notifications.add(n);
        return n;
    }

    private Machine machine(String address) {
        if (address == null) return null;
        Machine m = machines.get(mac(address));
        if (m != null) return m;
        for (Machine x : machines.values()) if (address.equals(x.qrCode) || address.equals(x.bleName)) return x;
        return null;
    }

    private Session openSession(String bleAddress) {
        Session open = null;
        for (Session s : sessions.values()) if (!s.ended && s.bleAddress.equals(mac(bleAddress))) open = s;
        return open;
    }

    private Session session(Req r) {
        String t = r.p("sessionToken");
        Session s = t == null ? null : sessions.get(Long.parseLong(t));
        if (s == null) throw new HttpError(404, "not_found", "SESSION_NOT_FOUND");
        return s;
    }

    private Map<String, Object> walletJson(Wallet w) {
        Brand b = w.brand;
        return map("walletBrand", b.code, "walletLocalNamePrefix", b.localNamePrefix, "walletCredit", w.credit,
                "walletFreeVend", w.freeVend, "walletFreeVendCold", w.freeVendCold, "walletFreeVendSnack", w.freeVendSnack,
                "walletFreeVendMixed", w.freeVendMixed, "walletFreeVendNonFood", w.freeVendNonFood, "walletFreeRecycle", w.freeRecycle,
                "walletName", b.name, "walletCountryCode", b.country, "walletCurrencyCode", b.currency,
                "walletDecimalPlaces", b.decimals, "walletOnlineRechargeStep", 5, "walletDefaultOnlineRechargeStep", 10,
                "walletOnlineRechargeMaxStepNum", 10, "walletMicroCreditStep", 1, "walletOnlineRechargeService", b.rechargeService,
                "walletRechargeServiceWorksWithNotification", false, "walletOnlineRechargeServiceSupportOneClick", true,
                "walletHasCardNfc", false, "walletPrivacy", w.privacy, "walletMaxVmCredit", b.maxVmCredit, "walletMaxVmCreditPagoPa", -1,
                "walletServicePriorityItems", b.priorityServices.stream().map(t -> map("serviceType", t)).toList(),
                "walletPrivacyConsentThreshold", 3, "walletMainOfficeCod", "HQ",
                "walletPrefixesRegex", "^" + b.localNamePrefix + "\\d{7,}\\*?$", "walletHasTicketHistory", false,
                "walletServicesList", types(w.services),
                "walletTicketAutomationEnabled", w.ticketAutomation,
                "walletHasCreditFridgeSupport", machines.values().stream().anyMatch(m -> m.brand.equals(b.code) && m.fridge()));
    }

    private static List<Object> types(List<String> services) {
        List<Object> l = new ArrayList<>();
        for (String s : services) l.add(map("type", s));
        return l;
    }

    /** A gift card of this product bought by the user, with its own code. */
    private void giftCard(User u, Map<String, Object> product) {
        u.giftCards.add(map("retailerName", product.get("retailerName"), "retailerImageUrl", product.get("retailerImageUrl"),
                "giftCardCode", randomDigits(12)));
    }

    /** The BLE name prefixes of all wallets: the app matches a machine's prefix against them. */
    private List<String> prefixes() {
        List<String> l = new ArrayList<>();
        for (Brand b : brands.values()) l.add(b.localNamePrefix);
        return l;
    }

    private List<Map<String, Object>> walletsJson(User u) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Wallet w : u.wallets.values()) l.add(walletJson(w));
        return l;
    }

    private Map<String, Object> profileJson(User u) {
        return map("userId", Integer.valueOf(u.userId), "mobile", u.phone, "isoCode", u.countryIsoCode, "giftSettings", u.giftSettings,
                "firstName", u.firstName, "surname", u.surname, "email", u.email,
                "profileImgLink", u.profileImgLink, "hasFbAccount", u.fbId != null, "fbId", u.fbId, "userPrivacy", u.privacy,
                "wallets", walletsJson(u), "walletPrefixesRegex", "^(" + String.join("|", prefixes()) + ")$", "forceLogout", false, "forceSendLocalDb", false,
                "registrationStatus", u.registrationStatus, "newUser", !u.loggedInOnce, "hasToInsertCustomPinCode", !u.customPin);
    }

    private String issueAccessToken(User u) {
        String t = randomHex(16);
        accessTokens.put(t, u.userId);
        tokenExpiry.put(t, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        return t;
    }

    private static BigDecimal amount(String s) {
        return s == null || s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    private Order order(String userId, String brand, String kind, long session) {
        Order o = new Order();
        o.number = "ORD" + randomDigits(10);
        o.userId = userId;
        o.brand = brand;
        o.kind = kind;
        o.session = session;
        orders.put(o.number, o);
        return o;
    }

    /** An amount the app sends in whole units (e.g. 5 for 5 euros), in hundredths. */
    private static long units(String amount) {
        return new BigDecimal(amount).movePointRight(2).longValue();
    }

    /** The user's saved cards as a gateway lists them: the name, and the contract number under its key. */
    private List<Object> savedCards(User u, String key) {
        List<Object> l = new ArrayList<>();
        for (JsonObject c : u.cards)
            l.add(map("name", str(c, "paymentMethodName"), key, str(c, "paymentMethodContractNumber"), "clientId", u.userId));
        return l;
    }

    /** Pays an open order once; a recharge adds amountMinor / 10^decimals to the wallet. */
    private BigDecimal payOrder(User u, String number, String brand, long amountMinor) {
        Order o = orders.get(number);
        if (o == null || !o.userId.equals(u.userId)) throw new HttpError(404, "not_found", "ORDER_NOT_FOUND");
        Wallet w = walletOf(u, o.brand != null ? o.brand : brand);
        if (!o.paid && o.kind.equals("RECHARGE")) {
            o.amount = BigDecimal.valueOf(amountMinor, w.brand.decimals);
            o.time = System.currentTimeMillis();
            w.credit = w.credit.add(o.amount);
        }
        o.paid = true;
        return w.credit;
    }

    // ---------------------------------------------------------------- routes

    private void register() {
        routes.put("oauth/token", this::token);

        // registration, PIN and profile
        routes.put("check-app-version", r -> {
            String v = r.q("appVersion");
            if (v != null && v.compareTo(minAppVersion) < 0)
                return ko("È disponibile una nuova versione dell'app: aggiornala per continuare.", "FORCE_APP");
            return ok("genericErrorTimeInterval", "30");
        });
        routes.put("recaptchaStatus", r -> challengeUrl == null ? ok("status", "INACTIVE")
                : ok("status", "ACTIVE", "recaptchaSiteKey", "stand-in-site-key", "recaptchaUrl", challengeUrl));
        routes.put("userRegistration", r -> {
            String phone = r.b("phoneNumber");
            if (phone == null || !phone.matches("\\+\\d{8,15}")) throw new HttpError(404, "not_found", "INVALID_PHONE_NUMBER");
            User u = usersByPhone.get(phone);
            if (u != null && u.loggedInOnce) throw new HttpError(422, "already_registered", "USER_ALREADY_REGISTERED");
            if (challengeRequired(r)) return ko("CHALLENGE_REQUIRED", null);
            if (u == null) u = newUser(phone, r.b("countryIsoCode"));
            if (r.body.has("userPrivacy") && r.body.get("userPrivacy").isJsonObject()) u.privacy = r.body.getAsJsonObject("userPrivacy");
            sendPin(u);
            return ok("smsGetTimeout", 60);
        });
        routes.put("sendNewPin", r -> {
            User u = usersByPhone.get(r.b("phoneNumberWithPrefix"));
            if (u == null) throw new HttpError(404, "not_found", "USER_NOT_FOUND");
            if (challengeRequired(r)) return ko("CHALLENGE_REQUIRED", null);
            // By email where the user has one, unless the app asks for an SMS.
            boolean byEmail = u.email != null && !Boolean.parseBoolean(r.b("forceSMS")) && !"SMS".equals(r.b("pinCodeSendChannel"));
            sendPin(u);
            return ok("pinCodeSentByEmail", byEmail, "userEmail", byEmail ? u.email.charAt(0) + "***" + u.email.substring(u.email.indexOf('@')) : null,
                    "pinCodeValidityHours", 24);
        });
        Function<Req, Object> setPhone = r -> {
            String phone = r.b("phoneNumberWithPrefix");
            if (challengeRequired(r)) return ko("CHALLENGE_REQUIRED", null);
            User u = r.user != null ? r.user : byId(r.b("userId"));
            if (u == null) {
                u = usersByPhone.get(phone);
                if (u == null) u = newUser(phone, r.b("countryIsoCode"));
            } else if (!phone.equals(u.phone)) {
                if (usersByPhone.containsKey(phone)) return ko("Numero già registrato", "PHONE_ALREADY_REGISTERED");
                // A new number replaces the old one once the PIN sent to it comes back (smsGetTimeout
                // in milliseconds, as the app counts it down).
                u.phoneToConfirm = phone;
                u.pinToConfirm = randomDigits(6);
                lastPinSent.put(phone, u.pinToConfirm);
                return ok("pinCodeValidityHours", 24, "pinCodeSentByEmail", false, "smsGetTimeout", 60000);
            }
            sendPin(u);
            return ok("pinCodeValidityHours", 24, "pinCodeSentByEmail", false, "smsGetTimeout", 60000);
        };
        routes.put("setPhoneNumber", setPhone);
        routes.put("updatePhoneNumber", setPhone);
        routes.put("confirmPhoneNumber", r -> {
            String phone = r.b("phoneNumberWithPrefix");
            User u = usersByPhone.get(phone);
            if (u == null && r.user != null && phone.equals(r.user.phoneToConfirm)) {
                if (!String.valueOf(r.b("pinCode")).equals(r.user.pinToConfirm)) throw new HttpError(400, "invalid_grant", "PIN_NOT_VALID");
                usersByPhone.remove(r.user.phone);
                User moved = new User(r.user.userId, phone);
                copy(r.user, moved);
                moved.pin = r.user.pinToConfirm;
                moved.customPin = false;
                usersByPhone.put(phone, moved);
                return ok();
            }
            if (u == null) throw new HttpError(404, "not_found", "USER_NOT_FOUND");
            if (!String.valueOf(r.b("pinCode")).equals(u.pin)) throw new HttpError(400, "invalid_grant", "PIN_NOT_VALID");
            return ok();
        });
        routes.put("changePincode", r -> {
            User u = user(r);
            if (!String.valueOf(r.b("oldPin")).equals(u.pin)) return ko("Il PIN attuale non è corretto", "PIN_NOT_VALID");
            String pin = r.b("newPin");
            if (pin == null || !pin.matches("\\d{6}")) return ko("Il nuovo PIN deve avere 6 cifre", "PIN_NOT_VALID");
            u.pin = pin;
            u.customPin = true;
            return ok();
        });
        routes.put("checkFbStatus", r -> {
            String fb = r.q("fbId");
            for (User u : usersByPhone.values()) if (fb != null && fb.equals(u.fbId)) return ok();
            return map("result", "ko");
        });
        routes.put("setFacebookAccount", r -> { user(r).fbId = "fb-" + Integer.toHexString(String.valueOf(r.b("userAccessToken")).hashCode()); return ok(); });
        routes.put("getUserRegistrationInfo", r -> {
            User u = user(r);
            return ok("registrationStatus", u.registrationStatus, "phoneNumber", u.phone);
        });
        routes.put("getProfileData", r -> {
            User u = user(r);
            return ok("userFirstName", u.firstName, "userSurname", u.surname, "userEmail", u.email,
                    "userProfileImgUrl", u.profileImgLink);
        });
        routes.put("setEmailToConfirm", r -> {
            User u = user(r);
            u.emailToConfirm = r.b("emailToConfirm");
            if (r.b("firstName") != null) u.firstName = r.b("firstName");
            if (r.b("surname") != null) u.surname = r.b("surname");
            return ok();
        });
        routes.put("confirmEmail", r -> {
            User u = user(r);
            if (u.emailToConfirm == null || !u.emailToConfirm.equals(r.b("emailToConfirm"))) return ko("Email non da confermare", "EMAIL_NOT_VALID");
            u.email = u.emailToConfirm;
            stepDone(u, "USER_INFO_NOT_CONFIRMED");
            return ok();
        });
        routes.put("setUserInfo", r -> { User u = user(r); u.firstName = r.b("firstName"); u.surname = r.b("lastName"); return null; });
        routes.put("updatePrivacy", r -> {
            User u = user(r);
            u.privacy = r.body.getAsJsonObject("userPrivacyAndTermsModel");
            if (legalContentAccepted(u)) stepDone(u, "ONBOARDING_LEGAL_CONTENT");
            return null;
        });
        routes.put("skipRegistrationStep", r -> { stepDone(user(r), r.b("step")); return ok(); });
        routes.put("completeProfilePopUpShowed", r -> { user(r); return null; });
        Function<Req, Object> updateProfile = r -> {
            User u = user(r);
            JsonObject p = r.body.getAsJsonObject("profileToUpdate");
            if (p != null) {
                if (p.has("firstName")) u.firstName = p.get("firstName").getAsString();
                if (p.has("surname")) u.surname = p.get("surname").getAsString();
                if (p.has("email")) u.email = p.get("email").getAsString();
                if (p.has("giftSettings")) u.giftSettings = p.get("giftSettings").getAsString();
                if (p.has("userPrivacy") && p.get("userPrivacy").isJsonObject()) u.privacy = p.getAsJsonObject("userPrivacy");
            }
            return ok();
        };
        routes.put("updateProfile", updateProfile);
        routes.put("updateProfileForEditing", updateProfile);
        routes.put("uploadProfileImage", r -> {
            User u = user(r);
            byte[] img = r.parts.get("image");
            if (img == null) throw new HttpError(400, "invalid_request", "IMAGE_MISSING");
            u.profileImgLink = "image/" + u.userId + "-" + randomHex(4);
            images.put(u.profileImgLink.substring(6), img);
            return ok("profileImgLink", u.profileImgLink);
        });
        routes.put("setProfileImageConsent", r -> { user(r); return map("profileImgConsent", System.currentTimeMillis()); });
        routes.put("deleteAccount", r -> {
            User u = user(r);
            if ("DELETE".equals(r.b("action"))) {
                u.deleted = true;
                accessTokens.values().removeIf(u.userId::equals);
            }
            return ok();
        });
        routes.put("logout", r -> {
            accessTokens.values().removeIf(user(r).userId::equals);
            return null;
        });
        routes.put("setPushToken", r -> { user(r).pushToken = r.b("pushToken"); return null; });
        routes.put("updateNotificationSettings", r -> { user(r); return null; });
        routes.put("sendAttestation", r -> { user(r); return ok(); });
        // Integrity tokens cannot be verified here, so none is accepted.
        routes.put("checkAdditionalResult", r -> { user(r); return ko("Verifica di integrità non superata", "INTEGRITY_NOT_VERIFIED"); });
        routes.put("getTutorialList", r -> {
            user(r);
            List<Map<String, Object>> list = new ArrayList<>();
            for (String[] t : tutorials)
                if (t[0].equals(r.q("tutorialLanguage"))) list.add(map("tutorialType", t[1], "tutorialTitle", t[2], "tutorialAnswer", t[3]));
            return map("tutorialList", list);
        });
        routes.put("getSurveyList", r -> { user(r); return map("surveyList", new ArrayList<>()); });
        routes.put("updateSurveyStatus", r -> { user(r); return ok(); });
        routes.put("updateSurveyStatusTutorial", r -> { user(r); return null; });
        routes.put("getPrivacyPolicy", r -> map("content", "<h1>Privacy</h1><p>Informativa sul trattamento dei dati del wallet " + r.b("walletBrandCode") + ".</p>"));
        routes.put("getTermsCondition", r -> map("content", "<h1>Termini e condizioni</h1>"));
        routes.put("filterContacts", r -> {
            user(r);
            List<Object> found = new ArrayList<>();
            if (r.body.has("contacts") && r.body.get("contacts").isJsonArray())
                for (JsonElement c : r.body.getAsJsonArray("contacts"))
                    if (c.isJsonObject() && c.getAsJsonObject().has("phoneNumber")
                            && usersByPhone.containsKey(c.getAsJsonObject().get("phoneNumber").getAsString())) found.add(c);
            return map("contacts", found);
        });
        routes.put("checkTransfer", r -> {
            user(r);
            User to = usersByPhone.get(r.b("recipient"));
            return to == null ? map("code", 404) : map("code", 200, "transferId", Integer.valueOf(to.userId));
        });

        // wallets
        routes.put("getWallet", r -> {
            User u = user(r);
            String brand = r.q("walletBrand");
            if (brand == null && r.q("bleName") != null) {
                Machine m = machine(r.q("bleName"));
                if (m != null) brand = m.brand;
                else for (Brand b : brands.values()) if (r.q("bleName").startsWith(b.localNamePrefix)) brand = b.code;
            }
            if (brand == null && r.q("bleNamePrefix") != null)
                for (Brand b : brands.values()) if (b.localNamePrefix.equals(r.q("bleNamePrefix"))) brand = b.code;
            if (brand == null || !brands.containsKey(brand)) throw new HttpError(404, "not_found", "WALLET_NOT_FOUND");
            Wallet w = u.wallets.get(brand);
            if (w == null) {
                // a wallet the user has not joined: its terms are not accepted yet
                w = new Wallet(brands.get(brand));
                w.privacy = new JsonObject();
                w.privacy.addProperty("legalContentAccepted", false);
            }
            return walletJson(w);
        });
        routes.put("switchWallet", r -> {
            User u = user(r);
            String brand = r.b("walletBrandCode");
            if (!u.wallets.containsKey(brand)) return ko("Wallet non attivo", "WALLET_NOT_FOUND");
            u.currentBrand = brand;
            return ok();
        });
        routes.put("updateWalletPrivacy", r -> {
            User u = user(r);
            Wallet w = walletOf(u, r.b("walletBrandCode"));
            w.privacy = r.body.getAsJsonObject("walletPrivacyAndTermsModel");
            // the wallet accepted during the onboarding is the user's first
            if (u.currentBrand == null) u.currentBrand = w.brand.code;
            stepDone(u, "ONBOARDING_CREATE_WALLET");
            return null;
        });
        routes.put("getServicesList", r -> {
            List<String> services = new ArrayList<>(List.of("STARS", "SATISPAY"));
            services.addAll(walletOf(user(r), r.q("walletBrand")).services);
            return ok("services", types(services));
        });
        routes.put("getWelfareServiceProfiles", r -> {
            User u = user(r);
            String brand = walletOf(u, r.q("walletBrand")).brand.code;
            List<Object> list = new ArrayList<>();
            for (WelfareProfile p : u.welfare)
                if (p.brand.equals(brand)) list.add(map("welfareServiceProfileId", p.id, "welfareServiceIconUrl", "",
                        "welfareServiceProfileDes", p.name, "welfareServiceExpireDate", p.expireDate, "expired", p.expireDate < System.currentTimeMillis()));
            return map("welfareServiceProfiles", list);
        });
        routes.put("getWelfareServiceProfileDetail", r -> {
            User u = user(r);
            for (WelfareProfile p : u.welfare) {
                if (!String.valueOf(p.id).equals(r.q("welfareServiceProfileId"))) continue;
                boolean expired = p.expireDate < System.currentTimeMillis();
                return map("welfareProfileName", p.name, "welfareIconUrl", "", "welfareExpireDate", p.expireDate, "expired", expired,
                        "welfareServiceMapping", List.of(map("welfareType", p.type, "welfareProductDes", p.name,
                                "welfareProfileRemainingQuantity", map("welfareProfileTotalAmount", p.total, "welfareProfileRemainingAmount", p.remaining))),
                        "welfareActionButtonEnabled", !expired && p.remaining.signum() > 0,
                        "welfareMessage", "Connettiti a un distributore abilitato e usa il servizio fino alla scadenza.");
            }
            throw new HttpError(404, "not_found", "WELFARE_PROFILE_NOT_FOUND");
        });
        routes.put("getScreens", r -> {
            user(r);
            List<Object> list = new ArrayList<>();
            for (String d : screens.getOrDefault(r.q("screenType"), List.of())) list.add(map("description", d));
            return map("screens", list);
        });
        routes.put("getScreenRulesDetail", r -> {
            Brand b = walletOf(user(r), r.q("walletBrand")).brand;
            return map("amount", b.loyaltyAmount, "stars", b.loyaltyStars);
        });

        // machines and sessions
        routes.put("checkVm", r -> {
            user(r);
            Machine m = machine(r.q("vmBleAddress"));
            if (m == null) throw new HttpError(404, "not_found", "VM_NOT_FOUND");
            return map("walletBrand", m.brand, "bleNamePrefix", brands.get(m.brand).localNamePrefix,
                    "connectionMode", m.qrCode != null ? "QR_CODE" : "BLE");
        });
        routes.put("getVmInfo", r -> {
            user(r);
            List<Object> info = new ArrayList<>();
            for (String a : r.query.getOrDefault("vmBleAddress", List.of())) {
                Machine m = machine(a);
                if (m != null) info.add(map("bleAddress", a, "vmSerialNumber", m.serial, "description", m.description,
                        "vmOfficeCod", m.officeCod, "vmTypeCod", m.vmTypeCod, "logoUrl", null));
            }
            return map("vmInfo", info);
        });
        routes.put("getVmProducts", r -> { user(r); return map(); });
        routes.put("verifyQrCode", r -> {
            String[] code = serviceCodes.get(r.q("qrCode"));
            if (code == null) return ko("Codice non riconosciuto", "QR_CODE_NOT_FOUND");
            Wallet w = walletOf(user(r), code[0]);
            BigDecimal amount = amount(code[2]);
            boolean operator = code[1].equals("OPERATOR_TRANSACTION");
            if (operator) w.credit = w.credit.add(amount);
            else if (w.credit.compareTo(amount) < 0) return map("result", "INSUFFICIENT_CREDIT", "message", "Credito insufficiente", "paymentAmount", amount);
            return ok("serviceType", code[1], "paymentAmount", amount, "walletCredit", w.credit, "message", operator ? "Credito aggiunto" : null);
        });
        routes.put("startConnection", this::startConnection);
        routes.put("startConnectionForQrCode", this::startConnection);
        routes.put("makeConnection", r -> {
            Session s = session(r);
            if (s.ended) return ko("Sessione terminata", "SESSION_ENDED");
            s.vendMode = r.b("vendMode");
            s.status = "CONNECTED";
            JsonElement picked = r.body.get("productWithoutTags");
            for (JsonElement e : picked != null && picked.isJsonArray() ? picked.getAsJsonArray() : new JsonArray())
                for (Map<String, Object> p : machine(s.bleAddress).productsWithoutTags) {
                    if (!p.get("fridgeProdDes").equals(str(e.getAsJsonObject(), "fridgeProdDes"))) continue;
                    int quantity = e.getAsJsonObject().get("fridgeProdQuantity").getAsInt();
                    BigDecimal amount = ((BigDecimal) p.get("fridgeProdPrice")).multiply(BigDecimal.valueOf(quantity));
                    walletOf(user(r), s.brand).credit = walletOf(user(r), s.brand).credit.subtract(amount);
                    s.purchases.add(map("productDes", p.get("fridgeProdDes"), "productAmount", amount, "productTaken", quantity));
                    s.total = s.total.add(amount);
                }
            return ok();
        });
        routes.put("checkConnection", r -> {
            Session s = session(r);
            Wallet w = walletOf(user(r), s.brand);
            return ok("connectionStatus", s.ended ? "DISCONNECTED" : s.status, "nextCallPeriod", 3000,
                    "wallet", map("walletCredit", w.credit.doubleValue(), "walletFreeVend", w.freeVend,
                            "walletFreeVendCold", w.freeVendCold, "walletFreeVendSnack", w.freeVendSnack,
                            "walletFreeVendMixed", w.freeVendMixed, "walletFreeVendNoFood", w.freeVendNonFood,
                            "walletFreeRecycle", w.freeRecycle));
        });
        routes.put("connectionPreAuth", this::preAuth);
        routes.put("connectionPreAuthFinalize", r -> {
            User u = user(r);
            Order o = orders.get(r.b("orderNumber"));
            if (o == null || !o.userId.equals(u.userId)) return ko("Ordine sconosciuto", "ORDER_NOT_FOUND");
            o.paid = true;
            Session s = sessions.get(o.session);
            if (s != null) s.status = "CONNECTED";
            return ok();
        });
        routes.put("endConnection", r -> {
            Session s = session(r);
            s.ended = true;
            s.status = "DISCONNECTED";
            return ok("walletCredit", walletOf(user(r), s.brand).credit);
        });
        Function<Req, Object> purchases = r -> {
            Session s = session(r);
            List<Object> list = new ArrayList<>(s.purchases);
            Wallet w = walletOf(user(r), s.brand);
            return ok("purchasesList", list, "totalAmount", s.total, "remainingAmount", s.remaining,
                    "paymentMethod", map("paymentMethodType", s.paymentMethodType, "paymentMethodCredit", w.credit, "paymentMethodIsDefault", true),
                    "supportRequestsEnabled", true, "transactionTime", s.startTime, "transactionId", String.valueOf(s.token));
        };
        routes.put("getPurchasesList", purchases);
        routes.put("purchasePayRemaining", r -> {
            Session s = session(r);
            User u = user(r);
            if (s.remaining == null || s.remaining.signum() == 0) return ko("Nessun importo da pagare", "NOTHING_TO_PAY");
            Order o = order(u.userId, s.brand, "REMAINING", s.token);
            return ok("onlinePaymentService", "XPAY", "remainingAmount", s.remaining.movePointRight(2).longValue(),
                    "xPayParameters", map("xPayApiKey", "stand-in", "xPaySecretKey", "stand-in", "xPayOrderNumber", o.number,
                            "xPayContractNumber", null), "xPayTimeout", 5);
        });
        routes.put("purchasePayRemainingFinalize", r -> {
            User u = user(r);
            Order o = orders.get(r.b("orderNumber"));
            if (o == null || !o.userId.equals(u.userId)) return ko("Ordine sconosciuto", "ORDER_NOT_FOUND");
            o.paid = true;
            Session s = sessions.get(o.session);
            if (s != null) s.remaining = BigDecimal.ZERO.setScale(2);
            return ok();
        });

        // transactions: sync and recovery
        routes.put("syncPurchaseProduct", r -> syncTransaction(r, true));
        routes.put("syncWallet", r -> syncTransaction(r, true));
        routes.put("transferCredit", r -> syncTransaction(r, true));
        routes.put("ecommercePurchase", r -> syncTransaction(r, true));
        for (String recharge : List.of("syncBraintreeOnlineRecharge", "syncXPayOnlineRecharge", "syncFondyOnlineRecharge",
                "syncCloudpaymentsOnlineRecharge", "notifyRecharge", "notifyCredit"))
            routes.put(recharge, r -> syncTransaction(r, false));
        routes.put("recoveryTransactions", this::recovery);
        // the wallet's history: sessions with purchases (discounted where a discount promo was active),
        // paid recharges and accepted credit, newest first
        routes.put("getTransactionHistory", r -> {
            User u = user(r);
            Wallet w = walletOf(u, r.q("walletBrand"));
            String brand = w.brand.code;
            List<Map<String, Object>> list = new ArrayList<>();
            for (Session s : sessions.values()) {
                if (!s.userId.equals(u.userId) || !s.brand.equals(brand) || s.purchases.isEmpty()) continue;
                Machine m = machine(s.bleAddress);
                list.add(map("type", m != null && m.fridge() ? "FRIDGE_PURCHASE" : "PURCHASE", "title", "Acquisto", "subtitle", m == null ? null : m.description, "time", s.startTime,
                        "amount", s.total.negate(), "amountCharged", s.total.negate(), "method", s.paymentMethodType,
                        "purchases", s.purchases, "purchaseNumber", s.purchases.size(), "discount", s.discount,
                        "remainingAmount", s.remaining, "bleAddress", s.bleAddress, "sessionToken", s.token));
            }
            for (Order o : orders.values())
                if (o.paid && o.kind.equals("RECHARGE") && o.userId.equals(u.userId) && brand.equals(o.brand))
                    list.add(map("type", "RECHARGE", "title", "Ricarica", "subtitle", "Ricarica online", "time", o.time,
                            "amount", o.amount, "amountCharged", o.amount, "method", w.brand.rechargeService));
            for (Notification n : notifications)
                if (n.userId.equals(u.userId) && brand.equals(n.brand) && n.creditAmount != null && n.status.startsWith("ACCEPTED"))
                    list.add(map("type", "CREDIT", "title", n.title, "subtitle", n.description, "time", n.regTime,
                            "amount", n.creditAmount, "amountCharged", n.creditAmount));
            list.sort((a, b) -> Long.compare((Long) b.get("time"), (Long) a.get("time")));
            for (Map<String, Object> e : list) e.put("url", ""); // no icons here: the app shows its placeholder
            return ok("transactions", list);
        });

        // online recharges: an order is opened by the init call and paid once by the finalize call
        routes.put("initXpayPayment", r -> {
            User u = user(r);
            Order o = order(u.userId, walletOf(u, r.q("walletBrand")).brand.code, "RECHARGE", 0);
            // a new card gets a contract, which its first payment registers for one-click payments
            String contract = r.q("paymentContractNumber") != null ? r.q("paymentContractNumber") : "C" + o.number;
            return ok("apiKey", "stand-in", "secretKey", "stand-in", "orderNumber", o.number,
                    "contractNumber", contract, "enabledMop", "CARDS", "xpayTimeout", 5, "xPayWorksWithNotification", false);
        });
        routes.put("finalizeXpayPayment", r -> {
            User u = user(r);
            Order o = orders.get(r.b("orderNumber"));
            if (o == null || !o.userId.equals(u.userId))
                return map("result", "KO", "error", map("code", "ORDER_NOT_FOUND", "message", "Ordine sconosciuto"));
            BigDecimal credit = payOrder(u, o.number, r.b("walletBrandCode"), units(r.b("amount")));
            String contract = r.b("paymentMethodContractNumber");
            if (contract != null && u.cards.stream().noneMatch(c -> contract.equals(str(c, "paymentMethodContractNumber"))))
                u.cards.add(r.body.deepCopy());
            return map("result", "OK", "paymentId", o.number, "walletCredit", credit.doubleValue());
        });
        routes.put("getXpayOneClickPayments", r -> map("hasGpayEnabled", false, "oneClickPayments", savedCards(user(r), "contractNumber")));
        routes.put("satispayInit", r -> {
            User u = user(r);
            Order o = order(u.userId, walletOf(u, r.q("walletBrand")).brand.code, "RECHARGE", 0);
            o.kind = "RECHARGE:" + r.q("amount");
            return ok("paymentId", o.number, "redirectUrl", "about:blank#" + o.number);
        });
        routes.put("satispayFinalize", r -> {
            User u = user(r);
            Order o = orders.get(r.b("paymentId"));
            if (o == null || !o.kind.startsWith("RECHARGE:")) return ko("Pagamento sconosciuto", "PAYMENT_NOT_FOUND");
            if (!acceptedAtSatispay.contains(o.number)) return ko("Il pagamento Satispay non è stato completato", "PAYMENT_NOT_ACCEPTED");
            long minor = Long.parseLong(o.kind.substring(9));
            o.kind = "RECHARGE";
            return ok("walletCredit", payOrder(u, o.number, o.brand, minor));
        });
        routes.put("initFondy", r -> {
            User u = user(r);
            Order o = order(u.userId, walletOf(u, r.q("walletBrand")).brand.code, "RECHARGE", 0);
            return ok("orderNumber", o.number, "toFinalizePayment", true, "supportedPaymentMethodTypes", List.of("CARD"),
                    "merchantId", 1, "amountMultiplicativeFactor", 100);
        });
        routes.put("finalizeFondyPayment", r -> {
            BigDecimal credit = payOrder(user(r), r.b("orderId"), r.b("walletBrandCode"), units(r.b("amount")));
            return map("result", "OK", "walletCredit", credit.doubleValue());
        });
        routes.put("initRbk", r -> {
            User u = user(r);
            Order o = order(u.userId, walletOf(u, r.q("walletBrand")).brand.code, "RECHARGE", 0);
            return ok("invoiceUrl", "about:blank#" + o.number);
        });
        routes.put("getBraintreeClientToken", r -> { user(r); return map("clientToken", randomHex(16)); });
        routes.put("getBtClientToken", r -> { user(r); return ok("clientToken", randomHex(16)); });
        routes.put("sendBraintreeNonceToServer", r -> {
            User u = user(r);
            Order o = order(u.userId, walletOf(u, r.b("walletBrandCode")).brand.code, "RECHARGE", 0);
            BigDecimal credit = payOrder(u, o.number, o.brand, units(r.b("amount")));
            return ok("paymentId", o.number, "walletCredit", credit);
        });
        for (String init : List.of("easytransacInit", "cloudPaymentsInit", "wordlineInit")) {
            routes.put(init, r -> {
                User u = user(r);
                Order o = order(u.userId, walletOf(u, r.q("walletBrand")).brand.code, "RECHARGE", 0);
                return ok("orderNumber", o.number, "invoiceId", o.number, "publicId", "stand-in", "paymentId", o.number, "url", "about:blank#" + o.number);
            });
        }
        routes.put("getEasytransacOneClickPayments", r -> ok("oneClickPayments", savedCards(user(r), "alias")));
        routes.put("getWordlineOneClickPayments", r -> ok("oneClickPayments", savedCards(user(r), "id")));
        routes.put("getCloudpaymentsOneClickPayments", r -> {
            User u = user(r);
            Order o = order(u.userId, walletOf(u, r.q("walletBrand")).brand.code, "RECHARGE", 0);
            return ok("paymentMethods", savedCards(u, "token"), "invoiceId", o.number);
        });
        // each gateway names the saved card's contract number its own way
        for (String[] del : new String[][]{{"deleteXpayOneClick", "paymentMethodContractNumber"}, {"deleteEasytransacOneClick", "alias"},
                {"cloudpaymentsDeleteOneClick", "token"}, {"deleteWordlineOneClick", "id"}})
            routes.put(del[0], r -> { user(r).cards.removeIf(c -> str(c, "paymentMethodContractNumber").equals(r.b(del[1]))); return null; });
        routes.put("cloudpaymentsFinalize", r -> {
            User u = user(r);
            Order o = orders.get(r.b("invoiceId"));
            return ok("walletCredit", payOrder(u, o == null ? null : o.number, r.b("walletBrandCode"), units(r.b("amount"))));
        });
        for (String oneClick : List.of("easytransacPaymentOneClick", "wordlinePaymentOneClick")) {
            routes.put(oneClick, r -> {
                User u = user(r);
                Order o = order(u.userId, walletOf(u, r.b("walletBrandCode")).brand.code, "RECHARGE", 0);
                return ok("walletCredit", payOrder(u, o.number, o.brand, Long.parseLong(r.b("amount"))));
            });
        }

        // one-click payment methods and shop
        routes.put("getPaymentMethodsOneClick", r -> paymentMethods(user(r)));
        routes.put("addOneClickPaymentMethod", r -> {
            User u = user(r);
            Order o = order(u.userId, r.b("walletBrandCode"), "CARD", 0);
            return ok("onlinePaymentService", "XPAY", "xPayApiKey", "stand-in", "xPaySecretKey", "stand-in",
                    "xPayOrderNumber", o.number, "xPayContractNumber", "C" + o.number, "xPayEnabledMop", "CARDS", "xPayTimeout", 5);
        });
        routes.put("addPaymentMethodFinalize", r -> {
            User u = user(r);
            Order o = orders.get(r.b("orderNumber"));
            if (o == null || !o.userId.equals(u.userId) || !o.kind.equals("CARD")) return ko("Ordine sconosciuto", "ORDER_NOT_FOUND");
            if (!o.paid) {
                o.paid = true;
                JsonObject card = new JsonObject();
                card.addProperty("paymentMethodContractNumber", "C" + o.number);
                card.addProperty("paymentMethodName", "Carta");
                card.addProperty("paymentMethodIdentifier", "**** " + randomDigits(4));
                u.cards.add(card);
            }
            return paymentMethods(u);
        });
        routes.put("deleteOneClickPaymentMethod", r -> {
            User u = user(r);
            u.cards.removeIf(c -> c.get("paymentMethodContractNumber").getAsString().equals(r.b("paymentMethodId")));
            return paymentMethods(u);
        });
        routes.put("setDefaultOneClickPaymentMethod", r -> {
            User u = user(r);
            for (JsonObject c : u.cards) c.addProperty("default", c.get("paymentMethodContractNumber").getAsString().equals(r.b("paymentMethodId")));
            return paymentMethods(u);
        });
        routes.put("getShoppingCatalog", r -> ok("retailers", retailers, "userGiftCards", user(r).giftCards));
        routes.put("getShoppingRetailerDetail", r -> { user(r); return ok("retailerId", r.q("retailerId")); });
        routes.put("getCatalogProducts", r -> {
            Wallet w = walletOf(user(r), r.q("walletBrand"));
            List<Object> list = new ArrayList<>();
            for (String[] p : products) if (p[0].equals(w.brand.code))
                list.add(map("productCode", p[1], "productPrice", new BigDecimal(p[2]), "productImageUrl", "", "productCurrency", w.brand.currency));
            return map("catalog", list);
        });
        routes.put("getEcommDetail", r -> {
            Wallet w = walletOf(user(r), r.q("walletBrand"));
            for (String[] p : products) if (p[0].equals(w.brand.code) && p[1].equals(r.q("productCode"))) return map("content", p[3]);
            throw new HttpError(404, "not_found", "PRODUCT_NOT_FOUND");
        });
        routes.put("getShoppingPaymentMethods", r -> {
            User u = user(r);
            List<Object> list = new ArrayList<>(List.of(map("paymentMethodType", "WALLET", "paymentMethodCredit", walletOf(u, r.q("walletBrand")).credit)));
            for (JsonObject c : u.cards) list.add(map("paymentMethodType", "CREDIT_CARD", "paymentMethodId", c.get("paymentMethodContractNumber").getAsString(),
                    "paymentMethodName", "Carta", "paymentMethodIdentifier", c.get("paymentMethodIdentifier").getAsString()));
            return ok("paymentMethods", list);
        });
        routes.put("shoppingCheckoutProduct", r -> {
            User u = user(r);
            Wallet w = walletOf(u, r.b("walletBrandCode"));
            Map<String, Object> product = null;
            for (Map<String, Object> p : retailers) if (p.get("retailerId").equals(r.b("productCode"))) product = p;
            if (product == null) return ko("Prodotto sconosciuto", "PRODUCT_NOT_FOUND");
            BigDecimal price = ((BigDecimal) product.get("price")).multiply(BigDecimal.valueOf(Long.parseLong(r.b("quantity"))));
            if ("WALLET".equals(r.b("paymentMethodType"))) {
                if (w.credit.compareTo(price) < 0) return ko("Credito insufficiente", "INSUFFICIENT_CREDIT");
                w.credit = w.credit.subtract(price);
                giftCard(u, product);
                return ok("productsTotalAmount", price, "paymentMethod", map("paymentMethodType", "WALLET"));
            }
            Order o = order(u.userId, w.brand.code, "SHOP", 0);
            o.product = r.b("productCode");
            return ok("onlinePaymentService", "XPAY", "paymentMethod", map("paymentMethodType", r.b("paymentMethodType")), "productsTotalAmount", price,
                    "xPayParameters", map("xPayApiKey", "stand-in", "xPaySecretKey", "stand-in", "xPayOrderNumber", o.number,
                            "xPayContractNumber", r.b("paymentMethodId")), "xPayTimeout", 5);
        });
        routes.put("shoppingCheckoutFinalize", r -> {
            User u = user(r);
            Order o = orders.get(r.b("paymentMethodOrderNumber"));
            if (o == null || !o.userId.equals(u.userId)) return ko("Ordine sconosciuto", "ORDER_NOT_FOUND");
            if (!o.paid && o.product != null)
                for (Map<String, Object> p : retailers) if (p.get("retailerId").equals(o.product)) giftCard(u, p);
            o.paid = true;
            return ok("walletCredit", walletOf(u, o.brand).credit);
        });

        // notifications
        routes.put("getNotifications", r -> {
            User u = user(r);
            String start = r.q("startIdExclusive");
            int limit = r.q("limit") == null || r.q("limit").equals("null") ? 10 : Integer.parseInt(r.q("limit"));
            boolean down = "DOWN".equalsIgnoreCase(r.q("direction"));
            List<Map<String, Object>> out = new ArrayList<>();
            List<Notification> mine = new ArrayList<>();
            for (Notification n : notifications) if (n.userId.equals(u.userId)) mine.add(n);
            if (!down) Collections.reverse(mine);
            for (Notification n : mine) {
                if (start != null && !start.equals("null")) {
                    int s = Integer.parseInt(start);
                    if (down ? n.id <= s : n.id >= s) continue;
                }
                if (out.size() >= limit) break;
                out.add(notificationJson(n));
            }
            return map("notifications", out, "priorityNotifications", List.of(), "wallets", List.of());
        });
        routes.put("refreshNotifications", r -> {
            User u = user(r);
            List<Map<String, Object>> fresh = new ArrayList<>();
            for (Notification n : notifications) if (n.userId.equals(u.userId) && n.status.equals("NEW")) fresh.add(notificationJson(n));
            return map("notifications", fresh, "priorityNotifications", List.of(), "wallets", List.of());
        });
        routes.put("updateNotificationStatus", r -> {
            User u = user(r);
            String status = r.b("status");
            JsonArray ids = r.body.getAsJsonArray("notificationsId");
            for (JsonElement id : ids) {
                for (Notification n : notifications) {
                    if (n.id != id.getAsInt() || !n.userId.equals(u.userId)) continue;
                    boolean answered = n.status.startsWith("ACCEPTED") || n.status.endsWith("REFUSED");
                    boolean answer = status.startsWith("ACCEPTED") || status.endsWith("REFUSED");
                    // A notification is answered once; seen or read never undoes the answer.
                    if (answered && answer) throw new HttpError(400, "bad_request", "ALREADY_ACCEPTED");
                    if (answered || status.equals("VIEW") && n.status.equals("READ")) continue;
                    // Accepting credit adds it to the wallet.
                    if ((status.equals("ACCEPTED") || status.equals("ACCEPTED_CREDIT")) && n.creditAmount != null) {
                        Wallet w = walletOf(u, n.brand);
                        w.credit = w.credit.add(n.creditAmount);
                    }
                    n.status = status;
                }
            }
            return map();
        });
        routes.put("getNotificationDetail", r -> {
            User u = user(r);
            for (Notification n : notifications)
                if (n.userId.equals(u.userId) && String.valueOf(n.id).equals(r.q("notificationId"))) return notificationJson(n);
            throw new HttpError(404, "not_found", "NOTIFICATION_NOT_FOUND");
        });

        // promos and loyalty
        routes.put("getPromoList", r -> {
            User u = user(r);
            List<Object> list = new ArrayList<>();
            for (Promo p : promos) if (p.brand.equals(walletOf(u, r.q("walletBrand")).brand.code)) list.add(promoJson(p));
            return ok("promo", list);
        });
        routes.put("getPromoDetail", r -> {
            user(r);
            for (Promo p : promos)
                if (String.valueOf(p.id).equals(r.q("promoId"))) return map("content", "<h1>" + p.title + "</h1><p>" + p.description + "</p>");
            throw new HttpError(404, "not_found", "PROMO_NOT_FOUND");
        });
        routes.put("getPromoPreview", r -> {
            User u = user(r);
            List<Object> previews = new ArrayList<>();
            for (Promo p : promos) if (p.brand.equals(walletOf(u, r.q("walletBrand")).brand.code)) previews.add(map("promoContent", p.title));
            return map("promoCounter", previews.size(), "promoPreviews", previews);
        });
        routes.put("getLoyaltyCatalog", r -> {
            Wallet w = walletOf(user(r), r.q("walletBrand"));
            List<Object> items = new ArrayList<>();
            for (CatalogItem c : catalog) if (c.brand.equals(w.brand.code)) items.add(catalogJson(c, w));
            return map("loyaltyUserPoints", String.valueOf(w.loyaltyPoints), "loyaltyUserFirstAccess", !w.loyaltyAccepted,
                    "loyaltyCatalogItemList", items);
        });
        routes.put("getLoyaltyCatalogItem", r -> {
            Wallet w = walletOf(user(r), r.q("walletBrand"));
            CatalogItem c = catalogItem(r.q("catalogItemId"));
            return map("loyaltyCatalogItem", catalogJson(c, w), "loyaltyUserCatalogPoints", String.valueOf(w.loyaltyPoints));
        });
        routes.put("unlockLoyaltyCatalogItem", r -> {
            User u = user(r);
            Wallet w = walletOf(u, r.b("walletBrandCode"));
            CatalogItem c = catalogItem(r.b("catalogItemId"));
            int threshold = Integer.parseInt(c.threshold);
            if (w.loyaltyPoints < threshold) throw new HttpError(400, "invalid_request", "NOT_ENOUGH_POINTS");
            w.loyaltyPoints -= threshold;
            if (c.type.equals("ONE_SHOT_GIFT")) w.freeVend += c.warmGiftNum;
            else notify(u.userId, w.brand.code, "PROMO", "Sconto sbloccato", c.discount + "% di sconto", null);
            return null;
        });
        routes.put("loyaltyTutorialAccepted", r -> { walletOf(user(r), r.b("walletBrandCode")).loyaltyAccepted = true; return null; });
        routes.put("loyaltyCancelSession", r -> { walletOf(user(r), r.b("walletBrandCode")).loyaltyAccepted = false; return null; });

        // tickets, logs, break areas, NFC cards, OTP
        Function<Req, Object> ticket = r -> {
            User u = user(r);
            for (JsonObject t : tickets)
                if (u.userId.equals(t.get("userId").getAsString()) && same(t, r.body, "type") && same(t, r.body, "contentCode")
                        && same(t, r.body, "vmRbtAddress") && same(t, r.body, "sessionToken") && !"true".equals(r.b("forceSend")))
                    throw new HttpError(400, null, "TICKET_ALREADY_OPENED");
            JsonObject t = r.body.deepCopy();
            t.addProperty("userId", u.userId);
            t.addProperty("ticketId", String.valueOf(nextTicketId++));
            // a ticket about a machine (or a session at it) belongs to the machine's wallet; a new ticket is being worked on
            Session s = r.b("sessionToken") == null ? null : sessions.get(Long.parseLong(r.b("sessionToken")));
            Machine m = machine(r.b("vmRbtAddress") != null || s == null ? r.b("vmRbtAddress") : s.bleAddress);
            String brand = r.b("walletBrandCode") != null ? r.b("walletBrandCode") : m != null ? m.brand : u.currentBrand;
            t.addProperty("walletBrandCode", brand);
            t.addProperty("ticketDate", System.currentTimeMillis());
            t.addProperty("ticketStatus", "WORKING");
            if (m != null) t.addProperty("ticketSerialNumberVm", m.serial);
            if (r.body.has("products")) { // the products the report names, else those of the session
                JsonArray products = new JsonArray();
                for (JsonElement p : r.body.getAsJsonArray("products")) products.add(p.getAsJsonObject().get("productDes"));
                t.add("ticketProducts", products);
            } else if (s != null) {
                JsonArray products = new JsonArray();
                for (Map<String, Object> p : s.purchases) products.add(String.valueOf(p.get("productDes")));
                t.add("ticketProducts", products);
            }
            tickets.add(t);
            return NO_CONTENT;
        };
        routes.put("openTicket", ticket);
        routes.put("openTicketForFault", ticket);
        routes.put("getTicketHistory", r -> {
            User u = user(r);
            JsonObject wallet = new JsonObject();
            wallet.addProperty("walletBrandCode", r.q("walletBrand"));
            List<Object> list = new ArrayList<>();
            for (JsonObject t : tickets)
                if (u.userId.equals(t.get("userId").getAsString()) && same(t, wallet, "walletBrandCode"))
                    list.add(0, map("ticketSubtype", t.get("contentCode"), "ticketType", t.get("type"), "ticketStatus", t.get("ticketStatus"),
                            "ticketDate", t.get("ticketDate"), "ticketCreditAmount", t.get("requestedCredit"), "ticketNotes", t.get("details"),
                            "ticketSerialNumberVm", t.get("ticketSerialNumberVm"), "ticketProducts", t.get("ticketProducts")));
            return ok("tickets", list);
        });
        routes.put("sendLogEvents", r -> { logEvents.add(r.body.deepCopy()); return null; });
        routes.put("getBreakAreas", r -> {
            user(r);
            return ok("breakAreasData", map("breakAreas", List.of(map("breakAreaId", 1, "breakAreaTitle", "Area relax", "breakAreaDescription", "Piano terra"))));
        });
        routes.put("getBreakAreaTimeSlot", r -> {
            user(r);
            long hour = 3600_000L, first = System.currentTimeMillis() / hour * hour + hour;
            List<Object> free = new ArrayList<>();
            for (long start = first; start < first + 3 * hour; start += hour) {
                boolean taken = false;
                for (BreakReservation b : breakReservations.values())
                    taken |= b.area == Integer.parseInt(r.q("breakAreaId")) && b.startTime == start && "CONFIRMED".equals(b.status);
                if (!taken) free.add(map("startTime", start, "endTime", start + hour));
            }
            return ok("timeSlots", free);
        });
        routes.put("makeBreakReservation", r -> {
            User u = user(r);
            BreakReservation b;
            if ("CANCELED".equals(r.b("status"))) {
                b = breakReservations.get(Integer.valueOf(r.b("reservationId")));
                if (b == null || !b.userId.equals(u.userId)) return ko("Prenotazione sconosciuta", "RESERVATION_NOT_FOUND");
            } else {
                for (BreakReservation other : breakReservations.values())
                    if (other.area == Integer.parseInt(r.b("breakAreaId")) && other.startTime == Long.parseLong(r.b("startTime"))
                            && "CONFIRMED".equals(other.status)) return ko("Fascia oraria non più disponibile", "SLOT_NOT_AVAILABLE");
                b = new BreakReservation();
                b.id = breakReservations.size() + 1;
                b.userId = u.userId;
                b.area = Integer.parseInt(r.b("breakAreaId"));
                b.startTime = Long.parseLong(r.b("startTime"));
                b.endTime = Long.parseLong(r.b("endTime"));
                breakReservations.put(b.id, b);
            }
            b.status = r.b("status");
            return ok("reservationId", b.id, "status", b.status);
        });
        routes.put("getCardDetails", r -> { user(r); return ok(); });
        routes.put("changeNfcCardStatus", r -> { user(r); return ok("cardId", Long.parseLong(r.b("cardId")), "status", r.b("status")); });
        routes.put("bindCardNfc", r -> {
            user(r);
            String uid = r.b("cardDisplayUid") != null ? r.b("cardDisplayUid") : r.b("cardUid");
            return ok("cardId", (long) Math.abs(String.valueOf(uid).hashCode()), "cardDisplayUid", uid, "status", "ACTIVE");
        });
        routes.put("generateUserOtp", r -> ok("otpString", generateOtp(user(r).phone)));
        routes.put("verifyUserOtp", r -> {
            User u = user(r);
            return String.valueOf(r.b("otpString")).equals(lastPinSent.get(u.phone + "#otp")) ? ok() : ko("OTP non valido", "OTP_NOT_VALID");
        });
    }

    private static boolean same(JsonObject a, JsonObject b, String key) {
        return String.valueOf(a.get(key)).equals(String.valueOf(b.get(key)));
    }

    private static void copy(User from, User to) {
        to.countryIsoCode = from.countryIsoCode; to.pin = from.pin; to.firstName = from.firstName; to.surname = from.surname;
        to.email = from.email; to.fbId = from.fbId; to.privacy = from.privacy; to.customPin = from.customPin;
        to.loggedInOnce = from.loggedInOnce; to.currentBrand = from.currentBrand; to.wallets.putAll(from.wallets);
        to.registrationStatus = from.registrationStatus;
    }

    // ---------------------------------------------------------------- OAuth2

    private Object token(Req r) {
        if (!CLIENT.equals(r.q("client_id")) || !CLIENT.equals(r.q("client_secret")))
            throw new HttpError(401, "invalid_client", "Bad client credentials");
        String grant = r.q("grant_type");
        if ("refresh_token".equals(grant)) {
            User u = byId(refreshTokens.get(r.q("refresh_token")));
            if (u == null) throw new HttpError(400, "invalid_grant", "Invalid refresh token");
            return map("accessToken", issueAccessToken(u), "expiresIn", TOKEN_SECONDS);
        }
        if (!"password".equals(grant)) throw new HttpError(400, "unsupported_grant_type", grant);
        User u = usersByPhone.get(r.q("username"));
        if (u == null || u.deleted) throw new HttpError(401, "invalid_grant", "USER_NOT_FOUND");
        if (u.banned) throw new HttpError(401, "invalid_grant", "USER_BANNED");
        if (u.pin == null || !u.pin.equals(r.q("password"))) throw new HttpError(401, "invalid_grant", "PIN_NOT_VALID");
        String refresh = randomHex(16);
        refreshTokens.put(refresh, u.userId);
        // The first two decoded characters form an even number: the app runs its integrity check;
        // sequence 0x7F sets every policy bit, so each integrity error blocks the login. An odd
        // number (only for a device a test has marked trusted) logs in without the check.
        String nonce = String.format("%02d", 10 + 2 * random.nextInt(45) + (u.deviceTrusted ? 1 : 0)) + randomHex(12);
        Map<String, Object> answer = map("accessToken", issueAccessToken(u), "refreshToken", refresh, "expiresIn", TOKEN_SECONDS,
                "additionalResult", Base64.getEncoder().encodeToString(nonce.getBytes(StandardCharsets.UTF_8)),
                "sequence", 0x7F, "qrCodeEnabled", true, "accountDeletionThreshold", 30, "blacklistVMScan", false,
                "userProfile", profileJson(u));
        u.loggedInOnce = true;
        return answer;
    }

    // ---------------------------------------------------------------- sessions

    private Object startConnection(Req r) {
        User u = user(r);
        if (u.banned) throw new HttpError(403, "forbidden", "USER_BANNED");
        Machine m = machine(r.b("bleAddress"));
        if (m == null) return ko("Distributore non riconosciuto", "VM_NOT_FOUND");
        Wallet w = walletOf(u, m.brand);
        Session s = new Session();
        do s.token = random.nextLong() & Long.MAX_VALUE; while (sessions.containsKey(s.token) || s.token == 0);
        s.userId = u.userId;
        s.brand = m.brand;
        s.bleAddress = mac(m.bleAddress);
        s.protocol = r.b("btServiceClass");
        byte[] key = new byte[16];
        random.nextBytes(key);
        s.aesKey = Base64.getEncoder().encodeToString(key);
        sessions.put(s.token, s);
        Promo active = null;
        for (Promo p : promos) if (p.brand.equals(m.brand) && p.type.equals("DISCOUNT")) active = p;
        s.discount = active != null;
        List<Object> methods = new ArrayList<>();
        methods.add(map("paymentMethodType", "WALLET", "paymentMethodCredit", w.credit, "paymentMethodIsDefault", true));
        for (JsonObject c : u.cards)
            methods.add(map("paymentMethodType", "CREDIT_CARD", "paymentMethodId", c.get("paymentMethodContractNumber").getAsString(),
                    "paymentMethodName", c.has("paymentMethodName") ? c.get("paymentMethodName").getAsString() : "Carta",
                    "paymentMethodIdentifier", c.has("paymentMethodIdentifier") ? c.get("paymentMethodIdentifier").getAsString() : "****",
                    "paymentMethodIsDefault", false));
        methods.add(map("paymentMethodType", "CREDIT_CARD", "paymentMethodIsDefault", false));
        return ok("result", s.aesKey, "sessionToken", s.token, "toUseCustomPrices", m.customPrices,
                "qrCodeConnectionSupported", m.qrCode != null, "multiVend", false, "nfcCardRequired", false,
                "vendOffline", 0, "offlineTimeout", 300, "vmTypeCod", m.vmTypeCod, "vmFriendlyName", m.description,
                "vendModeToCommunicate", List.of("WALLET", "CREDIT_CARD"), "freeVendPriority", true,
                "walletCredit", w.credit, "walletFreeVendWarm", w.freeVend, "walletFreeVendCold", w.freeVendCold,
                "walletFreeVendMixed", w.freeVendMixed, "walletFreeVendNonFood", w.freeVendNonFood,
                "walletFreeVendSnack", w.freeVendSnack, "walletFreeRecycle", w.freeRecycle,
                "activePromo", active == null ? null : map("promoId", active.id, "promoType", active.type, "promoTitle", active.title,
                        "promoDescription", active.description, "promoDiscountPerc", active.discountPerc),
                "activeWelfareServices", List.of(), "activeVmServices", List.of(), "paymentMethods", methods,
                "productsWithoutTags", m.productsWithoutTags.isEmpty() ? null : m.productsWithoutTags);
    }

    private Object preAuth(Req r) {
        User u = user(r);
        Session s = session(r);
        Wallet w = walletOf(u, s.brand);
        String action = r.b("action"), type = r.b("paymentMethodType");
        if ("PRE_AUTH_CANCEL".equals(action)) {
            s.paymentMethodType = "WALLET";
            return ok("walletCredit", w.credit);
        }
        s.paymentMethodType = type;
        if ("WALLET".equals(type)) {
            if (w.credit.signum() <= 0) return ko("Credito insufficiente", "INSUFFICIENT_CREDIT");
            return ok("walletCredit", w.credit);
        }
        Order o = order(u.userId, s.brand, "ADD_CARD".equals(action) ? "CARD" : "PRE_AUTH", s.token);
        return ok("walletOnlineRechargeService", w.brand.rechargeService, "apiKey", "stand-in", "secretKey", "stand-in",
                "orderNumber", o.number, "contractNumber", r.b("paymentContractNumberOrToken") != null ? r.b("paymentContractNumberOrToken") : "C" + o.number,
                "preAuthAmount", "ADD_CARD".equals(action) ? null : w.brand.maxVmCredit.movePointRight(w.brand.decimals).longValue(),
                "xPayTimeout", 5, "enabledMop", "CARDS");
    }

    /**
     * A transaction reported by the app, applied once per transactionId: purchases and other debits
     * take creditDelta from the wallet (operationTag "D" gives it back); recharges were credited when
     * their payment was finalized, so they are only recorded.
     */
    private Object syncTransaction(Req r, boolean debit) {
        User u = user(r);
        Wallet w = walletOf(u, r.b("walletBrandCode"));
        String id = r.b("transactionId") != null ? r.b("transactionId") : r.b("paymentId") != null ? r.b("paymentId") : r.b("notificationId");
        if (debit && (id == null || appliedTransactions.add(u.userId + "/" + id))) {
            BigDecimal delta = amount(r.b("creditDelta"));
            boolean reversal = "D".equals(r.b("operationTag"));
            if (Boolean.parseBoolean(r.b("freeVend"))) {
                w.freeVend = Math.max(0, w.freeVend + (reversal ? 1 : -1));
            } else {
                w.credit = reversal ? w.credit.add(delta) : w.credit.subtract(delta);
                if (!reversal) w.loyaltyPoints += delta.divideToIntegralValue(w.brand.loyaltyAmount).intValue() * w.brand.loyaltyStars;
            }
            addPurchase(r.b("sessionToken"), r.b("rackPosition"), delta, reversal);
        } else if (id != null) {
            appliedTransactions.add(u.userId + "/" + id);
        }
        return ok("walletCredit", w.credit);
    }

    private void addPurchase(String sessionToken, String selection, BigDecimal amount, boolean reversal) {
        if (sessionToken == null || sessionToken.isEmpty()) return;
        Session s = sessions.get(Long.parseLong(sessionToken));
        if (s == null) return;
        s.purchases.add(map("productDes", "Selezione " + selection, "productAmount", reversal ? amount.negate() : amount,
                "productTaken", reversal ? 0 : 1, "productTagId", selection));
        s.total = reversal ? s.total.subtract(amount) : s.total.add(amount);
    }

    /**
     * Transactions the app could not send earlier. A batch with a transaction of a session still open
     * on the server is kept pending and answered 507: the app keeps it and sends it again.
     */
    private Object recovery(Req r) {
        User u = user(r);
        JsonArray list = r.body.has("transactions") && r.body.get("transactions").isJsonArray() ? r.body.getAsJsonArray("transactions") : new JsonArray();
        for (JsonElement e : list) {
            JsonObject t = e.getAsJsonObject();
            if (!t.has("sessionToken") || t.get("sessionToken").isJsonNull()) continue;
            try {
                Session s = sessions.get(Long.parseLong(t.get("sessionToken").getAsString()));
                if (s != null && !s.ended) throw new HttpError(507, "session_open", "SESSION_STILL_OPEN");
            } catch (NumberFormatException ignored) {
                // not a session of this server
            }
        }
        for (JsonElement e : list) {
            JsonObject t = e.getAsJsonObject();
            String id = str(t, "transactionId");
            if (id != null && !appliedTransactions.add(u.userId + "/" + id)) continue;
            String type = String.valueOf(str(t, "transactionType"));
            if (!List.of("PURCHASE", "WALLET", "E_COMMERCE_PURCHASE", "TRANSFER").contains(type)) continue;
            Wallet w = walletOf(u, str(t, "walletBrand"));
            BigDecimal delta = amount(str(t, "transactionAmount")).abs();
            boolean reversal = "D".equals(str(t, "status"));
            if (Boolean.TRUE.equals(t.has("freeVend") && !t.get("freeVend").isJsonNull() && t.get("freeVend").getAsBoolean())) {
                w.freeVend = Math.max(0, w.freeVend + (reversal ? 1 : -1));
            } else {
                w.credit = reversal ? w.credit.add(delta) : w.credit.subtract(delta);
            }
            addPurchase(str(t, "sessionToken"), str(t, "selection"), delta, reversal);
        }
        return map("userWallets", walletsJson(u));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private Object paymentMethods(User u) {
        List<Object> list = new ArrayList<>();
        for (JsonObject c : u.cards)
            list.add(map("paymentMethodType", "CREDIT_CARD", "paymentMethodId", c.get("paymentMethodContractNumber").getAsString(),
                    "paymentMethodName", c.has("paymentMethodName") ? c.get("paymentMethodName").getAsString() : "Carta",
                    "paymentMethodIdentifier", c.has("paymentMethodIdentifier") ? c.get("paymentMethodIdentifier").getAsString() : "****",
                    "paymentMethodIsDefault", c.has("default") && c.get("default").getAsBoolean()));
        return ok("mopOneClickList", list);
    }

    private Map<String, Object> notificationJson(Notification n) {
        return map("id", String.valueOf(n.id), "title", n.title, "type", n.type, "status", n.status, "description", n.description,
                "regTime", n.regTime, "brand", n.brand, "creditAmount", n.creditAmount == null ? null : n.creditAmount.doubleValue(), "otp", n.otp);
    }

    private static Map<String, Object> promoJson(Promo p) {
        return map("promoId", p.id, "promoType", p.type, "promoTitle", p.title, "promoDescription", p.description,
                "promoIcon", "promo_" + p.id + ".png", "promoRewardAmount", p.rewardAmount, "promoExpireTime", String.valueOf(p.expireTime));
    }

    private CatalogItem catalogItem(String id) {
        for (CatalogItem c : catalog) if (c.id.equals(id)) return c;
        throw new HttpError(404, "not_found", "CATALOG_ITEM_NOT_FOUND");
    }

    private static Map<String, Object> catalogJson(CatalogItem c, Wallet w) {
        return map("loyaltyCatalogItemId", c.id, "loyaltyCatalogItemType", c.type, "loyaltyCatalogItemPointThreshold", c.threshold,
                "loyaltyCatalogItemUnlockable", w.loyaltyPoints >= Integer.parseInt(c.threshold),
                "loyaltyCatalogItemDiscount", c.discount, "loyaltyCatalogItemDiscountVMType", c.discountVmType,
                "loyaltyCatalogItemOneShotVmType", c.oneShotVmType, "loyaltyCatalogItemWarmGiftNum", c.warmGiftNum,
                "loyaltyUserCatalogPoints", String.valueOf(w.loyaltyPoints));
    }
}
