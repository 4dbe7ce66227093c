// Stand-in for the company's server (which can't be had), written from the client's calls only.
package companyserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Stream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The server's data: companies (tenants) with their entities kept as JSON per class and id, each
 * with the server time it last changed, deletion records, number sequences and hashed passwords.
 * Kept in memory; when a data folder is given, every changed company is written there as one JSON
 * file (tenants/&lt;id&gt;.json) and the code reservations as reservations.json.
 */
final class Store {

    /** The wire format of dates, agreed with the client's Gson. */
    static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /** Entity fields that hold dates (from the client's model classes). */
    static final Set<String> DATE_FIELDS = Set.of("createdTime", "creationDate", "dateOfSupply", "dueDate",
            "einvoiceRegistrationStatusDate", "einvoiceStatusDate", "emailOpenedDate", "expiryDate", "fromDate",
            "invoiceDate", "invoiceDueDate", "lastEmailedDate", "lastLogon", "lastModified", "lastModifiedLocally",
            "lastPrintedDate", "noteDate", "pauseResumeTime", "paymentDate", "periodEnd", "periodStart", "quoteDate",
            "rotRutPaymentRequestedDate", "syncTime", "toDate", "validUntil");

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** One stored entity: its class, its JSON and the server time of its last change. */
    static final class Ent {
        String cls;
        JsonObject json;
        long modified;
        String modifiedBy;
    }

    /** A deletion kept so that other devices learn of it. */
    static final class Tomb {
        String id;
        String entityId;
        String entityClass;
        String entityCode;
        long deletedAt;
    }

    /** Everything of one company. */
    static final class TenantData {
        String id;
        String code;
        Map<String, Map<String, Ent>> entities = new LinkedHashMap<>();
        List<Tomb> tombstones = new ArrayList<>();
        Map<String, Long> sequences = new HashMap<>();
        /** AppUser id -> password hash. */
        Map<String, String> passwords = new HashMap<>();
        /** IncomingInvoice id -> {"pdf": base64, "xml": text, "html": page} as received from the sender. */
        Map<String, JsonObject> incomingDocuments = new HashMap<>();

        Map<String, Ent> all(String cls) {
            return entities.computeIfAbsent(cls, k -> new LinkedHashMap<>());
        }

        JsonObject get(String cls, String id) {
            if (id == null) return null;
            Ent e = all(cls).get(id);
            return e == null ? null : e.json;
        }

        List<JsonObject> list(String cls) {
            List<JsonObject> out = new ArrayList<>();
            for (Ent e : all(cls).values()) out.add(e.json);
            return out;
        }

        JsonObject tenant() {
            return get("Tenant", id);
        }
    }

    private final Path dataDir;
    private final SecureRandom random = new SecureRandom();
    private long lastStamp;

    final Map<String, TenantData> tenants = new LinkedHashMap<>();
    /** Lower-case company code -> e-mail, for codes reserved during the setup wizard. */
    final Map<String, String> reservations = new LinkedHashMap<>();
    /** "Class:id" -> tenant id, to find entities another company owns. */
    final Map<String, String> owners = new HashMap<>();
    private final Set<TenantData> dirty = new HashSet<>();
    private boolean reservationsDirty;

    Store(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        if (dataDir != null) load();
    }

    // ---------------------------------------------------------------------------------- tenants

    TenantData byCode(String code) {
        if (code == null) return null;
        for (TenantData t : tenants.values()) {
            if (t.code.equalsIgnoreCase(code.trim())) return t;
        }
        return null;
    }

    TenantData byEmail(String email) {
        if (email == null) return null;
        for (TenantData t : tenants.values()) {
            if (email.trim().equalsIgnoreCase(str(t.tenant(), "email"))) return t;
        }
        return null;
    }

    /** A strictly increasing server time, so every change is later than any earlier timestamp. */
    synchronized long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    /** Stores (or replaces) an entity of a company, setting its server change time. */
    Ent put(TenantData td, String cls, JsonObject json, String by) {
        String id = str(json, "id");
        Ent e = new Ent();
        e.cls = cls;
        e.json = json;
        e.modified = stamp();
        e.modifiedBy = by;
        td.all(cls).put(id, e);
        owners.put(cls + ":" + id, td.id);
        dirty.add(td);
        return e;
    }

