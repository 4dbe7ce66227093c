// Stand-in for the company's server (which can't be had), written from the client's calls only.
package companyserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import companyserver.CompanyServer.ApiError;
import companyserver.CompanyServer.Req;
import companyserver.Store.Ent;
import companyserver.Store.TenantData;
import companyserver.Store.Tomb;

/**
 * The two sync calls: databaseSyncIncoming stores what a device changed (numbering new customers,
 * invoices and quotes, applying deletions, answering conflicts with SyncErrors), and
 * databaseSyncOutgoing sends what changed on the server since the device's last timestamp.
 */
final class Sync {

    /** List name in the sync bodies -> entity class, in the order the client applies them. */
    static final Map<String, String> LISTS = new LinkedHashMap<>();

    static {
        String[] pairs = {"appPermissions", "AppPermission", "appRoles", "AppRole", "appUsers", "AppUser",
            "appRolePermissions", "AppRolePermission", "appUserRoles", "AppUserRole", "globalSettings", "GlobalSetting",
            "settingCategories", "SettingCategory", "documentBackgroundImages", "DocumentBackgroundImage",
            "systemSettings", "SystemSetting", "units", "Unit", "notes", "Note", "gstRates", "GSTRate", "addresses", "Address",
            "images", "Image", "items", "Item", "languages", "Language", "customers", "Customer", "invoices", "Invoice",
            "invoiceDetails", "InvoiceDetail", "payments", "Payment", "paymentAllocations", "PaymentAllocation",
            "quotes", "Quote", "quoteDetails", "QuoteDetail", "productTypes", "ProductType", "products", "Product",
            "productInfos", "ProductInfo", "tenantProducts", "TenantProduct",
            "documentStandardAttachments", "DocumentStandardAttachment", "incomingInvoices", "IncomingInvoice"};
        for (int i = 0; i < pairs.length; i += 2) LISTS.put(pairs[i], pairs[i + 1]);
    }

    /** Classes only the server writes; a device's copy is answered with the server's copy. */
    static final Set<String> SERVER_OWNED = Set.of("AppPermission", "GlobalSetting", "SettingCategory", "DocumentBackgroundImage",
            "Language", "ProductType", "Product", "ProductInfo");

    /** Invoice fields only the server (e-mail, e-invoice gateway) sets. */
    private static final List<String> SERVER_INVOICE_FIELDS = List.of("einvoiceStatus", "einvoiceStatusDate", "einvoiceErrorCode",
            "einvoiceErrorMessage", "einvoiceUrl");

    /** Tenant fields only the server sets. */
    private static final List<String> SERVER_TENANT_FIELDS = List.of("id", "code", "createdTime", "isDemoCompany", "disabled",
            "trialExtended", "einvoiceRegistrationStatus", "einvoiceRegistrationStatusDate", "einvoiceRegistrationErrorCode",
            "einvoiceRegistrationErrorMessage", "einvoiceRegistrationUrl");

    private final Store store;

    Sync(Store store) {
        this.store = store;
    }

    // --------------------------------------------------------------------------------- incoming

    JsonObject incoming(Req r) {
        JsonObject req = unwrap(r.json(), "SyncRequestIncoming");
        TenantData td = r.tenant;
        String by = Store.str(r.user, "username");
        JsonArray errors = new JsonArray();
        JsonElement tenant = Store.getIgnoreCase(req, "tenant");
        if (tenant != null && tenant.isJsonObject()) incomingTenant(td, tenant.getAsJsonObject(), by, errors);
        for (Map.Entry<String, String> list : LISTS.entrySet()) {
            JsonElement el = Store.getIgnoreCase(req, list.getKey());
            if (el == null || !el.isJsonArray()) continue;
            for (JsonElement e : el.getAsJsonArray()) {
                if (e.isJsonObject()) incomingEntity(td, list.getValue(), e.getAsJsonObject(), by, errors);
            }
        }
        JsonElement deleted = Store.getIgnoreCase(req, "deletedEntities");
        if (deleted != null && deleted.isJsonArray()) {
            for (JsonElement e : deleted.getAsJsonArray()) {
                JsonObject d = e.getAsJsonObject();
                String cls = Store.str(d, "entityClass");
                String id = Store.str(d, "entityId");
                if (cls == null || id == null) continue;
                String owner = store.owners.get(cls + ":" + id);
                if (owner != null && !owner.equals(td.id)) continue;
                if (SERVER_OWNED.contains(cls) || cls.equals("Tenant")) {
                    errors.add(error(cls, id, Store.str(d, "entityCode"), 21, "This entry is kept by the server and cannot be deleted", false));
                    JsonObject kept = td.get(cls, id);
                    if (kept != null) store.touch(td, cls, kept);
                    continue;
                }
                store.delete(td, cls, id, Store.str(d, "entityCode"));
            }
        }
        JsonObject resp = new JsonObject();
        resp.add("syncErrors", errors);
        JsonObject wrapper = new JsonObject();
        wrapper.add("SyncResponseIncoming", resp);
        return wrapper;
    }

