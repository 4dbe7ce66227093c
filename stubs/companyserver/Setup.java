// Stand-in for the company's server (which can't be had), written from the client's calls only.
package companyserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import companyserver.CompanyServer.ApiError;
import companyserver.Store.TenantData;

/**
 * Creates a company from the set-up wizard's values: the tenant, the first user with an
 * Administrator role holding every permission the app checks, a User role, GST rates, units,
 * every system setting the app reads (grouped in setting categories) and the global settings.
 */
final class Setup {
    private static final java.util.Map<String, String> CATEGORY_KEYS = java.util.Map.of("Tax", "tax", "Quotes", "quotes",
            "Invoices", "invoices", "Receipts", "receipts", "Statements", "statements", "Documents", "document_layout",
            "E-mail", "email", "ROT/RUT", "rotrut");


    /** The permission names the app checks (AppUser.hasPermission calls). */
    static final List<String> PERMISSIONS = List.of("VIEW_APPUSER", "MAINTAIN_APPUSER", "VIEW_CUSTOMER", "MAINTAIN_CUSTOMER",
            "VIEW_INVOICE", "MAINTAIN_INVOICE", "VIEW_QUOTE", "MAINTAIN_QUOTE", "VIEW_ITEM", "MAINTAIN_ITEM", "VIEW_GSTRATE",
            "MAINTAIN_GSTRATE", "VIEW_UNIT", "MAINTAIN_UNIT", "VIEW_SYSTEMSETTING", "MAINTAIN_SYSTEMSETTING", "UPDATE_MYINFO",
            "UPDATE_MYTENANT_INFO", "SUBSCRIPTION");

    /** Permissions the User role lacks: user, company, settings and subscription upkeep. */
    static final List<String> ADMIN_ONLY = List.of("MAINTAIN_APPUSER", "VIEW_APPUSER", "MAINTAIN_SYSTEMSETTING", "UPDATE_MYTENANT_INFO",
            "SUBSCRIPTION");

    /** Standard GST/VAT rate (percent) and its usual name, for the countries where it is known here. */
    private static final Map<String, String> TAX = new LinkedHashMap<>();

    static {
        for (String s : ("AU 10 GST;NZ 15 GST;SG 9 GST;IN 18 GST;MY 8 SST;CA 5 GST;GB 20 VAT;IE 23 VAT;SE 25 Moms;NO 25 MVA;DK 25 Moms;"
                + "FI 25.5 ALV;DE 19 MwSt;AT 20 USt;CH 8.1 MWST;FR 20 TVA;BE 21 TVA;NL 21 BTW;LU 17 TVA;ES 21 IVA;PT 23 IVA;IT 22 IVA;"
                + "PL 23 VAT;CZ 21 DPH;SK 23 DPH;HU 27 AFA;SI 22 DDV;HR 25 PDV;RO 19 TVA;BG 20 DDS;GR 24 FPA;EE 22 KM;LV 21 PVN;"
                + "LT 21 PVM;IS 24 VSK;ZA 15 VAT;AE 5 VAT;SA 15 VAT;JP 10 Tax;MX 16 IVA;BR 17 ICMS;AR 21 IVA;CL 19 IVA;PH 12 VAT")
                .split(";")) {
            String[] p = s.split(" ");
            TAX.put(p[0], p[1] + " " + p[2]);
        }
    }

    private Setup() {
    }

