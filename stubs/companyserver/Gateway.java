// Stand-in for the company's server (which can't be had), written from the client's calls only.
package companyserver;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.Locale;

import companyserver.CompanyServer.ApiError;
import companyserver.CompanyServer.Req;
import companyserver.Documents.Totals;
import companyserver.Store.TenantData;

/**
 * The e-invoice gateway between the companies of this server. A company registers with its
 * business number as participant id (state kept on the Tenant's einvoice* fields and returned by
 * sync); an invoice sent to a customer whose peppolId is a registered company's participant id
 * arrives there as an IncomingInvoice (with the sender's PDF and XML and a web page of it) on its
 * next sync. A company on VeriFactu (Spain) sends its invoices to the tax agency only, so they reach
 * no company.
 */
final class Gateway {

    private final CompanyServer server;
    private final Store store;

    Gateway(CompanyServer server) {
        this.server = server;
        this.store = server.store;
    }

    Object handle(Req r) {
        TenantData td = r.tenant;
        if (r.path.equals("/gateway/platform/participant/validateId")) return validateId(r.json());
        if (r.q("tenantId") != null && !r.q("tenantId").equals(td.id)) throw new ApiError(403, 20, "The company id does not match the logged-in company");
        switch (r.path) {
            case "/gateway/platform/register": return register(td);
            case "/gateway/platform/query": return query(td);
            case "/gateway/platform/cancel": return cancel(td);
            case "/gateway/invoice/send": return send(td, invoice(td, r));
            case "/gateway/invoice/query": return queryInvoice(invoice(td, r));
            case "/gateway/invoice/cancel": return cancelInvoice(td, invoice(td, r));
            default: return null;
        }
    }

    /**
     * A participant id without its scheme, separators and a country prefix of a VAT number, e.g.
     * "0151:12 345" -> "12345", "9925:BE 0123.456" -> "0123456".
     */
    static String normalize(String id) {
        if (id == null) return "";
        String s = id.substring(id.lastIndexOf(':') + 1).replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        return s.matches("[A-Z]{2}[0-9]+") ? s.substring(2) : s;
    }

    private static String status(JsonObject tenant) {
        String s = Store.str(tenant, "einvoiceRegistrationStatus");
        return s == null ? "NOT_REGISTERED" : s;
    }

    private static boolean registered(JsonObject tenant) {
        return status(tenant).equals("REGISTERED") || status(tenant).equals("CANCELLATION_REQUESTED");
    }

    /** The registered company with this participant id or tax number, or null. */
    private TenantData participant(String participantId, String taxNumber) {
        for (TenantData t : store.tenants.values()) {
            JsonObject tenant = t.tenant();
            if (!registered(tenant)) continue;
            String own = normalize(Store.str(tenant, "businessNumber"));
            if (own.isEmpty()) continue;
            if (own.equals(normalize(participantId)) || !Store.empty(taxNumber)
                    && (own.equals(normalize(taxNumber)) || normalize(taxNumber).equals(normalize(Store.str(tenant, "gstRegistrationNumber"))))) {
                return t;
            }
        }
        return null;
    }

    private void setStatus(TenantData td, String status, Integer errorCode, String errorMessage) {
        JsonObject t = td.tenant();
        t.addProperty("einvoiceRegistrationStatus", status);
        t.addProperty("einvoiceRegistrationStatusDate", Store.formatDate(System.currentTimeMillis()));
        t.addProperty("einvoiceRegistrationErrorCode", errorCode);
        t.addProperty("einvoiceRegistrationErrorMessage", errorMessage);
        if (Store.empty(Store.str(t, "einvoicePlatform"))) {
            String country = Store.str(t, "countryIsoCode");
            t.addProperty("einvoicePlatform", "FR".equals(country) ? "FRANCEPPF" : "ES".equals(country) ? "VERIFACTU" : "PEPPOL");
        }
        store.touch(td, "Tenant", t);
        event(td, "TENANT", td.id, "Registration " + status.toLowerCase(Locale.ROOT).replace('_', ' '), errorMessage);
    }