    private void incomingEntity(TenantData td, String cls, JsonObject in, String by, JsonArray errors) {
        String id = Store.str(in, "id");
        if (id == null) return;
        String owner = store.owners.get(cls + ":" + id);
        if (owner != null && !owner.equals(td.id)) {
            errors.add(error(cls, id, null, 20, "This entry belongs to another company and was removed from this device", true));
            return;
        }
        JsonObject existing = td.get(cls, id);
        if (SERVER_OWNED.contains(cls)) {
            if (existing == null) {
                errors.add(error(cls, id, null, 21, "This entry is kept by the server and was removed from this device", true));
            } else {
                store.touch(td, cls, existing);
            }
            return;
        }
        if (cls.equals("TenantProduct")) {
            errors.add(error(cls, id, null, 60, "A subscription is only recorded after its purchase is verified", true));
            return;
        }
        JsonObject o = in.deepCopy();
        o.remove("lastModifiedLocally");
        o.remove("lastModified");
        o.remove("lastModifiedBy");
        Store.normalizeDates(o);
        int version = Math.max(Store.intOr(o, "version", 0), Store.intOr(existing, "version", 0));
        o.addProperty("version", version);
        if (cls.equals("AppUser")) {
            JsonObject same = CompanyServer.userByName(td, Store.str(o, "username"));
            if (Store.empty(Store.str(o, "username")) || same != null && !Store.str(same, "id").equals(id)) {
                errors.add(error(cls, id, Store.str(o, "username"), 22, "The user name " + Store.str(o, "username") + " is already used", existing == null));
                if (existing != null) store.touch(td, cls, existing);
                return;
            }
            String password = Store.str(o, "password");
            o.remove("password");
            if (!Store.empty(password)) td.passwords.put(id, store.hashPassword(password));
        }
        if (cls.equals("Customer") || cls.equals("Invoice") || cls.equals("Quote")) {
            Long number = Store.longOr(o, "number");
            if (number == null || number == 0) {
                Long kept = Store.longOr(existing, "number");
                o.addProperty("number", kept != null && kept != 0 ? kept : store.nextNumber(td, cls));
            }
        }
        if (existing != null && (cls.equals("Invoice") || cls.equals("Quote"))) {
            for (String f : SERVER_INVOICE_FIELDS) keep(existing, o, f);
            java.util.Date mailed = Store.date(existing, "lastEmailedDate");
            java.util.Date sent = Store.date(o, "lastEmailedDate");
            if (mailed != null && (sent == null || sent.before(mailed))) keep(existing, o, "lastEmailedDate");
        }
        store.put(td, cls, o, by);
    }

    private void incomingTenant(TenantData td, JsonObject in, String by, JsonArray errors) {
        JsonObject existing = td.tenant();
        if (!td.id.equals(Store.str(in, "id"))) {
            errors.add(error("Tenant", Store.str(in, "id"), Store.str(in, "code"), 20, "The company data on this device belongs to another company", false));
            store.touch(td, "Tenant", existing);
            return;
        }
        JsonObject o = in.deepCopy();
        o.remove("lastModifiedLocally");
        o.remove("lastModified");
        o.remove("lastModifiedBy");
        Store.normalizeDates(o);
        for (String f : SERVER_TENANT_FIELDS) {
            o.remove(f);
            keep(existing, o, f);
        }
        if (Store.empty(Store.str(o, "einvoicePlatform"))) keep(existing, o, "einvoicePlatform");
        o.addProperty("version", Math.max(Store.intOr(o, "version", 0), Store.intOr(existing, "version", 0)));
        store.put(td, "Tenant", o, by);
    }