    static JsonObject setupNewCompany(CompanyServer server, JsonObject in) {
        Store store = server.store;
        String code = v(in, "code");
        String email = v(in, "email");
        if (!CompanyServer.validCode(code)) throw new ApiError(400, 1, "The company code may only hold letters, digits, - and _ (2 to 50 characters)");
        if (!CompanyServer.validEmail(email)) throw new ApiError(400, 3, "The company e-mail address is not valid");
        if (store.byCode(code) != null) throw new ApiError(409, 1, "The company code " + code + " is already in use");
        String reservedFor = store.reservations.get(code.toLowerCase(Locale.ROOT));
        if (reservedFor != null && !reservedFor.equalsIgnoreCase(email.trim())) throw new ApiError(409, 1, "The company code " + code + " is already in use");
        if (store.byEmail(email) != null) throw new ApiError(409, 3, "The e-mail address " + email + " is already used by another company");
        String username = v(in, "username");
        String password = v(in, "password");
        if (Store.empty(username)) throw new ApiError(400, 4, "A user name is required");
        if (Store.empty(password)) throw new ApiError(400, 7, "A password is required");
        String country = Store.empty(v(in, "countryIsoCode")) ? null : v(in, "countryIsoCode").toUpperCase(Locale.ROOT);
        if (country == null || !RefData.isCountry(country)) throw new ApiError(400, 11, "The country is not known");
        String currency = v(in, "currencyCode");
        if (currency == null) {
            try {
                currency = java.util.Currency.getInstance(new Locale("", country)).getCurrencyCode();
            } catch (RuntimeException e) {
                throw new ApiError(400, 12, "A currency is required");
            }
        }

        TenantData td = new TenantData();
        td.id = UUID.randomUUID().toString();
        td.code = code.trim();
        store.tenants.put(td.id, td);
        store.reservations.remove(code.toLowerCase(Locale.ROOT));
        store.reservationsChanged();

        boolean quick = !"false".equalsIgnoreCase(v(in, "quickSetup"));
        JsonObject t = entity(td.id);
        t.addProperty("createdTime", Store.formatDate(System.currentTimeMillis()));
        t.addProperty("code", td.code);
        t.addProperty("name", Store.empty(v(in, "companyName")) ? (Store.empty(v(in, "name")) ? td.code : v(in, "name")) : v(in, "companyName"));
        t.addProperty("email", email.trim());
        for (String k : new String[] {"companyName", "streetAddress", "city", "postCode", "stateOrTerritory", "phone1", "phone2",
                "businessNumber", "gstRegistrationNumber", "timeZoneID", "languageId"}) {
            t.addProperty(k, v(in, k));
        }
        t.addProperty("countryIsoCode", country);
        t.addProperty("country", new Locale("", country).getDisplayCountry(Locale.ENGLISH));
        t.addProperty("currencyCode", currency);
        t.addProperty("disabled", false);
        t.addProperty("isDemoCompany", false);
        t.addProperty("trialExtended", false);
        t.addProperty("setupCompleted", !quick);
        t.addProperty("companyLogoAdjustTransparency", false);
        t.addProperty("companySignaturePrintOnInvoice", true);
        t.addProperty("companySignaturePrintOnQuote", true);
        t.addProperty("companySignaturePrintOnStatement", true);
        t.addProperty("einvoiceSendOnly", false);
        store.put(td, "Tenant", t, "setup");

        // users, roles and permissions
        Map<String, String> permissionIds = new LinkedHashMap<>();
        for (String p : PERMISSIONS) {
            JsonObject o = entity(null);
            o.addProperty("name", p);
            o.addProperty("description", p.replace('_', ' ').toLowerCase(Locale.ROOT));
            store.put(td, "AppPermission", o, "setup");
            permissionIds.put(p, Store.str(o, "id"));
        }
        String adminRole = role(store, td, "Administrator", permissionIds, List.of());
        role(store, td, "User", permissionIds, ADMIN_ONLY);
        JsonObject user = entity(null);
        user.addProperty("username", username.trim());
        user.addProperty("name", Store.empty(v(in, "name")) ? username.trim() : v(in, "name"));
        user.addProperty("email", Store.empty(v(in, "userEmail")) ? email.trim() : v(in, "userEmail"));
        user.addProperty("disabled", false);
        store.put(td, "AppUser", user, "setup");
        td.passwords.put(Store.str(user, "id"), store.hashPassword(password));
        JsonObject ur = entity(null);
        ur.addProperty("appUserId", Store.str(user, "id"));
        ur.addProperty("roleId", adminRole);
        store.put(td, "AppUserRole", ur, "setup");

        // GST rates and units
        String tax = TAX.getOrDefault(country, "0 Tax");
        BigDecimal rate = new BigDecimal(tax.split(" ")[0]);
        String taxName = tax.split(" ")[1];
        String defaultRateId = gstRate(store, td, taxName + " " + rate.stripTrailingZeros().toPlainString() + "%", rate);
        if (rate.signum() != 0) gstRate(store, td, taxName + " free 0%", BigDecimal.ZERO);
        unit(store, td, "Each", false);
        unit(store, td, "Hour", true);

        // system settings and their categories
        String gstInclusive = v(in, "gstInclusive");
        boolean useGst = !"NOGST".equalsIgnoreCase(gstInclusive);
        String company = Store.str(t, "name");
        int seq = 0;
        Object[][] settings = {
            {"Tax", "useGst", 3, useGst, "Use GST/VAT"},
            {"Tax", "gstInclusive", 3, useGst && "true".equalsIgnoreCase(gstInclusive), "Prices include GST/VAT"},
            {"Tax", "defaultTaxRate", 4, defaultRateId, "Default GST/VAT rate"},
            {"Tax", "useReverseGst", 3, false, "Use reverse charge GST/VAT"},
            {"Tax", "useTaxRegimeCode", 3, false, "Use tax regime codes"},
            {"Tax", "defaultTaxRegimeCode", 1, "", "Default tax regime code"},
            {"Tax", "defaultTaxOperationCode", 1, "", "Default tax operation code"},
            {"Quotes", "quoteValidityDays", 5, intValue(in, "quoteValidityDays", 30), "Days a quote is valid"},
            {"Quotes", "quoteInformation", 1, orDefault(v(in, "quoteInformation"), "Thank you for your enquiry."), "Information printed on quotes"},
            {"Quotes", "quoteDocumentHeadingText", 1, "Quote", "Quote heading"},
            {"Quotes", "documentPrintBlankLineBetweenItemsOnQuote", 3, false, "Blank line between items on quotes"},
            {"Invoices", "invoiceDueDays", 5, intValue(in, "invoiceDueDays", 14), "Days until an invoice is due"},
            {"Invoices", "invoicePaymentInformation", 1, orDefault(v(in, "invoicePaymentInformation"), "Please pay by the due date."), "Payment information printed on invoices"},
            {"Invoices", "invoiceDocumentHeadingText", 1, useGst ? "Tax Invoice" : "Invoice", "Invoice heading"},
            {"Invoices", "creditInvoiceDocumentHeadingText", 1, "Credit Note", "Credit invoice heading"},
            {"Invoices", "includePaymentsOnInvoices", 3, true, "Print payments on invoices"},
            {"Invoices", "includePaymentCommentsOnInvoices", 3, false, "Print payment comments on invoices"},
            {"Invoices", "documentPrintBlankLineBetweenItemsOnInvoice", 3, false, "Blank line between items on invoices"},
            {"Invoices", "latePaymentPenaltyNote", 1, "", "Late payment penalty note"},
            {"Invoices", "earlyPaymentDiscountNote", 1, "", "Early payment discount note"},
            {"Invoices", "debtRecoveryFeeNote", 1, "", "Debt recovery fee note"},
            {"Invoices", "einvoiceBillingMethod", 1, "", "E-invoice billing method"},
            {"Receipts", "invoiceReceiptDocumentHeadingText", 1, "Receipt", "Receipt heading"},
            {"Receipts", "invoiceReceiptInformation", 1, "Thank you for your payment.", "Information printed on receipts"},
            {"Statements", "statementDocumentHeadingText", 1, "Statement", "Statement heading"},
            {"Statements", "statementInformation", 1, "Please pay the open amount.", "Information printed on statements"},
            {"Statements", "statementOverdueText", 1, "Some of your invoices are overdue.", "Text printed when invoices are overdue"},
            {"Documents", "printVatForEachItem", 3, true, "Print the GST/VAT rate of each item"},
            {"Documents", "documentPrintGstSummaryLines", 3, true, "Print GST/VAT summary lines"},
            {"Documents", "documentPrintTotalOnAllPages", 3, false, "Print the total on every page"},
            {"Documents", "documentCustomerAddressPosition", 1, "LEFT", "Position of the customer's address"},
            {"E-mail", "quoteEmailSubject", 1, "Quote from " + company, "Subject of quote e-mails"},
            {"E-mail", "quoteEmailText", 1, "Please find our quote attached.\n\nKind regards,\n" + company, "Text of quote e-mails"},
            {"E-mail", "invoiceEmailSubject", 1, "Invoice from " + company, "Subject of invoice e-mails"},
            {"E-mail", "invoiceEmailText", 1, "Please find our invoice attached.\n\nKind regards,\n" + company, "Text of invoice e-mails"},
            {"E-mail", "invoiceReminderEmailSubject", 1, "Payment reminder from " + company, "Subject of reminder e-mails"},
            {"E-mail", "invoiceReminderEmailText", 1, "Our invoice attached is not yet paid. Please pay it soon.\n\nKind regards,\n" + company, "Text of reminder e-mails"},
            {"E-mail", "invoiceReceiptEmailSubject", 1, "Receipt from " + company, "Subject of receipt e-mails"},
            {"E-mail", "invoiceReceiptEmailText", 1, "Thank you for your payment. Your receipt is attached.\n\nKind regards,\n" + company, "Text of receipt e-mails"},
            {"E-mail", "statementEmailSubject", 1, "Statement from " + company, "Subject of statement e-mails"},
            {"E-mail", "statementEmailText", 1, "Please find your statement attached.\n\nKind regards,\n" + company, "Text of statement e-mails"},
            {"E-mail", "ccMeOnQuoteEmail", 3, false, "Send me a copy of quote e-mails"},
            {"E-mail", "ccMeOnInvoiceEmail", 3, false, "Send me a copy of invoice e-mails"},
            {"E-mail", "ccMeOnStatementEmail", 3, false, "Send me a copy of statement e-mails"},
            {"ROT/RUT", "useRotRut", 3, "true".equalsIgnoreCase(v(in, "useRotRut")), "Use ROT/RUT deductions"},
            {"ROT/RUT", "rotrutInformation", 1, orDefault(v(in, "rotrutInfo"), ""), "ROT/RUT information printed on documents"},
        };
        String lastCategory = null;
        int categorySeq = 0;
        for (Object[] s : settings) {
            JsonObject o = entity(null);
            o.addProperty("name", (String) s[1]);
            o.addProperty("type", (Integer) s[2]);
            switch ((Integer) s[2]) {
                case 1: o.addProperty("stringValue", (String) s[3]); break;
                case 3: o.addProperty("booleanValue", (Boolean) s[3]); break;
                case 4: o.addProperty("entityId", (String) s[3]); break;
                default: o.addProperty("integerValue", (Integer) s[3]); break;
            }
            o.addProperty("description", (String) s[4]);
            o.addProperty("information", (String) s[4]);
            // the app shows its own text for these keys where it has one
            String key = ((String) s[1]).replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
            o.addProperty("descriptionTranslationKey", "setting_description_" + key);
            o.addProperty("informationTranslationKey", "setting_information_" + key);
            // an entity setting is only ever picked, never typed: the app checks typed values alone
            o.addProperty("mandatory", (Integer) s[2] == 5);
            o.addProperty("multiline", ((String) s[1]).matches(".*(Text|Information|information|Note)$"));
            store.put(td, "SystemSetting", o, "setup");
            if (!s[0].equals(lastCategory)) {
                lastCategory = (String) s[0];
                categorySeq++;
                seq = 0;
            }
            JsonObject c = entity(null);
            c.addProperty("categoryName", (String) s[0]);
            c.addProperty("categoryNameTranslationKey", "setting_category_" + CATEGORY_KEYS.get((String) s[0]));
            c.addProperty("settingName", (String) s[1]);
            c.addProperty("categorySequence", categorySeq);
            c.addProperty("settingSequence", ++seq);
            store.put(td, "SettingCategory", c, "setup");
        }

        // global settings (GlobalSetting names), kept per company
        boolean sweden = "SE".equals(country);
        Object[][] globals = {
            {"USE_EINVOICE", 3, true}, {"USE_FACTURX", 3, "FR".equals(country)}, {"GST_ROUNDING_MODE", 1, "HALF_EVEN"},
            {"CALCULATE_GST_ON_SUMMARY", 3, false}, {"USE_TAX_REGIME_CODE", 3, false}, {"MAX_QUOTE_DAYS_SYNC", 5, 3650},
            {"MAX_INV_DAYS_SYNC", 5, 3650}, {"MAX_EXPORT_ROWS", 5, 10000}, {"MAX_IMP_UPLOAD_SIZE", 5, 5242880},
            {"MAX_IMP_ROWS", 5, 10000}, {"MAX_IMAGES_PER_DOCUMENT", 5, 10}, {"MAX_IMAGE_SIZE", 5, 5242880},
            {"MAX_DOCUMENT_BACKGROUND_IMAGE_SIZE", 5, 5242880}, {"MAX_LOGO_IMAGE_SIZE", 5, 1048576}, {"RESIZE_IMAGES_TO_SIZE", 5, 1600},
            {"MAX_AMOUNT_FOR_ROT_RUT", 2, sweden ? "50000" : "0"}, {"USE_ROT_RUT", 3, sweden},
            {"ADDRESS_FORMATTING_MULTI_LINE", 1, "|name|\n|contact|\n|street|\n|city| |state| |postcode|\n|country|"},
            {"ADDRESS_FORMATTING_SINGLE_LINE", 1, "|name| |street| |city| |state| |postcode| |country|"},
            {"TRIAL_PERIOD_EXTENSION_DAYS", 5, 14}, {"EINVOICE_PLATFORM_REGISTRATION_QUERY_INTERVAL", 5, 5},
            {"EINVOICE_QUERY_INTERVAL", 5, 5}, {"ALLOW_EINVOICE_PLATFORM_SELF_REGISTRATION", 3, true},
            {"DAYS_TO_KEEP_ACTIVE_CUSTOMERS", 5, 3650}, {"DAYS_TO_KEEP_PAYING_CUSTOMERS", 5, 3650},
        };
        for (Object[] g : globals) {
            JsonObject o = entity(null);
            o.addProperty("tenantId", td.id);
            o.addProperty("name", (String) g[0]);
            o.addProperty("description", ((String) g[0]).replace('_', ' ').toLowerCase(Locale.ROOT));
            o.addProperty("type", (Integer) g[1]);
            switch ((Integer) g[1]) {
                case 1: o.addProperty("stringValue", (String) g[2]); break;
                case 2: o.addProperty("numberValue", new BigDecimal((String) g[2])); break;
                case 3: o.addProperty("booleanValue", (Boolean) g[2]); break;
                default: o.addProperty("integerValue", (Integer) g[2]); break;
            }
            store.put(td, "GlobalSetting", o, "setup");
        }

        // the subscriptions offered through Google Play (the store's product ids)
        JsonObject android = entity(null);
        android.addProperty("name", "Android subscription");
        android.addProperty("productProvider", "ANDROID");
        android.addProperty("isSubscription", true);
        store.put(td, "ProductType", android, "setup");
        product(store, td, android, "subscription_1_user_monthly", "1 user, monthly", 1, 31L);
        product(store, td, android, "subscription_5_users_yearly", "5 users, yearly", 5, 366L);

        // the predefined document backgrounds offered by category
        background(store, td, "Frame", "Borders", new Color(30, 90, 160), false, 0, true);
        background(store, td, "Double frame", "Borders", new Color(20, 120, 60), true, 0, true);
        background(store, td, "Corner", "Corners", new Color(180, 60, 40), false, 30, false);
        return CompanyServer.ok("The company " + td.code + " is set up");
    }