    /** Marks an entity changed by the server itself: version up, new change time. */
    void touch(TenantData td, String cls, JsonObject json) {
        json.addProperty("version", intOr(json, "version", 0) + 1);
        put(td, cls, json, "server");
    }

    void delete(TenantData td, String cls, String id, String code) {
        Ent e = td.all(cls).remove(id);
        if (e == null) return;
        owners.remove(cls + ":" + id);
        td.passwords.remove(id);
        Tomb t = new Tomb();
        t.id = UUID.randomUUID().toString();
        t.entityId = id;
        t.entityClass = cls;
        t.entityCode = code;
        t.deletedAt = stamp();
        td.tombstones.add(t);
        dirty.add(td);
    }

    void changed(TenantData td) {
        dirty.add(td);
    }

    void reservationsChanged() {
        reservationsDirty = true;
    }

    /** Next number of a per-company sequence (Customer, Invoice, Quote), above any number in use. */
    long nextNumber(TenantData td, String cls) {
        long max = td.sequences.getOrDefault(cls, 0L);
        for (JsonObject o : td.list(cls)) {
            Long n = longOr(o, "number");
            if (n != null && n > max) max = n;
        }
        td.sequences.put(cls, max + 1);
        dirty.add(td);
        return max + 1;
    }

    // ------------------------------------------------------------------------------- passwords

    String hashPassword(String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return "pbkdf2$" + 20000 + "$" + b64(salt) + "$" + b64(pbkdf2(password, salt, 20000));
    }

