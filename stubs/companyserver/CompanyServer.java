// Stand-in for the company's server (which can't be had), written from the client's calls only.
package companyserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import companyserver.Store.TenantData;

/**
 * The company's server as the app talks to it: one HTTP server on the loopback address that plays
 * both the global host (host look-ups, company set-up, reference data) and the tenant host (log-in,
 * sync, documents, e-mail, e-invoice gateway). Requests are handled one at a time against the
 * {@link Store}.
 */
public final class CompanyServer {

    /** Thrown by a handler to answer with a JSONMessage error. */
    static final class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: method, path, query values, headers and body. */
    static final class Req {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        HttpExchange exchange;
        String body;
        /** Set by {@link CompanyServer#auth}. */
        TenantData tenant;
        JsonObject user;

        String q(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        boolean flag(String name) {
            return "true".equalsIgnoreCase(q(name));
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            JsonElement e = body == null || body.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(body);
            if (!e.isJsonObject()) throw new ApiError(400, 2, "A JSON object was expected");
            return e.getAsJsonObject();
        }

        Locale locale() {
            String al = header("Accept-Language");
            try {
                if (al != null) {
                    List<Locale.LanguageRange> ranges = Locale.LanguageRange.parse(al);
                    if (!ranges.isEmpty()) return Locale.forLanguageTag(ranges.get(0).getRange());
                }
            } catch (IllegalArgumentException ignored) {
            }
            return Locale.ENGLISH;
        }
    }

    /** Paths answered with a JSONMessage: failures there go out as HTTP 200 with code > 0. */
    private static final Set<String> MESSAGE_PATHS = Set.of("/utility/ping", "/", "/utility/validateTenant",
            "/utility/validateCredentials", "/utility/validateTenantId", "/utility/validateTenantEmail",
            "/forgotCredentials", "/changePassword", "/resetPassword", "/utility/reserveCompanyCodeAndEmail",
            "/utility/removeCompanyCodeAndEmail", "/utility/setupNewCompany", "/utility/emailQuote",
            "/utility/emailInvoice", "/utility/emailInvoiceReminder", "/utility/emailInvoiceReceipt",
            "/utility/emailInvoiceFacturx", "/utility/emailCustomerStatement", "/gateway/platform/register",
            "/gateway/platform/query", "/gateway/platform/cancel", "/gateway/invoice/send", "/gateway/invoice/query",
            "/gateway/invoice/cancel");

    /** PDFBox reports each font substitution while rendering page images; only errors matter here. */
    private static final java.util.logging.Logger PDFBOX_LOG = java.util.logging.Logger.getLogger("org.apache.pdfbox");