    /** A product of the given type; validFor in days. */
    private static void product(Store store, TenantData td, JsonObject type, String productId, String title, int users, long validFor) {
        JsonObject o = entity(null);
        o.addProperty("productId", productId);
        o.addProperty("productTypeId", Store.str(type, "id"));
        o.addProperty("productTitle", title);
        o.addProperty("productDescription", "Up to " + users + (users == 1 ? " user" : " users"));
        o.addProperty("numberOfUsers", users);
        o.addProperty("validFor", validFor);
        o.addProperty("active", true);
        store.put(td, "Product", o, "setup");
    }

    /** A predefined A4-shaped background: a coloured frame (two when double) on white, as PNG. */
    private static void background(Store store, TenantData td, String name, String category, Color colour,
            boolean doubleFrame, int transparency, boolean transparencyChangeAllowed) {
        BufferedImage image = new BufferedImage(210, 297, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 210, 297);
        g.setColor(colour);
        g.setStroke(new BasicStroke(4));
        g.drawRect(8, 8, 194, 281);
        if (doubleFrame) g.drawRect(16, 16, 178, 265);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        JsonObject o = entity(null);
        o.addProperty("name", name);
        o.addProperty("category", category);
        o.addProperty("contentBase64", Base64.getEncoder().encodeToString(png.toByteArray()));
        o.addProperty("contentType", "image/png");
        o.addProperty("size", png.size());
        o.addProperty("transparency", transparency);
        o.addProperty("transparencyChangeAllowed", transparencyChangeAllowed);
        store.put(td, "DocumentBackgroundImage", o, "setup");
    }