    private static void keep(JsonObject from, JsonObject to, String field) {
        if (from != null && from.has(field)) to.add(field, from.get(field));
    }

    static JsonObject error(String cls, String id, String code, int errorCode, String message, boolean remove) {
        JsonObject e = Setup.entity(null);
        e.addProperty("entityId", id);
        e.addProperty("entityClass", cls);
        e.addProperty("entityCode", code);
        e.addProperty("entityDescription", cls + (code == null ? "" : " " + code));
        e.addProperty("errorCode", errorCode);
        e.addProperty("errorMessage", message);
        e.addProperty("removeEntity", remove);
        e.addProperty("addToSyncLog", true);
        return e;
    }

    // --------------------------------------------------------------------------------- outgoing

    JsonObject outgoing(Req r) {
        JsonObject req = unwrap(r.json(), "SyncRequestOutgoing");
        TenantData td = r.tenant;
        long timestamp = store.stamp();
        Long since = Store.longOr(req, "timestamp");
        if (since == null && req.has("timestamp")) {
            java.util.Date d = Store.parseDate(req.get("timestamp"));
            since = d == null ? null : d.getTime();
        }
        JsonObject resp = new JsonObject();
        String deviceTenant = Store.str(req, "tenantId");
        boolean reset = deviceTenant != null && !deviceTenant.equals(td.id);
        if (!reset) {
            for (Map.Entry<String, String> list : LISTS.entrySet()) {
                JsonArray out = new JsonArray();
                for (Ent e : td.all(list.getValue()).values()) {
                    if (since == null || e.modified >= since) out.add(outJson(e));
                }
                if (list.getValue().equals("Language") && since == null) {
                    for (JsonElement l : RefData.languages()) out.add(l);
                }
                if (out.size() > 0) resp.add(list.getKey(), out);
            }
            Ent tenant = td.all("Tenant").get(td.id);
            if (tenant != null && (since == null || tenant.modified >= since)) resp.add("tenant", outJson(tenant));
            if (since != null) {
                JsonArray deleted = new JsonArray();
                for (Tomb t : td.tombstones) {
                    if (t.deletedAt < since) continue;
                    JsonObject d = Setup.entity(t.id);
                    d.addProperty("entityId", t.entityId);
                    d.addProperty("entityClass", t.entityClass);
                    d.addProperty("entityCode", t.entityCode);
                    deleted.add(d);
                }
                if (deleted.size() > 0) resp.add("deletedEntities", deleted);
            }
        }
        resp.addProperty("timestamp", Store.formatDate(timestamp));
        resp.addProperty("moreImages", false);
        resp.addProperty("moreDocumentBackgroundImages", false);
        resp.addProperty("hasOldSkippedQuotes", false);
        resp.addProperty("hasOldSkippedInvoices", false);
        resp.addProperty("resetContentNeeded", reset);
        JsonObject wrapper = new JsonObject();
        wrapper.add("SyncResponseOutgoing", resp);
        return wrapper;
    }

    /** The copy a device receives: server change time, never lastModifiedLocally or a password. */
    private static JsonObject outJson(Ent e) {
        JsonObject o = e.json.deepCopy();
        o.remove("lastModifiedLocally");
        if ("AppUser".equals(e.cls)) {
            // the device's column may not be null: it gets an empty password, never the real one
            o.addProperty("password", "");
        }
        o.addProperty("lastModified", Store.formatDate(e.modified));
        o.addProperty("lastModifiedBy", e.modifiedBy);
        return o;
    }

    private static JsonObject unwrap(JsonObject body, String name) {
        JsonElement e = Store.getIgnoreCase(body, name);
        if (e == null || !e.isJsonObject()) throw new ApiError(400, 2, "The request holds no " + name);
        return e.getAsJsonObject();
    }
}