    static boolean checkPassword(String password, String stored) {
        if (password == null || stored == null) return false;
        String[] p = stored.split("\\$");
        byte[] expected = Base64.getDecoder().decode(p[3]);
        byte[] actual = pbkdf2(password, Base64.getDecoder().decode(p[2]), Integer.parseInt(p[1]));
        return MessageDigest.isEqual(expected, actual);
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String randomPassword() {
        String chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ----------------------------------------------------------------------------- persistence

    /** Writes what changed since the last flush (nothing without a data folder). */
    void flush() throws IOException {
        if (dataDir == null) {
            dirty.clear();
            return;
        }
        for (TenantData td : dirty) {
            JsonObject o = new JsonObject();
            o.addProperty("id", td.id);
            o.addProperty("code", td.code);
            JsonArray ents = new JsonArray();
            for (Map<String, Ent> m : td.entities.values()) {
                for (Ent e : m.values()) {
                    JsonObject j = new JsonObject();
                    j.addProperty("cls", e.cls);
                    j.addProperty("modified", e.modified);
                    j.addProperty("modifiedBy", e.modifiedBy);
                    j.add("json", e.json);
                    ents.add(j);
                }
            }
            o.add("entities", ents);
            o.add("tombstones", GSON.toJsonTree(td.tombstones));
            o.add("sequences", GSON.toJsonTree(td.sequences));
            o.add("passwords", GSON.toJsonTree(td.passwords));
            o.add("incomingDocuments", GSON.toJsonTree(td.incomingDocuments));
            write(dataDir.resolve("tenants").resolve(td.id + ".json"), GSON.toJson(o));
        }
        dirty.clear();
        if (reservationsDirty) {
            write(dataDir.resolve("reservations.json"), GSON.toJson(reservations));
            reservationsDirty = false;
        }
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void load() throws IOException {
        Path dir = dataDir.resolve("tenants");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".json"))::iterator) {
                    JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                    TenantData td = new TenantData();
                    td.id = o.get("id").getAsString();
                    td.code = o.get("code").getAsString();
                    for (JsonElement el : o.getAsJsonArray("entities")) {
                        JsonObject j = el.getAsJsonObject();
                        Ent e = new Ent();
                        e.cls = j.get("cls").getAsString();
                        e.modified = j.get("modified").getAsLong();
                        e.modifiedBy = str(j, "modifiedBy");
                        e.json = j.getAsJsonObject("json");
                        td.all(e.cls).put(str(e.json, "id"), e);
                        owners.put(e.cls + ":" + str(e.json, "id"), td.id);
                        lastStamp = Math.max(lastStamp, e.modified);
                    }
                    for (JsonElement el : o.getAsJsonArray("tombstones")) {
                        Tomb t = GSON.fromJson(el, Tomb.class);
                        td.tombstones.add(t);
                        lastStamp = Math.max(lastStamp, t.deletedAt);
                    }
                    o.getAsJsonObject("sequences").entrySet().forEach(x -> td.sequences.put(x.getKey(), x.getValue().getAsLong()));
                    o.getAsJsonObject("passwords").entrySet().forEach(x -> td.passwords.put(x.getKey(), x.getValue().getAsString()));
                    o.getAsJsonObject("incomingDocuments").entrySet().forEach(x -> td.incomingDocuments.put(x.getKey(), x.getValue().getAsJsonObject()));
                    tenants.put(td.id, td);
                }
            }
        }
        Path res = dataDir.resolve("reservations.json");
        if (Files.exists(res)) {
            JsonParser.parseString(Files.readString(res, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()
                    .forEach(x -> reservations.put(x.getKey(), x.getValue().getAsString()));
        }
    }

    // ------------------------------------------------------------------------------ JSON helpers

    static String str(JsonObject o, String name) {
        if (o == null) return null;
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static boolean bool(JsonObject o, String name, boolean dflt) {
        JsonElement e = o == null ? null : o.get(name);
        if (e == null || e.isJsonNull()) return dflt;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        return "true".equalsIgnoreCase(e.getAsString());
    }

    static int intOr(JsonObject o, String name, int dflt) {
        BigDecimal d = dec(o, name);
        return d == null ? dflt : d.intValue();
    }

    static Long longOr(JsonObject o, String name) {
        BigDecimal d = dec(o, name);
        return d == null ? null : d.longValue();
    }

    static BigDecimal dec(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        if (e == null || e.isJsonNull()) return null;
        try {
            return e.getAsBigDecimal();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Finds a member by name ignoring case (list names in the sync bodies are inferred). */
    static JsonElement getIgnoreCase(JsonObject o, String name) {
        if (o == null) return null;
        if (o.has(name)) return o.get(name);
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    // ------------------------------------------------------------------------------------- dates

    static String formatDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static Date date(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : parseDate(e);
    }

    /**
     * Reads a date leniently: epoch millis, the agreed pattern, ISO-8601 (with or without offset
     * or time) and Gson's default US form "Jan 2, 2024 3:04:05 PM". Null when unreadable.
     */
    static Date parseDate(JsonElement e) {
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) return new Date(p.getAsLong());
        String s = p.getAsString().replace('\u202f', ' ').replace('\u00a0', ' ').trim();
        if (s.matches("-?\\d{9,}")) return new Date(Long.parseLong(s));
        for (String pattern : new String[] {DATE_PATTERN, "yyyy-MM-dd'T'HH:mm:ssZ", "MMM d, yyyy h:mm:ss a", "MMM d, yyyy, h:mm:ss a"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return d;
        }
        try {
            return Date.from(OffsetDateTime.parse(s).toInstant());
        } catch (RuntimeException ignored) {
        }
        try {
            return Date.from(Instant.parse(s));
        } catch (RuntimeException ignored) {
        }
        try {
            return Date.from(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC));
        } catch (RuntimeException ignored) {
        }
        try {
            return Date.from(LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC));
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /** Rewrites the date fields of an entity into the agreed format. */
    static void normalizeDates(JsonObject o) {
        for (String f : DATE_FIELDS) {
            if (o.has(f) && !o.get(f).isJsonNull()) {
                Date d = parseDate(o.get(f));
                if (d != null) o.addProperty(f, formatDate(d.getTime()));
            }
        }
    }
}