    private static String role(Store store, TenantData td, String name, Map<String, String> permissionIds, List<String> without) {
        JsonObject role = entity(null);
        role.addProperty("name", name);
        store.put(td, "AppRole", role, "setup");
        for (Map.Entry<String, String> p : permissionIds.entrySet()) {
            if (without.contains(p.getKey())) continue;
            JsonObject rp = entity(null);
            rp.addProperty("appRoleId", Store.str(role, "id"));
            rp.addProperty("permissionId", p.getValue());
            store.put(td, "AppRolePermission", rp, "setup");
        }
        return Store.str(role, "id");
    }

    private static String gstRate(Store store, TenantData td, String description, BigDecimal rate) {
        JsonObject o = entity(null);
        o.addProperty("description", description);
        o.addProperty("rate", rate);
        store.put(td, "GSTRate", o, "setup");
        return Store.str(o, "id");
    }

    private static void unit(Store store, TenantData td, String description, boolean allowDecimals) {
        JsonObject o = entity(null);
        o.addProperty("description", description);
        o.addProperty("allowDecimals", allowDecimals);
        store.put(td, "Unit", o, "setup");
    }

    /** A new entity with an id (a new UUID when null) and version 0. */
    static JsonObject entity(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id == null ? UUID.randomUUID().toString() : id);
        o.addProperty("version", 0);
        return o;
    }

    private static String v(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() || e.getAsString().isBlank() ? null : e.getAsString().trim();
    }

    private static int intValue(JsonObject in, String key, int dflt) {
        try {
            return v(in, key) == null ? dflt : Integer.parseInt(v(in, key));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String orDefault(String s, String dflt) {
        return s == null ? dflt : s;
    }
}