    /**
     * A line of the event log of the registration or of an invoice, kept as a note of type PR
     * (platform response) on it; the app lists these on its event screen.
     */
    private void event(TenantData td, String parentType, String parentId, String title, String text) {
        JsonObject n = Setup.entity(null);
        n.addProperty("parentType", parentType);
        n.addProperty("parentId", parentId);
        n.addProperty("noteDate", Store.formatDate(System.currentTimeMillis()));
        n.addProperty("noteType", "PR");
        n.addProperty("title", title);
        n.addProperty("text", text == null ? title : text);
        store.put(td, "Note", n, "gateway");
    }

    private JsonObject register(TenantData td) {
        JsonObject t = td.tenant();
        if (registered(t)) return CompanyServer.ok("The company is already registered as participant " + normalize(Store.str(t, "businessNumber")));
        String id = normalize(Store.str(t, "businessNumber"));
        if (id.isEmpty()) {
            setStatus(td, "NOT_REGISTERED", 31, "A business number is required to register");
            throw new ApiError(400, 31, "A business number is required to register");
        }
        TenantData other = participant(id, null);
        if (other != null && other != td) {
            setStatus(td, "NOT_REGISTERED", 32, "Participant id " + id + " is already registered by another company");
            throw new ApiError(409, 32, "Participant id " + id + " is already registered by another company");
        }
        setStatus(td, "REGISTERED", null, null);
        return CompanyServer.ok("The company is registered as participant " + id);
    }

    private JsonObject query(TenantData td) {
        JsonObject t = td.tenant();
        if (status(t).equals("CANCELLATION_REQUESTED")) setStatus(td, "REGISTRATION_CANCELLED", null, null);
        return CompanyServer.ok("Registration status: " + status(td.tenant()).toLowerCase(Locale.ROOT).replace('_', ' '));
    }

    private JsonObject cancel(TenantData td) {
        if (!registered(td.tenant())) throw new ApiError(409, 33, "The company is not registered");
        setStatus(td, "REGISTRATION_CANCELLED", null, null);
        return CompanyServer.ok("The registration is cancelled");
    }

    private JsonObject validateId(JsonObject in) {
        JsonObject out = in.deepCopy();
        TenantData found = participant(Store.str(in, "participantId"), Store.str(in, "gstRegistrationNumber"));
        if (found == null) {
            out.addProperty("errorCode", 40);
            out.addProperty("errorMessage", "No registered participant was found for " + (Store.empty(Store.str(in, "participantId"))
                    ? Store.str(in, "gstRegistrationNumber") : Store.str(in, "participantId")));
        } else {
            out.addProperty("participantId", normalize(Store.str(found.tenant(), "businessNumber")));
            out.addProperty("participantName", Documents.companyName(found.tenant()));
            out.addProperty("countryIsoCode", Store.str(found.tenant(), "countryIsoCode"));
            out.addProperty("errorCode", 0);
            out.add("errorMessage", null);
        }
        return out;
    }

    private JsonObject invoice(TenantData td, Req r) {
        return Documents.need(td, "Invoice", r.q("invoiceId"), "invoice");
    }

    private void setInvoiceStatus(TenantData td, JsonObject inv, String status, Integer errorCode, String errorMessage) {
        inv.addProperty("einvoiceStatus", status);
        inv.addProperty("einvoiceStatusDate", Store.formatDate(System.currentTimeMillis()));
        inv.addProperty("einvoiceErrorCode", errorCode);
        inv.addProperty("einvoiceErrorMessage", errorMessage);
        inv.add("einvoicePlatform", td.tenant().get("einvoicePlatform"));
        store.touch(td, "Invoice", inv);
        event(td, "INVOICE", Store.str(inv, "id"), "E-invoice " + status.toLowerCase(Locale.ROOT).replace('_', ' '), errorMessage);
    }