    static {
        PDFBOX_LOG.setLevel(java.util.logging.Level.SEVERE);
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    final Store store;
    final Path outbox;
    final Documents documents;
    final Sync sync;
    final Gateway gateway;
    private final Object lock = new Object();
    private int mailCount;

    private CompanyServer(int port, Path dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        store = new Store(dataDir);
        outbox = dataDir != null ? dataDir.resolve("outbox") : Files.createTempDirectory("companyserver-outbox");
        Files.createDirectories(outbox);
        try (var files = Files.list(outbox)) {
            mailCount = (int) files.filter(p -> p.toString().endsWith(".json")).count();
        }
        documents = new Documents(this);
        sync = new Sync(store);
        gateway = new Gateway(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on the loopback address; port 0 takes any free port. */
    public static CompanyServer start(int port, Path dataDirOrNull) {
        try {
            return new CompanyServer(port, dataDirOrNull);
        } catch (IOException e) {
            throw new IllegalStateException("The server could not start: " + e.getMessage(), e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The folder the server writes its e-mails to instead of sending them. */
    public Path getOutbox() {
        return outbox;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: port [dataDir]. Prints the port and keeps running. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        CompanyServer server = start(port, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println(server.getPort());
    }

    // ----------------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.exchange = ex;
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                r.query.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        Object result;
        try {
            synchronized (lock) {
                try {
                    result = route(r);
                } finally {
                    store.flush();
                }
            }
            if (result == null) throw new ApiError(404, 404, "Unknown path " + r.path);
        } catch (ApiError e) {
            status = MESSAGE_PATHS.contains(r.path) ? 200 : e.status;
            result = message(e.code, e.getMessage());
        } catch (RuntimeException | IOException e) {
            status = 500;
            result = message(500, "Server error: " + e);
        }
        byte[] out = Store.GSON.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static JsonObject message(int code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", text);
        return o;
    }

    static JsonObject ok(String text) {
        return message(0, text);
    }

    private Object route(Req r) {
        switch (r.path) {
            case "/":
            case "/utility/ping":
                return ok("The server is reachable");
            case "/utility/getHost":
                return host(r, store.byCode(r.q("tenant")));
            case "/utility/getHostForEmail":
                return host(r, findForEmail(r.q("email")));
            case "/utility/getHostForCountry":
                return host(r, null);
            case "/utility/countries":
                return RefData.countries(r.locale());
            case "/utility/timezones":
                return RefData.timeZones(r.locale());
            case "/utility/currencies":
                return RefData.currencies(r.locale());
            case "/utility/supportedLanguages":
                return RefData.supportedLanguages();
            case "/utility/defaultLanguagePerCountry":
                return RefData.defaultLanguagePerCountry();
            case "/utility/reserveCompanyCodeAndEmail":
                return reserve(r);
            case "/utility/removeCompanyCodeAndEmail":
                return removeReservation(r);
            case "/utility/setupNewCompany":
                return Setup.setupNewCompany(this, r.json());
            case "/utility/validateTenant":
                return validateTenant(r);
            case "/utility/validateTenantId":
                return validateTenantId(r);
            case "/utility/validateCredentials":
                return validateCredentials(r);
            case "/utility/validateTenantEmail":
                return validateTenantEmail(auth(r));
            case "/forgotCredentials":
                return forgotCredentials(r);
            case "/changePassword":
                return changePassword(auth(r));
            case "/resetPassword":
                return resetPassword(auth(r));
            case "/utility/getTenantCodeForPurchaseToken":
            case "/utility/getExpiryTimeForPurchaseToken":
                auth(r);
                throw new ApiError(403, 60, "Purchase could not be verified");
            case "/utility/databaseSyncIncoming":
                return sync.incoming(auth(r));
            case "/utility/databaseSyncOutgoing":
                return sync.outgoing(auth(r));
            default:
                if (r.path.startsWith("/gateway/")) return gateway.handle(auth(r));
                if (r.path.startsWith("/utility/")) return documents.handle(auth(r));
                return null;
        }
    }

    // -------------------------------------------------------------------------------- hosts

    /** Answers this server's own address and port: every company lives here. */
    private JsonObject host(Req r, TenantData td) {
        boolean lookup = !r.path.endsWith("ForCountry");
        if (lookup && td == null) {
            throw new ApiError(404, 1, r.path.endsWith("ForEmail") ? "No company was found for this e-mail address" : "The company code is not known");
        }
        JsonObject o = new JsonObject();
        o.addProperty("server", http.getAddress().getAddress().getHostAddress());
        o.addProperty("port", getPort());
        o.addProperty("domain", "");
        return o;
    }

    private TenantData findForEmail(String email) {
        TenantData td = store.byEmail(email);
        if (td != null || email == null) return td;
        for (TenantData t : store.tenants.values()) {
            for (JsonObject u : t.list("AppUser")) {
                if (email.trim().equalsIgnoreCase(Store.str(u, "email"))) return t;
            }
        }
        return null;
    }

    // --------------------------------------------------------------------------- companies

    static boolean validCode(String code) {
        return code != null && code.matches("[A-Za-z0-9_-]{2,50}");
    }

    static boolean validEmail(String email) {
        return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private JsonObject reserve(Req r) {
        String code = r.q("code");
        String email = r.q("email");
        if (!validCode(code)) throw new ApiError(400, 1, "The company code may only hold letters, digits, - and _ (2 to 50 characters)");
        if (!validEmail(email)) throw new ApiError(400, 3, "The e-mail address is not valid");
        if (store.byCode(code) != null) throw new ApiError(409, 1, "The company code " + code + " is already in use");
        String reservedFor = store.reservations.get(code.toLowerCase(Locale.ROOT));
        if (reservedFor != null && !reservedFor.equalsIgnoreCase(email.trim())) {
            throw new ApiError(409, 1, "The company code " + code + " is already in use");
        }
        if (store.byEmail(email) != null) throw new ApiError(409, 3, "The e-mail address " + email + " is already used by another company");
        store.reservations.put(code.toLowerCase(Locale.ROOT), email.trim());
        store.reservationsChanged();
        return ok("The company code " + code + " is reserved");
    }

    private JsonObject removeReservation(Req r) {
        String code = r.q("code");
        String reservedFor = code == null ? null : store.reservations.get(code.toLowerCase(Locale.ROOT));
        if (reservedFor != null && (r.q("email") == null || reservedFor.equalsIgnoreCase(r.q("email").trim()))) {
            store.reservations.remove(code.toLowerCase(Locale.ROOT));
            store.reservationsChanged();
        }
        return ok("The reservation is removed");
    }

    private JsonObject validateTenant(Req r) {
        TenantData td = store.byCode(r.q("tenant"));
        if (td == null) throw new ApiError(404, 1, "The company code is not known");
        if (Store.bool(td.tenant(), "disabled", false)) throw new ApiError(403, 1, "The company " + td.code + " is disabled");
        return ok("The company code is valid");
    }

    private JsonObject validateTenantId(Req r) {
        String id = r.q("tenantId");
        TenantData byId = id == null ? null : store.tenants.get(id);
        TenantData byCode = store.byCode(r.q("tenantCode"));
        if (byCode != null && byId != byCode) throw new ApiError(409, 56, "The company " + byCode.code + " was created again; this device holds the data of an earlier company with this code");
        if (byId == null) throw new ApiError(404, 29, "The company of this device no longer exists");
        if (Store.bool(byId.tenant(), "disabled", false)) throw new ApiError(403, 30, "The company " + byId.code + " is disabled");
        return ok("The company id is valid");
    }

    private JsonObject validateTenantEmail(Req r) {
        String email = r.q("email");
        if (!validEmail(email)) throw new ApiError(400, 3, "The e-mail address is not valid");
        TenantData other = store.byEmail(email);
        if (other != null && other != r.tenant) throw new ApiError(409, 3, "The e-mail address " + email + " is already used by another company");
        String reservedCode = null;
        for (Map.Entry<String, String> e : store.reservations.entrySet()) {
            if (e.getValue().equalsIgnoreCase(email.trim())) reservedCode = e.getKey();
        }
        if (reservedCode != null && !reservedCode.equalsIgnoreCase(r.tenant.code)) {
            throw new ApiError(409, 3, "The e-mail address " + email + " is already used by another company");
        }
        return ok("The e-mail address can be used");
    }

    // ------------------------------------------------------------------------------- users

    /** Finds a company's user by user name, ignoring case. */
    static JsonObject userByName(TenantData td, String username) {
        if (td == null || username == null) return null;
        for (JsonObject u : td.list("AppUser")) {
            if (username.trim().equalsIgnoreCase(Store.str(u, "username"))) return u;
        }
        return null;
    }

    /** Checks company, user and password: codes 1 (company), 4 (user), 7 (password). */
    private JsonObject login(Req r, String tenantCode, String username, String password) {
        TenantData td = store.byCode(tenantCode);
        if (td == null || Store.bool(td.tenant(), "disabled", false)) throw new ApiError(401, 1, "The company code is not valid");
        JsonObject user = userByName(td, username);
        if (user == null) throw new ApiError(401, 4, "The user name is not known");
        if (Store.bool(user, "disabled", false)) throw new ApiError(401, 4, "The user is disabled");
        if (!Store.checkPassword(password, td.passwords.get(Store.str(user, "id")))) throw new ApiError(401, 7, "The password is not correct");
        r.tenant = td;
        r.user = user;
        return user;
    }

    private JsonObject validateCredentials(Req r) {
        login(r, r.header("tenant"), r.q("user"), r.q("password"));
        return ok("The credentials are valid");
    }

    /** Checks HTTP Basic credentials against the company named in the tenant header. */
    Req auth(Req r) {
        String h = r.header("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) throw new ApiError(401, 4, "Log-in is required");
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ApiError(401, 4, "Log-in is required");
        }
        int i = decoded.indexOf(':');
        if (i < 0) throw new ApiError(401, 4, "Log-in is required");
        login(r, r.header("tenant"), decoded.substring(0, i), decoded.substring(i + 1));
        return r;
    }

    /** The permission names of a user, read from the stored roles. */
    static Set<String> permissions(TenantData td, JsonObject user) {
        Set<String> out = new java.util.HashSet<>();
        String userId = Store.str(user, "id");
        for (JsonObject ur : td.list("AppUserRole")) {
            if (!userId.equals(Store.str(ur, "appUserId"))) continue;
            for (JsonObject rp : td.list("AppRolePermission")) {
                if (!Store.str(ur, "roleId").equals(Store.str(rp, "appRoleId"))) continue;
                JsonObject p = td.get("AppPermission", Store.str(rp, "permissionId"));
                if (p != null) out.add(Store.str(p, "name").toUpperCase(Locale.ROOT));
            }
        }
        return out;
    }

    private JsonObject forgotCredentials(Req r) {
        JsonObject bean = r.json().getAsJsonObject("forgotCredentialsBean");
        if (bean == null) throw new ApiError(400, 2, "The request is incomplete");
        String type = Store.str(bean, "type");
        String email = Store.str(bean, "email");
        TenantData td = store.byCode(r.header("tenant"));
        if ("COMPANY_CODE".equals(type)) {
            if (!validEmail(email)) throw new ApiError(400, 3, "The e-mail address is not valid");
            StringBuilder codes = new StringBuilder();
            for (TenantData t : store.tenants.values()) {
                boolean match = email.trim().equalsIgnoreCase(Store.str(t.tenant(), "email"));
                for (JsonObject u : t.list("AppUser")) match |= email.trim().equalsIgnoreCase(Store.str(u, "email"));
                if (match) codes.append("  ").append(t.code).append(" (").append(Store.str(t.tenant(), "name")).append(")\n");
            }
            if (codes.length() == 0) throw new ApiError(404, 3, "No company was found for " + email);
            writeMail(email, null, null, "Your company code", "Your e-mail address is used by these companies:\n" + codes, null, null);
            return ok("An e-mail with your company code was sent to " + email);
        }
        if (td == null) throw new ApiError(404, 1, "The company code is not known");
        if ("USER".equals(type)) {
            if (!validEmail(email)) throw new ApiError(400, 3, "The e-mail address is not valid");
            StringBuilder names = new StringBuilder();
            boolean companyMail = email.trim().equalsIgnoreCase(Store.str(td.tenant(), "email"));
            for (JsonObject u : td.list("AppUser")) {
                if (companyMail || email.trim().equalsIgnoreCase(Store.str(u, "email"))) {
                    names.append("  ").append(Store.str(u, "username")).append("\n");
                }
            }
            if (names.length() == 0) throw new ApiError(404, 4, "No user of company " + td.code + " has the e-mail address " + email);
            writeMail(email, null, null, "Your user name", "Your user names for company " + td.code + ":\n" + names, null, null);
            return ok("An e-mail with your user name was sent to " + email);
        }
        if ("PASSWORD".equals(type)) {
            JsonObject user = userByName(td, Store.str(bean, "username"));
            if (user == null) throw new ApiError(404, 4, "The user name is not known");
            String to = Store.empty(Store.str(user, "email")) ? Store.str(td.tenant(), "email") : Store.str(user, "email");
            String password = store.randomPassword();
            td.passwords.put(Store.str(user, "id"), store.hashPassword(password));
            store.changed(td);
            writeMail(to, null, null, "Your new password", "The password of user " + Store.str(user, "username") + " of company " + td.code
                    + " was reset.\nYour new password is: " + password + "\nPlease change it after you log in.", null, null);
            return ok("An e-mail with a new password was sent to the user's e-mail address");
        }
        throw new ApiError(400, 2, "Unknown request type " + type);
    }

    private void checkNewPassword(String password, String confirmation) {
        if (Store.empty(password)) throw new ApiError(400, 9, "The new password may not be empty");
        if (!password.equals(confirmation)) throw new ApiError(400, 9, "The passwords do not match");
    }

    private JsonObject changePassword(Req r) {
        JsonObject c = r.json().getAsJsonObject("changePassword");
        if (c == null) throw new ApiError(400, 2, "The request is incomplete");
        String userId = Store.str(r.user, "id");
        if (!Store.checkPassword(Store.str(c, "password"), r.tenant.passwords.get(userId))) throw new ApiError(400, 7, "The password is not correct");
        checkNewPassword(Store.str(c, "newPassword"), Store.str(c, "newPasswordConfirmation"));
        r.tenant.passwords.put(userId, store.hashPassword(Store.str(c, "newPassword")));
        store.changed(r.tenant);
        return ok("The password is changed");
    }

    private JsonObject resetPassword(Req r) {
        JsonObject c = r.json().getAsJsonObject("resetPassword");
        if (c == null) throw new ApiError(400, 2, "The request is incomplete");
        if (!permissions(r.tenant, r.user).contains("MAINTAIN_APPUSER")) throw new ApiError(403, 10, "You may not reset passwords of other users");
        JsonObject target = r.tenant.get("AppUser", Store.str(c, "userId"));
        if (target == null) throw new ApiError(404, 4, "The user is not known");
        checkNewPassword(Store.str(c, "newPassword"), Store.str(c, "newPasswordConfirmation"));
        r.tenant.passwords.put(Store.str(target, "id"), store.hashPassword(Store.str(c, "newPassword")));
        store.changed(r.tenant);
        return ok("The password of " + Store.str(target, "username") + " is reset");
    }

    // ------------------------------------------------------------------------------ outbox

    /**
     * Writes a mail to the outbox instead of sending it: n.json with to/cc/bcc/subject/text and the
     * attachment's file name, and the attachment itself beside it.
     */
    void writeMail(String to, String cc, String bcc, String subject, String text, String attachmentName, byte[] attachment) {
        try {
            String base = String.format("%05d", ++mailCount);
            JsonObject m = new JsonObject();
            m.addProperty("to", to);
            m.addProperty("cc", cc);
            m.addProperty("bcc", bcc);
            m.addProperty("subject", subject);
            m.addProperty("text", text);
            m.addProperty("sent", Store.formatDate(System.currentTimeMillis()));
            if (attachment != null) {
                String file = base + "-" + attachmentName.replaceAll("[^A-Za-z0-9._-]", "_");
                Files.write(outbox.resolve(file), attachment);
                m.addProperty("attachmentName", attachmentName);
                m.addProperty("attachmentFile", file);
            }
            Files.writeString(outbox.resolve(base + ".json"), Store.GSON.toJson(m), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ApiError(500, 500, "The e-mail could not be written: " + e.getMessage());
        }
    }
}