    private JsonObject send(TenantData td, JsonObject inv) {
        JsonObject t = td.tenant();
        if (!registered(t)) throw new ApiError(409, 33, "The company is not registered for e-invoicing");
        if ("SENT".equals(Store.str(inv, "einvoiceStatus"))) throw new ApiError(409, 34, "The invoice was already sent");
        if ("VERIFACTU".equals(Store.str(t, "einvoicePlatform"))) {
            // VeriFactu records the invoice with the tax agency; no business receives it
            setInvoiceStatus(td, inv, "SENT", null, null);
            return CompanyServer.ok("The invoice was recorded with VeriFactu");
        }
        JsonObject customer = td.get("Customer", Store.str(inv, "customerId"));
        String peppolId = Store.empty(Store.str(inv, "peppolId")) ? Store.str(customer, "peppolId") : Store.str(inv, "peppolId");
        TenantData receiver = Store.empty(peppolId) ? null : participant(peppolId, null);
        if (receiver == null) {
            String message = Store.empty(peppolId) ? "The customer has no participant id" : "No registered participant has the id " + peppolId;
            setInvoiceStatus(td, inv, "NOT_SENT", 40, message);
            throw new ApiError(404, 40, message);
        }
        Documents docs = server.documents;
        Totals tot = docs.totals(td, inv, true);
        JsonObject in = Setup.entity(null);
        in.addProperty("participantId", normalize(Store.str(t, "businessNumber")));
        in.addProperty("entryId", Store.str(inv, "id"));
        in.addProperty("supplier", Documents.companyName(t));
        in.addProperty("invoiceNumber", Documents.numberOf(inv));
        in.add("invoiceDate", inv.get("invoiceDate"));
        in.add("invoiceDueDate", inv.get("dueDate"));
        in.addProperty("currencyCode", Store.empty(Store.str(inv, "currencyCode")) ? Store.str(t, "currencyCode") : Store.str(inv, "currencyCode"));
        in.addProperty("documentType", tot.total.signum() < 0 ? "381" : "380");
        in.addProperty("totalAmount", tot.total);
        in.addProperty("prePaidAmount", tot.paid);
        in.addProperty("payableAmount", tot.balance());
        in.addProperty("paid", tot.balance().compareTo(BigDecimal.ZERO) <= 0);
        in.addProperty("handled", false);
        JsonObject documents = new JsonObject();
        documents.addProperty("pdf", Base64.getEncoder().encodeToString(docs.invoice(td, Store.str(inv, "id"), false, false, false)));
        documents.addProperty("xml", docs.ciiXml(td, inv));
        documents.addProperty("html", docs.incomingHtml(td, in, tot));
        documents.addProperty("senderTenantId", td.id);
        receiver.incomingDocuments.put(Store.str(in, "id"), documents);
        store.put(receiver, "IncomingInvoice", in, "gateway");
        setInvoiceStatus(td, inv, "SENT", null, null);
        return CompanyServer.ok("The invoice was delivered to " + Documents.companyName(receiver.tenant()));
    }

    private JsonObject queryInvoice(JsonObject inv) {
        String s = Store.str(inv, "einvoiceStatus");
        return CompanyServer.ok("E-invoice status: " + (s == null ? "not sent" : s.toLowerCase(Locale.ROOT).replace('_', ' ')));
    }

    private JsonObject cancelInvoice(TenantData td, JsonObject inv) {
        if (!"SENT".equals(Store.str(inv, "einvoiceStatus"))) throw new ApiError(409, 35, "Only a sent invoice can be cancelled");
        for (TenantData other : store.tenants.values()) {
            for (JsonObject in : other.list("IncomingInvoice")) {
                JsonObject docs = other.incomingDocuments.get(Store.str(in, "id"));
                if (Store.str(inv, "id").equals(Store.str(in, "entryId")) && docs != null && td.id.equals(Store.str(docs, "senderTenantId"))) {
                    other.incomingDocuments.remove(Store.str(in, "id"));
                    store.delete(other, "IncomingInvoice", Store.str(in, "id"), Store.str(in, "invoiceNumber"));
                }
            }
        }
        setInvoiceStatus(td, inv, "CANCELLED", null, null);
        return CompanyServer.ok("The e-invoice is cancelled");
    }
}
