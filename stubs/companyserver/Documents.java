// Stand-in for the company's server (which can't be had), written from the client's calls only.
package companyserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import companyserver.CompanyServer.ApiError;
import companyserver.CompanyServer.Req;
import companyserver.Store.TenantData;

/**
 * The documents the app asks for, made as real PDFs from the stored data: quotes, invoices
 * (optionally with payments), reminders, receipts, Factur-X invoices (the invoice PDF with the
 * invoice as an embedded Cross Industry Invoice XML), customer statements, reports, the document
 * preview and incoming e-invoices (also as a web page); the image calls add one JPEG per page. The
 * e-mail calls write the mail with its PDF to the outbox and mark the quote or invoice as e-mailed.
 */
final class Documents {

    /** Amounts of one quote or invoice, computed the way the app does (Document/DocumentDetail). */
    static final class Totals {
        final List<JsonObject> lines = new ArrayList<>();
        final List<BigDecimal[]> lineAmounts = new ArrayList<>(); // {amount as entered, gst, net, rate}
        final Map<BigDecimal, BigDecimal[]> byRate = new LinkedHashMap<>(); // rate -> {net, gst}
        BigDecimal net = BigDecimal.ZERO;
        BigDecimal gst = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal paid = BigDecimal.ZERO;
        BigDecimal rotRut = BigDecimal.ZERO; // the share of the ROT/RUT lines that the tax office pays
        final List<JsonObject[]> payments = new ArrayList<>(); // {payment, allocation}

        BigDecimal balance() {
            return total.subtract(paid);
        }
    }

    private final CompanyServer server;

    Documents(CompanyServer server) {
        this.server = server;
    }

    Object handle(Req r) {
        TenantData td = r.tenant;
        switch (r.path) {
            case "/utility/getQuoteDocument":
                return content(quote(td, r.q("quoteId")), null);
            case "/utility/getInvoiceDocument":
                return content(invoice(td, r.q("invoiceId"), r.flag("includePayments"), r.flag("includePaymentComments"), false), null);
            case "/utility/getInvoiceFacturxDocument":
                return content(facturx(td, r.q("invoiceId"), r.flag("includePayments"), r.flag("includePaymentComments")), null);
            case "/utility/getInvoiceReceiptDocument":
                return content(receipt(td, r.q("invoiceId"), r.flag("includePaymentComments")), null);
            case "/utility/previewDocument":
                return content(preview(td, r.q("backgroundId"), r.q("backgroundTransparency")), null);
            case "/utility/getDocumentImages":
                return content(byType(td, r), true);
            case "/utility/getCustomerStatement":
                return content(statement(r), null);
            case "/utility/getCustomerStatementImages":
                return content(statement(r), true);
            case "/utility/getReportDocument":
                return content(new Reports(this, td).report(r.json()), null);
            case "/utility/downloadIncomingInvoiceDocument":
                return content(incoming(td, r.q("invoiceId"), false), null);
            case "/utility/previewIncomingInvoiceDocument":
                return content(incomingPage(td, r.q("invoiceId")), null);
            case "/utility/downloadIncomingInvoiceDocumentXML":
                return content(incoming(td, r.q("invoiceId"), true), null);
            case "/utility/emailQuote":
            case "/utility/emailInvoice":
            case "/utility/emailInvoiceReminder":
            case "/utility/emailInvoiceReceipt":
            case "/utility/emailInvoiceFacturx":
            case "/utility/emailCustomerStatement":
                return email(r);
            default:
                return null;
        }
    }

    /** DocumentDataHolder, or DocumentImageDataHolder with one JPEG per page. */
    private static JsonObject content(byte[] data, Boolean images) {
        JsonObject o = new JsonObject();
        o.addProperty("content", Base64.getEncoder().encodeToString(data));
        if (images != null) {
            JsonArray pages = new JsonArray();
            Pdf.jpegPages(data).forEach(pages::add);
            o.add("imageContent", pages);
        }
        return o;
    }

    /** Document types of the image call: 1 quote, 2 invoice, 3 reminder, 4 receipt, 5 Factur-X. */
    private byte[] byType(TenantData td, Req r) {
        String id = r.q("documentId");
        switch (r.q("documentType") == null ? "" : r.q("documentType")) {
            case "1": return quote(td, id);
            case "2": return invoice(td, id, r.flag("includePayments"), r.flag("includePaymentComments"), false);
            case "3": return invoice(td, id, r.flag("includePayments"), r.flag("includePaymentComments"), true);
            case "4": return receipt(td, id, r.flag("includePaymentComments"));
            case "5": return facturx(td, id, r.flag("includePayments"), r.flag("includePaymentComments"));
            default: throw new ApiError(400, 2, "Unknown document type " + r.q("documentType"));
        }
    }

    // ------------------------------------------------------------------------------ data access

    static JsonObject need(TenantData td, String cls, String id, String what) {
        JsonObject o = td.get(cls, id);
        if (o == null) throw new ApiError(404, 404, "The " + what + " is not on the server yet; please synchronise first");
        return o;
    }

    static String setting(TenantData td, String name, String dflt) {
        for (JsonObject s : td.list("SystemSetting")) {
            if (name.equals(Store.str(s, "name"))) {
                String v = Store.str(s, "stringValue");
                return Store.empty(v) ? dflt : v;
            }
        }
        return dflt;
    }

    static boolean settingFlag(TenantData td, String name, boolean dflt) {
        for (JsonObject s : td.list("SystemSetting")) {
            if (name.equals(Store.str(s, "name"))) return Store.bool(s, "booleanValue", dflt);
        }
        return dflt;
    }

    /** The lines of a quote or invoice, in the order they were created. */
    static List<JsonObject> details(TenantData td, String cls, String parentField, String parentId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : td.list(cls)) {
            if (parentId.equals(Store.str(d, parentField))) out.add(d);
        }
        out.sort(Comparator.comparing((JsonObject d) -> {
            Date c = Store.date(d, "creationDate");
            return c == null ? 0L : c.getTime();
        }));
        return out;
    }

    Totals totals(TenantData td, JsonObject doc, boolean invoice) {
        Totals t = new Totals();
        String id = Store.str(doc, "id");
        t.lines.addAll(invoice ? details(td, "InvoiceDetail", "invoiceId", id) : details(td, "QuoteDetail", "quoteId", id));
        boolean useGst = Store.bool(doc, "useGst", settingFlag(td, "useGst", true));
        boolean incl = Store.bool(doc, "gstInclusive", false);
        boolean charge = Store.bool(doc, "chargeGST", true);
        boolean summary = Store.bool(doc, "calculateGstOnSummary", false);
        RoundingMode rm = RoundingMode.HALF_EVEN;
        try {
            if (Store.str(doc, "gstRoundingMode") != null) rm = RoundingMode.valueOf(Store.str(doc, "gstRoundingMode"));
        } catch (IllegalArgumentException ignored) {
        }
        BigDecimal fixed = Store.dec(doc, "fixedPrice");
        Map<BigDecimal, BigDecimal> grossByRate = new LinkedHashMap<>();
        for (JsonObject d : t.lines) {
            BigDecimal qty = orZero(Store.dec(d, "quantity"));
            BigDecimal price = orZero(Store.dec(d, "price"));
            BigDecimal gross = fixed != null ? BigDecimal.ZERO : qty.multiply(price).setScale(2, RoundingMode.HALF_UP);
            BigDecimal discount = Store.dec(d, "discount");
            BigDecimal discAmount = discount == null ? BigDecimal.ZERO
                    : gross.multiply(discount.divide(BigDecimal.valueOf(100), 7, RoundingMode.HALF_EVEN)).setScale(2, RoundingMode.HALF_EVEN);
            BigDecimal amount = gross.subtract(discAmount);
            BigDecimal rate = orZero(Store.dec(d, "GSTRate_2"));
            BigDecimal gst = useGst && charge ? gstOf(amount, rate, incl, RoundingMode.HALF_EVEN) : BigDecimal.ZERO;
            t.lineAmounts.add(new BigDecimal[] {amount, gst, incl ? amount.subtract(gst) : amount, rate});
            grossByRate.merge(rate, amount, BigDecimal::add);
            BigDecimal[] r = t.byRate.computeIfAbsent(rate, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            r[0] = r[0].add(incl ? amount.subtract(gst) : amount);
            r[1] = r[1].add(gst);
        }
        if (fixed != null) {
            BigDecimal rate = orZero(Store.dec(doc, "GSTRate"));
            t.gst = useGst && charge ? gstOf(fixed, rate, incl, rm) : BigDecimal.ZERO;
            t.total = incl ? fixed : fixed.add(t.gst);
            t.byRate.clear();
            t.byRate.put(rate, new BigDecimal[] {t.total.subtract(t.gst), t.gst});
        } else if (summary && useGst && charge) {
            t.byRate.clear();
            for (Map.Entry<BigDecimal, BigDecimal> e : grossByRate.entrySet()) {
                BigDecimal gst = gstOf(e.getValue(), e.getKey(), incl, rm);
                BigDecimal net = incl ? e.getValue().subtract(gst) : e.getValue();
                t.byRate.put(e.getKey(), new BigDecimal[] {net, gst});
                t.gst = t.gst.add(gst);
                t.total = t.total.add(net).add(gst);
            }
        } else {
            for (BigDecimal[] a : t.lineAmounts) {
                t.gst = t.gst.add(a[1]);
                t.total = t.total.add(incl ? a[0] : a[0].add(a[1]));
            }
        }
        t.gst = t.gst.setScale(2, rm);
        t.total = t.total.setScale(2, RoundingMode.HALF_UP);
        t.net = t.total.subtract(t.gst);
        if (fixed == null && Store.bool(doc, "useRotRut", false)) t.rotRut = rotRut(doc, t, incl, invoice);
        if (invoice) {
            for (JsonObject a : td.list("PaymentAllocation")) {
                if (!id.equals(Store.str(a, "invoiceId"))) continue;
                JsonObject p = td.get("Payment", Store.str(a, "paymentId"));
                if (p != null && "REJECTED".equals(Store.str(p, "paymentStatus"))) continue;
                t.paid = t.paid.add(orZero(Store.dec(a, "amount")));
                t.payments.add(new JsonObject[] {p, a});
            }
            t.payments.sort(Comparator.comparing((JsonObject[] pa) -> {
                Date d = Store.date(pa[0], "paymentDate");
                return d == null ? 0L : d.getTime();
            }));
        }
        return t;
    }

    private static BigDecimal gstOf(BigDecimal amount, BigDecimal rate, boolean incl, RoundingMode rm) {
        if (rate.signum() <= 0) return BigDecimal.ZERO;
        BigDecimal factor = BigDecimal.ONE.add(rate.divide(BigDecimal.valueOf(100), 7, rm));
        BigDecimal gst = incl ? amount.subtract(amount.divide(factor, 7, rm)) : amount.multiply(factor).subtract(amount);
        return gst.setScale(2, rm);
    }

    /**
     * The ROT/RUT deduction as the app reckons it: the rate's share of the ticked lines including
     * GST/VAT, in whole units, within the buyers' maximums (a quote with such lines counts both
     * buyers).
     */
    private static BigDecimal rotRut(JsonObject doc, Totals t, boolean incl, boolean invoice) {
        BigDecimal eligible = BigDecimal.ZERO;
        for (int i = 0; i < t.lines.size(); i++) {
            BigDecimal[] a = t.lineAmounts.get(i);
            if (Store.bool(t.lines.get(i), "rotRut", false)) eligible = eligible.add(incl ? a[0] : a[0].add(a[1]));
        }
        BigDecimal max = BigDecimal.ZERO;
        for (int n = 1; n <= 2; n++) {
            if ((!invoice && eligible.signum() != 0) || !Store.empty(Store.str(doc, "rotPersonalId" + n))) max = max.add(orZero(Store.dec(doc, "rotMaximumAmount" + n)));
        }
        BigDecimal percent = Store.dec(doc, "rotRutPercent") == null ? BigDecimal.valueOf(50) : Store.dec(doc, "rotRutPercent");
        return eligible.multiply(percent).divide(BigDecimal.valueOf(100), 0, RoundingMode.FLOOR).min(max).setScale(0, RoundingMode.FLOOR);
    }

    static BigDecimal orZero(BigDecimal d) {
        return d == null ? BigDecimal.ZERO : d;
    }

    // ------------------------------------------------------------------------------- formatting

    /** Number and date formats of the company's language and country. */
    static final class Fmt {
        final Locale locale;
        final ZoneId zone;
        final NumberFormat amounts;

        Fmt(TenantData td) {
            JsonObject t = td.tenant();
            String lang = "en";
            for (com.google.gson.JsonElement l : RefData.languages()) {
                if (l.getAsJsonObject().get("id").getAsString().equals(Store.str(t, "languageId"))) lang = Store.str(l.getAsJsonObject(), "languageIsoCode");
            }
            Locale l = new Locale(lang, Store.str(t, "countryIsoCode") == null ? "" : Store.str(t, "countryIsoCode"));
            NumberFormat nf = NumberFormat.getNumberInstance(l);
            if (!nf.format(1).equals("1")) {
                l = new Locale("en", l.getCountry());
                nf = NumberFormat.getNumberInstance(l);
            }
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            amounts = nf;
            locale = l;
            ZoneId z = ZoneId.of("UTC");
            try {
                if (Store.str(t, "timeZoneID") != null) z = ZoneId.of(Store.str(t, "timeZoneID"));
            } catch (RuntimeException ignored) {
            }
            zone = z;
        }

        String amount(BigDecimal d) {
            return d == null ? "" : amounts.format(d);
        }

        String number(BigDecimal d) {
            if (d == null) return "";
            NumberFormat nf = NumberFormat.getNumberInstance(locale);
            nf.setMaximumFractionDigits(4);
            return nf.format(d);
        }

        LocalDate day(Date d) {
            return d == null ? null : d.toInstant().atZone(zone).toLocalDate();
        }

        String date(Date d) {
            return d == null ? "" : DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(day(d));
        }
    }

    static String companyName(JsonObject t) {
        String n = Store.str(t, "companyName");
        return Store.empty(n) ? Store.str(t, "name") : n;
    }

    static List<String> addressLines(JsonObject a) {
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        if (!Store.empty(Store.str(a, "streetAddress"))) out.addAll(List.of(Store.str(a, "streetAddress").split("\n")));
        String cityLine = String.join(" ", nonEmpty(Store.str(a, "city"), Store.str(a, "stateOrTerritory"), Store.str(a, "postCode")));
        if (!cityLine.isEmpty()) out.add(cityLine);
        if (!Store.empty(Store.str(a, "country"))) out.add(Store.str(a, "country"));
        return out;
    }

    private static List<String> nonEmpty(String... values) {
        List<String> out = new ArrayList<>();
        for (String v : values) if (!Store.empty(v)) out.add(v.trim());
        return out;
    }

    // ---------------------------------------------------------------------------- page layout

    /** A new PDF with the company's background, if it has one. */
    Pdf open(TenantData td, String backgroundId, Integer transparency) {
        JsonObject t = td.tenant();
        Pdf p = new Pdf(PDRectangle.A4);
        // a predefined background being looked at; the company's own choice (a copy of a
        // predefined one or its own upload) is kept on the tenant with its transparency
        JsonObject bg = backgroundId == null ? null : td.get("DocumentBackgroundImage", backgroundId);
        if (bg != null) {
            p.setBackground(Pdf.decode(Store.str(bg, "contentBase64")), transparency != null ? transparency : (Integer) Store.intOr(bg, "transparency", 0));
        } else if (!Store.empty(Store.str(t, "documentBackgroundContentBase64"))) {
            p.setBackground(Pdf.decode(Store.str(t, "documentBackgroundContentBase64")),
                    transparency != null ? transparency : (Integer) Store.intOr(t, "documentBackgroundTransparency", 0));
        }
        p.newPage();
        return p;
    }

    /**
     * Company block (logo, name, address, numbers) on the left, the heading and the document's
     * facts on the right, then the customer block.
     */
    void header(Pdf p, TenantData td, String heading, List<String[]> facts, JsonObject customer, JsonObject address, String toLabel) {
        JsonObject t = td.tenant();
        float top = p.y;
        float[] logo = p.image(Pdf.decode(Store.str(t, "companyLogoContentBase64")), Pdf.MARGIN, top - 50, 160, 55);
        p.y = logo == null ? top : top - logo[1] - 10;
        p.text(Pdf.MARGIN, p.y, companyName(t), 13, true);
        p.y -= 15;
        List<String> company = addressLines(t);
        company.addAll(nonEmpty(Store.str(t, "phone1"), Store.str(t, "phone2"), Store.str(t, "email")));
        if (!Store.empty(Store.str(t, "businessNumber"))) company.add("Business number: " + Store.str(t, "businessNumber"));
        if (!Store.empty(Store.str(t, "gstRegistrationNumber"))) company.add("GST/VAT number: " + Store.str(t, "gstRegistrationNumber"));
        for (String l : company) {
            p.text(Pdf.MARGIN, p.y, l, 9, false);
            p.y -= 11;
        }
        float left = p.y;
        float ry = top - 4;
        p.textRight(p.right(), ry, heading.toUpperCase(Locale.ROOT), 18, true);
        ry -= 24;
        for (String[] f : facts) {
            if (Store.empty(f[1])) continue;
            p.textRight(p.right() - 110, ry, f[0], 9, true);
            p.textRight(p.right(), ry, f[1], 9, false);
            ry -= 12;
        }
        p.y = Math.min(left, ry) - 14;
        if (customer != null) {
            boolean right = "RIGHT".equals(setting(td, "documentCustomerAddressPosition", "LEFT"));
            float x = right ? p.width() / 2 + 20 : Pdf.MARGIN;
            p.text(x, p.y, toLabel, 9, true);
            p.y -= 12;
            List<String> lines = new ArrayList<>();
            lines.add(Store.str(customer, "name"));
            lines.addAll(addressLines(address));
            if (!Store.empty(Store.str(customer, "businessNumber"))) lines.add("Business number: " + Store.str(customer, "businessNumber"));
            if (!Store.empty(Store.str(customer, "gstRegistrationNumber"))) lines.add("GST/VAT number: " + Store.str(customer, "gstRegistrationNumber"));
            if (Store.bool(customer, "printExtraInfo", true) && !Store.empty(Store.str(customer, "extraInfo"))) lines.add(Store.str(customer, "extraInfo"));
            for (String l : lines) {
                p.paragraph(x, l, 10, false, p.width() / 2 - 60);
            }
            p.y -= 12;
        }
    }

    /** Signature picture with the signatory's name below it, when there is one. */
    private void signature(Pdf p, String base64, String name, String label) {
        byte[] img = Pdf.decode(base64);
        if (img == null) return;
        p.need(80);
        float[] s = p.image(img, Pdf.MARGIN, p.y - 50, 150, 50);
        if (s == null) return;
        p.y -= 62;
        p.text(Pdf.MARGIN, p.y, label + (Store.empty(name) ? "" : ": " + name), 9, false);
        p.y -= 16;
    }

    /** The lines table and the totals of a quote or invoice. */
    private void lines(Pdf p, TenantData td, JsonObject doc, Totals t, Fmt f, boolean blankLines) {
        boolean useGst = Store.bool(doc, "useGst", true);
        boolean showRate = useGst && settingFlag(td, "printVatForEachItem", true);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < t.lines.size(); i++) {
            JsonObject d = t.lines.get(i);
            BigDecimal[] a = t.lineAmounts.get(i);
            JsonObject item = td.get("Item", Store.str(d, "itemId"));
            String text = Store.empty(Store.str(d, "text")) ? Store.str(item, "description") : Store.str(d, "text");
            JsonObject unit = item == null ? null : td.get("Unit", Store.str(item, "unitId"));
            String qty = f.number(Store.dec(d, "quantity")) + (unit == null ? "" : " " + Store.str(unit, "description"));
            BigDecimal disc = Store.dec(d, "discount");
            rows.add(new String[] {text == null ? "" : text, qty, f.amount(Store.dec(d, "price")),
                disc == null || disc.signum() == 0 ? "" : f.number(disc) + "%", showRate ? f.number(a[3]) + "%" : "", f.amount(a[0])});
            if (blankLines) rows.add(new String[] {"", "", "", "", "", ""});
        }
        p.table(new String[] {"Description", "Quantity", "Price", "Discount", showRate ? "GST/VAT" : "", "Amount"},
                new float[] {0, 70, 70, 55, 50, 75}, rows, 9);
        String cur = Store.str(doc, "currencyCode") == null ? Store.str(td.tenant(), "currencyCode") : Store.str(doc, "currencyCode");
        List<String[]> sums = new ArrayList<>();
        if (Store.dec(doc, "fixedPrice") != null) sums.add(new String[] {"Fixed price", f.amount(Store.dec(doc, "fixedPrice"))});
        if (useGst) {
            sums.add(new String[] {"Total excluding GST/VAT", f.amount(t.net)});
            if (settingFlag(td, "documentPrintGstSummaryLines", true)) {
                for (Map.Entry<BigDecimal, BigDecimal[]> e : t.byRate.entrySet()) {
                    if (e.getValue()[1].signum() != 0) {
                        sums.add(new String[] {"GST/VAT " + f.number(e.getKey()) + "% of " + f.amount(e.getValue()[0]), f.amount(e.getValue()[1])});
                    }
                }
            }
            sums.add(new String[] {"GST/VAT", f.amount(t.gst)});
        }
        sums.add(new String[] {"Total " + (cur == null ? "" : cur), f.amount(t.total), "bold"});
        if (t.rotRut.signum() != 0) {
            sums.add(new String[] {"ROT/RUT deduction", f.amount(t.rotRut.negate())});
            sums.add(new String[] {"Amount to pay " + (cur == null ? "" : cur), f.amount(t.total.subtract(t.rotRut)), "bold"});
        }
        totalsBlock(p, sums);
    }

    /** Right-aligned label/amount rows; a third cell makes the row bold. */
    static void totalsBlock(Pdf p, List<String[]> sums) {
        p.need(sums.size() * 13 + 6);
        for (String[] s : sums) {
            boolean strong = s.length > 2;
            p.textRight(p.right() - 90, p.y, s[0], 9, strong);
            p.textRight(p.right(), p.y, s[1], 9, strong);
            p.y -= 13;
        }
        p.y -= 8;
    }

    private static void info(Pdf p, String title, String text) {
        if (Store.empty(text)) return;
        p.need(30);
        if (title != null) {
            p.text(Pdf.MARGIN, p.y, title, 9, true);
            p.y -= 12;
        }
        p.paragraph(Pdf.MARGIN, text, 9, false, p.right() - Pdf.MARGIN);
        p.y -= 8;
    }

    // -------------------------------------------------------------------------------- documents

    byte[] quote(TenantData td, String quoteId) {
        JsonObject q = need(td, "Quote", quoteId, "quote");
        Fmt f = new Fmt(td);
        JsonObject customer = td.get("Customer", Store.str(q, "customerId"));
        JsonObject address = address(td, q, customer);
        Pdf p = open(td, null, null);
        header(p, td, setting(td, "quoteDocumentHeadingText", "Quote"), List.of(
                new String[] {"Quote number", numberOf(q)}, new String[] {"Date", f.date(Store.date(q, "quoteDate"))},
                new String[] {"Valid until", f.date(Store.date(q, "validUntil"))}, new String[] {"Reference", Store.str(q, "reference")}),
                customer, address, "Quote for");
        info(p, null, Store.str(q, "text"));
        lines(p, td, q, totals(td, q, false), f, settingFlag(td, "documentPrintBlankLineBetweenItemsOnQuote", false));
        info(p, null, setting(td, "quoteInformation", null));
        if (Store.bool(td.tenant(), "companySignaturePrintOnQuote", true)) {
            signature(p, Store.str(td.tenant(), "companySignatureContentBase64"), Store.str(td.tenant(), "companySignatoryName"), "Signed");
        }
        signature(p, Store.str(q, "customerSignatureContentBase64"), Store.str(q, "customerSignatoryName"), "Accepted");
        return p.finish();
    }

    byte[] invoice(TenantData td, String invoiceId, boolean includePayments, boolean includeComments, boolean reminder) {
        JsonObject inv = need(td, "Invoice", invoiceId, "invoice");
        Fmt f = new Fmt(td);
        Totals t = totals(td, inv, true);
        JsonObject customer = td.get("Customer", Store.str(inv, "customerId"));
        String heading = t.total.signum() < 0 ? setting(td, "creditInvoiceDocumentHeadingText", "Credit Note")
                : setting(td, "invoiceDocumentHeadingText", "Invoice");
        Pdf p = open(td, null, null);
        header(p, td, reminder ? "Reminder: " + heading : heading, List.of(
                new String[] {"Invoice number", numberOf(inv)}, new String[] {"Date", f.date(Store.date(inv, "invoiceDate"))},
                new String[] {"Due date", f.date(Store.date(inv, "dueDate"))}, new String[] {"Date of supply", f.date(Store.date(inv, "dateOfSupply"))},
                new String[] {"Reference", Store.str(inv, "reference")}, new String[] {"Order reference", Store.str(inv, "orderReference")}),
                customer, address(td, inv, customer), "Bill to");
        info(p, null, Store.str(inv, "text"));
        lines(p, td, inv, t, f, settingFlag(td, "documentPrintBlankLineBetweenItemsOnInvoice", false));
        if (includePayments && !t.payments.isEmpty()) {
            paymentsTable(p, t, f, includeComments);
            totalsBlock(p, List.of(new String[] {"Paid", f.amount(t.paid)}, new String[] {"Balance due", f.amount(t.balance()), "bold"}));
        }
        if (reminder) info(p, null, "This invoice is not yet fully paid. The open amount is " + f.amount(t.balance()) + ".");
        info(p, null, setting(td, "invoicePaymentInformation", null));
        info(p, null, String.join("\n", nonEmpty(label("Account name", td.tenant(), "bankAccountName"), label("Account number", td.tenant(), "bankAccountNumber"),
                label("Branch", td.tenant(), "bankBranchDetails"), label("Branch code", td.tenant(), "bankBranchIdentifier"),
                label("SWIFT/BIC", td.tenant(), "bankSwiftBicCode"))));
        info(p, null, Store.str(inv, "earlyPaymentDiscountNote"));
        info(p, null, Store.str(inv, "latePaymentPenaltyNote"));
        if (Store.bool(td.tenant(), "companySignaturePrintOnInvoice", true)) {
            signature(p, Store.str(td.tenant(), "companySignatureContentBase64"), Store.str(td.tenant(), "companySignatoryName"), "Signed");
        }
        signature(p, Store.str(inv, "customerSignatureContentBase64"), Store.str(inv, "customerSignatoryName"), "Received");
        return p.finish();
    }

    private static String label(String label, JsonObject o, String field) {
        return Store.empty(Store.str(o, field)) ? null : label + ": " + Store.str(o, field);
    }

    private void paymentsTable(Pdf p, Totals t, Fmt f, boolean includeComments) {
        List<String[]> rows = new ArrayList<>();
        for (JsonObject[] pa : t.payments) {
            String type = Store.str(pa[0], "paymentType");
            String text = f.date(Store.date(pa[0], "paymentDate")) + (type == null ? "" : "  " + type.charAt(0) + type.substring(1).toLowerCase(Locale.ROOT).replace('_', ' '));
            if (includeComments && !Store.empty(Store.str(pa[0], "comment"))) text += "\n" + Store.str(pa[0], "comment");
            rows.add(new String[] {text, f.amount(Store.dec(pa[1], "amount"))});
        }
        p.need(40);
        p.table(new String[] {"Payments", "Amount"}, new float[] {0, 90}, rows, 9);
    }

    byte[] receipt(TenantData td, String invoiceId, boolean includeComments) {
        JsonObject inv = need(td, "Invoice", invoiceId, "invoice");
        Fmt f = new Fmt(td);
        Totals t = totals(td, inv, true);
        if (t.payments.isEmpty()) throw new ApiError(409, 13, "The invoice has no payments");
        JsonObject customer = td.get("Customer", Store.str(inv, "customerId"));
        Pdf p = open(td, null, null);
        Date last = Store.date(t.payments.get(t.payments.size() - 1)[0], "paymentDate");
        header(p, td, setting(td, "invoiceReceiptDocumentHeadingText", "Receipt"), List.of(
                new String[] {"Invoice number", numberOf(inv)}, new String[] {"Invoice date", f.date(Store.date(inv, "invoiceDate"))},
                new String[] {"Payment date", f.date(last)}), customer, address(td, inv, customer), "Received from");
        paymentsTable(p, t, f, includeComments);
        totalsBlock(p, List.of(new String[] {"Invoice total", f.amount(t.total)}, new String[] {"Paid", f.amount(t.paid), "bold"},
                new String[] {"Remaining", f.amount(t.balance())}));
        info(p, null, setting(td, "invoiceReceiptInformation", null));
        return p.finish();
    }

    byte[] preview(TenantData td, String backgroundId, String transparency) {
        Fmt f = new Fmt(td);
        Integer tr = null;
        try {
            tr = transparency == null ? null : Integer.valueOf(transparency);
        } catch (NumberFormatException ignored) {
        }
        Pdf p = open(td, backgroundId, tr);
        JsonObject customer = new JsonObject();
        customer.addProperty("name", "Sample Customer");
        JsonObject address = new JsonObject();
        address.addProperty("streetAddress", "1 Sample Street");
        address.addProperty("city", "Sample City");
        Date now = new Date();
        header(p, td, setting(td, "invoiceDocumentHeadingText", "Invoice"), List.of(new String[] {"Invoice number", "1"},
                new String[] {"Date", f.date(now)}), customer, address, "Bill to");
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] {"Sample item", f.number(BigDecimal.ONE), f.amount(new BigDecimal("100")), "", "", f.amount(new BigDecimal("100"))});
        rows.add(new String[] {"Sample service", f.number(new BigDecimal("2")), f.amount(new BigDecimal("50")), "", "", f.amount(new BigDecimal("100"))});
        p.table(new String[] {"Description", "Quantity", "Price", "Discount", "", "Amount"}, new float[] {0, 70, 70, 55, 50, 75}, rows, 9);
        totalsBlock(p, List.<String[]>of(new String[] {"Total", f.amount(new BigDecimal("200")), "bold"}));
        info(p, null, setting(td, "invoicePaymentInformation", null));
        return p.finish();
    }

    byte[] statement(Req r) {
        TenantData td = r.tenant;
        JsonObject customer = need(td, "Customer", r.q("customerId"), "customer");
        Fmt f = new Fmt(td);
        String which = r.q("invoicesToInclude") == null ? "ALL" : r.q("invoicesToInclude");
        Date from = r.q("fromInvoiceDate") == null ? null : new Date(Long.parseLong(r.q("fromInvoiceDate")));
        Date to = r.q("toInvoiceDate") == null ? null : new Date(Long.parseLong(r.q("toInvoiceDate")));
        LocalDate today = LocalDate.now(f.zone);
        List<JsonObject> invoices = new ArrayList<>();
        for (JsonObject inv : td.list("Invoice")) {
            if (!Store.str(customer, "id").equals(Store.str(inv, "customerId"))) continue;
            LocalDate d = f.day(Store.date(inv, "invoiceDate"));
            if (from != null && (d == null || d.isBefore(f.day(from)))) continue;
            if (to != null && (d == null || d.isAfter(f.day(to)))) continue;
            invoices.add(inv);
        }
        invoices.sort(Comparator.comparing((JsonObject i) -> Store.longOr(i, "number") == null ? 0L : Store.longOr(i, "number")));
        List<String[]> rows = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal open = BigDecimal.ZERO;
        BigDecimal overdue = BigDecimal.ZERO;
        for (JsonObject inv : invoices) {
            Totals t = totals(td, inv, true);
            LocalDate due = f.day(Store.date(inv, "dueDate"));
            boolean isOverdue = t.balance().signum() > 0 && due != null && due.isBefore(today);
            if ("OPEN".equals(which) && t.balance().signum() == 0) continue;
            if ("OVERDUE".equals(which) && !isOverdue) continue;
            rows.add(new String[] {numberOf(inv) + (isOverdue ? "  (overdue)" : ""), f.date(Store.date(inv, "invoiceDate")),
                f.date(Store.date(inv, "dueDate")), f.amount(t.total), f.amount(t.paid), f.amount(t.balance())});
            total = total.add(t.total);
            open = open.add(t.balance());
            if (isOverdue) overdue = overdue.add(t.balance());
        }
        Pdf p = open(td, null, null);
        header(p, td, setting(td, "statementDocumentHeadingText", "Statement"), List.of(new String[] {"Date", f.date(new Date())},
                new String[] {"Customer number", numberOf(customer)}, new String[] {"From", f.date(from)}, new String[] {"To", f.date(to)}),
                customer, address(td, null, customer), "Statement for");
        p.table(new String[] {"Invoice", "Date", "Due date", "Total", "Paid", "Balance"}, new float[] {0, 75, 75, 70, 70, 70}, rows, 9);
        totalsBlock(p, List.of(new String[] {"Invoiced", f.amount(total)}, new String[] {"Open amount", f.amount(open), "bold"},
                new String[] {"Of which overdue", f.amount(overdue)}));
        if (overdue.signum() > 0) info(p, null, setting(td, "statementOverdueText", null));
        info(p, null, setting(td, "statementInformation", null));
        if (Store.bool(td.tenant(), "companySignaturePrintOnStatement", true)) {
            signature(p, Store.str(td.tenant(), "companySignatureContentBase64"), Store.str(td.tenant(), "companySignatoryName"), "Signed");
        }
        return p.finish();
    }

    static String numberOf(JsonObject o) {
        Long n = Store.longOr(o, "number");
        return n == null ? "" : String.valueOf(n);
    }

    private static JsonObject address(TenantData td, JsonObject doc, JsonObject customer) {
        JsonObject a = doc == null ? null : td.get("Address", Store.str(doc, "addressId"));
        return a != null ? a : td.get("Address", Store.str(customer, "addressId"));
    }

    // -------------------------------------------------------------------------------- Factur-X

    byte[] facturx(TenantData td, String invoiceId, boolean includePayments, boolean includeComments) {
        byte[] pdf = invoice(td, invoiceId, includePayments, includeComments, false);
        return attachXml(pdf, ciiXml(td, need(td, "Invoice", invoiceId, "invoice")));
    }

    /** Embeds factur-x.xml (relationship Data) and the Factur-X XMP description into the PDF. */
    static byte[] attachXml(byte[] pdf, String xml) {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            byte[] data = xml.getBytes(StandardCharsets.UTF_8);
            PDEmbeddedFile ef = new PDEmbeddedFile(doc, new ByteArrayInputStream(data));
            ef.setSubtype("text/xml");
            ef.setSize(data.length);
            ef.setCreationDate(new GregorianCalendar());
            ef.setModDate(new GregorianCalendar());
            PDComplexFileSpecification fs = new PDComplexFileSpecification();
            fs.setFile("factur-x.xml");
            fs.setFileUnicode("factur-x.xml");
            fs.setFileDescription("Factur-X invoice");
            fs.setEmbeddedFile(ef);
            fs.setEmbeddedFileUnicode(ef);
            fs.getCOSObject().setName(COSName.getPDFName("AFRelationship"), "Data");
            PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
            tree.setNames(Map.of("factur-x.xml", fs));
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            names.setEmbeddedFiles(tree);
            doc.getDocumentCatalog().setNames(names);
            COSArray af = new COSArray();
            af.add(fs);
            doc.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("AF"), af);
            String xmp = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
                    + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                    + "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\"><pdfaid:part>3</pdfaid:part>"
                    + "<pdfaid:conformance>B</pdfaid:conformance></rdf:Description>"
                    + "<rdf:Description rdf:about=\"\" xmlns:fx=\"urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#\">"
                    + "<fx:DocumentType>INVOICE</fx:DocumentType><fx:DocumentFileName>factur-x.xml</fx:DocumentFileName>"
                    + "<fx:Version>1.0</fx:Version><fx:ConformanceLevel>BASIC</fx:ConformanceLevel></rdf:Description>"
                    + "</rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
            PDMetadata md = new PDMetadata(doc);
            md.importXMPMetadata(xmp.getBytes(StandardCharsets.UTF_8));
            doc.getDocumentCatalog().setMetadata(md);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The invoice as a Cross Industry Invoice (Factur-X BASIC profile). */
    String ciiXml(TenantData td, JsonObject inv) {
        JsonObject t = td.tenant();
        Totals tot = totals(td, inv, true);
        JsonObject customer = td.get("Customer", Store.str(inv, "customerId"));
        JsonObject address = address(td, inv, customer);
        String cur = Store.empty(Store.str(inv, "currencyCode")) ? Store.str(t, "currencyCode") : Store.str(inv, "currencyCode");
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsm:CrossIndustryInvoice"
                + " xmlns:rsm=\"urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100\""
                + " xmlns:ram=\"urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100\""
                + " xmlns:udt=\"urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100\">\n"
                + "<rsm:ExchangedDocumentContext><ram:GuidelineSpecifiedDocumentContextParameter>"
                + "<ram:ID>urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic</ram:ID>"
                + "</ram:GuidelineSpecifiedDocumentContextParameter></rsm:ExchangedDocumentContext>\n");
        x.append("<rsm:ExchangedDocument><ram:ID>").append(esc(numberOf(inv))).append("</ram:ID><ram:TypeCode>")
                .append(tot.total.signum() < 0 ? "381" : "380").append("</ram:TypeCode><ram:IssueDateTime>")
                .append(date102(Store.date(inv, "invoiceDate"))).append("</ram:IssueDateTime>");
        if (!Store.empty(Store.str(inv, "text"))) x.append("<ram:IncludedNote><ram:Content>").append(esc(Store.str(inv, "text"))).append("</ram:Content></ram:IncludedNote>");
        x.append("</rsm:ExchangedDocument>\n<rsm:SupplyChainTradeTransaction>\n");
        for (int i = 0; i < tot.lines.size(); i++) {
            JsonObject d = tot.lines.get(i);
            BigDecimal[] a = tot.lineAmounts.get(i);
            BigDecimal qty = orZero(Store.dec(d, "quantity"));
            JsonObject item = td.get("Item", Store.str(d, "itemId"));
            String name = Store.empty(Store.str(d, "text")) ? Store.str(item, "description") : Store.str(d, "text");
            BigDecimal netPrice = qty.signum() == 0 ? a[2] : a[2].divide(qty, 4, RoundingMode.HALF_UP);
            x.append("<ram:IncludedSupplyChainTradeLineItem><ram:AssociatedDocumentLineDocument><ram:LineID>").append(i + 1)
                    .append("</ram:LineID></ram:AssociatedDocumentLineDocument><ram:SpecifiedTradeProduct><ram:Name>").append(esc(name))
                    .append("</ram:Name></ram:SpecifiedTradeProduct><ram:SpecifiedLineTradeAgreement><ram:NetPriceProductTradePrice><ram:ChargeAmount>")
                    .append(netPrice.toPlainString()).append("</ram:ChargeAmount></ram:NetPriceProductTradePrice></ram:SpecifiedLineTradeAgreement>")
                    .append("<ram:SpecifiedLineTradeDelivery><ram:BilledQuantity unitCode=\"C62\">").append(qty.toPlainString())
                    .append("</ram:BilledQuantity></ram:SpecifiedLineTradeDelivery><ram:SpecifiedLineTradeSettlement>").append(tax(a[3], null, null))
                    .append("<ram:SpecifiedTradeSettlementLineMonetarySummation><ram:LineTotalAmount>").append(a[2].setScale(2, RoundingMode.HALF_UP).toPlainString())
                    .append("</ram:LineTotalAmount></ram:SpecifiedTradeSettlementLineMonetarySummation></ram:SpecifiedLineTradeSettlement></ram:IncludedSupplyChainTradeLineItem>\n");
        }
        x.append("<ram:ApplicableHeaderTradeAgreement>");
        if (!Store.empty(Store.str(inv, "reference"))) x.append("<ram:BuyerReference>").append(esc(Store.str(inv, "reference"))).append("</ram:BuyerReference>");
        x.append(party("SellerTradeParty", companyName(t), t, Store.str(t, "businessNumber"), Store.str(t, "gstRegistrationNumber")));
        x.append(party("BuyerTradeParty", Store.str(customer, "name"), address, Store.str(customer, "businessNumber"), Store.str(customer, "gstRegistrationNumber")));
        if (!Store.empty(Store.str(inv, "orderReference"))) {
            x.append("<ram:BuyerOrderReferencedDocument><ram:IssuerAssignedID>").append(esc(Store.str(inv, "orderReference")))
                    .append("</ram:IssuerAssignedID></ram:BuyerOrderReferencedDocument>");
        }
        x.append("</ram:ApplicableHeaderTradeAgreement>\n<ram:ApplicableHeaderTradeDelivery/>\n<ram:ApplicableHeaderTradeSettlement><ram:InvoiceCurrencyCode>")
                .append(esc(cur)).append("</ram:InvoiceCurrencyCode>");
        for (Map.Entry<BigDecimal, BigDecimal[]> e : tot.byRate.entrySet()) x.append(tax(e.getKey(), e.getValue()[1], e.getValue()[0]));
        if (Store.date(inv, "dueDate") != null) {
            x.append("<ram:SpecifiedTradePaymentTerms><ram:DueDateDateTime>").append(date102(Store.date(inv, "dueDate")))
                    .append("</ram:DueDateDateTime></ram:SpecifiedTradePaymentTerms>");
        }
        x.append("<ram:SpecifiedTradeSettlementHeaderMonetarySummation><ram:LineTotalAmount>").append(tot.net.toPlainString())
                .append("</ram:LineTotalAmount><ram:TaxBasisTotalAmount>").append(tot.net.toPlainString())
                .append("</ram:TaxBasisTotalAmount><ram:TaxTotalAmount currencyID=\"").append(esc(cur)).append("\">").append(tot.gst.toPlainString())
                .append("</ram:TaxTotalAmount><ram:GrandTotalAmount>").append(tot.total.toPlainString())
                .append("</ram:GrandTotalAmount><ram:TotalPrepaidAmount>").append(tot.paid.setScale(2, RoundingMode.HALF_UP).toPlainString())
                .append("</ram:TotalPrepaidAmount><ram:DuePayableAmount>").append(tot.balance().setScale(2, RoundingMode.HALF_UP).toPlainString())
                .append("</ram:DuePayableAmount></ram:SpecifiedTradeSettlementHeaderMonetarySummation></ram:ApplicableHeaderTradeSettlement>\n")
                .append("</rsm:SupplyChainTradeTransaction>\n</rsm:CrossIndustryInvoice>\n");
        return x.toString();
    }

    private static String tax(BigDecimal rate, BigDecimal amount, BigDecimal basis) {
        StringBuilder x = new StringBuilder("<ram:ApplicableTradeTax>");
        if (amount != null) x.append("<ram:CalculatedAmount>").append(amount.setScale(2, RoundingMode.HALF_UP).toPlainString()).append("</ram:CalculatedAmount>");
        x.append("<ram:TypeCode>VAT</ram:TypeCode>");
        if (basis != null) x.append("<ram:BasisAmount>").append(basis.setScale(2, RoundingMode.HALF_UP).toPlainString()).append("</ram:BasisAmount>");
        x.append("<ram:CategoryCode>").append(rate.signum() > 0 ? "S" : "Z").append("</ram:CategoryCode><ram:RateApplicablePercent>")
                .append(rate.stripTrailingZeros().toPlainString()).append("</ram:RateApplicablePercent></ram:ApplicableTradeTax>");
        return x.toString();
    }

    private static String party(String element, String name, JsonObject address, String businessNumber, String vatNumber) {
        StringBuilder x = new StringBuilder("<ram:" + element + "><ram:Name>" + esc(name) + "</ram:Name>");
        if (!Store.empty(businessNumber)) {
            x.append("<ram:SpecifiedLegalOrganization><ram:ID>").append(esc(businessNumber)).append("</ram:ID></ram:SpecifiedLegalOrganization>");
        }
        x.append("<ram:PostalTradeAddress>");
        if (!Store.empty(Store.str(address, "postCode"))) x.append("<ram:PostcodeCode>").append(esc(Store.str(address, "postCode"))).append("</ram:PostcodeCode>");
        if (!Store.empty(Store.str(address, "streetAddress"))) x.append("<ram:LineOne>").append(esc(Store.str(address, "streetAddress"))).append("</ram:LineOne>");
        if (!Store.empty(Store.str(address, "city"))) x.append("<ram:CityName>").append(esc(Store.str(address, "city"))).append("</ram:CityName>");
        x.append("<ram:CountryID>").append(esc(Store.str(address, "countryIsoCode"))).append("</ram:CountryID></ram:PostalTradeAddress>");
        if (!Store.empty(vatNumber)) x.append("<ram:SpecifiedTaxRegistration><ram:ID schemeID=\"VA\">").append(esc(vatNumber)).append("</ram:ID></ram:SpecifiedTaxRegistration>");
        return x.append("</ram:").append(element).append(">").toString();
    }

    private static String date102(Date d) {
        String v = d == null ? "" : DateTimeFormatter.BASIC_ISO_DATE.format(d.toInstant().atZone(ZoneId.of("UTC")).toLocalDate());
        return "<udt:DateTimeString format=\"102\">" + v + "</udt:DateTimeString>";
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // -------------------------------------------------------------------------- incoming invoice

    /** The PDF (or XML) the sender's server handed over, else a PDF of the invoice's header data. */
    private byte[] incoming(TenantData td, String id, boolean xml) {
        JsonObject in = need(td, "IncomingInvoice", id, "incoming invoice");
        JsonObject stored = td.incomingDocuments.get(id);
        if (xml) {
            if (stored == null || Store.str(stored, "xml") == null) throw new ApiError(404, 404, "No XML was received with this invoice");
            return Store.str(stored, "xml").getBytes(StandardCharsets.UTF_8);
        }
        if (stored != null && Store.str(stored, "pdf") != null) return Base64.getDecoder().decode(Store.str(stored, "pdf"));
        Fmt f = new Fmt(td);
        Pdf p = new Pdf(PDRectangle.A4);
        p.newPage();
        p.text(Pdf.MARGIN, p.y, "Incoming invoice " + Store.str(in, "invoiceNumber"), 16, true);
        p.y -= 30;
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] {"Supplier", Store.str(in, "supplier")});
        rows.add(new String[] {"Participant id", Store.str(in, "participantId")});
        rows.add(new String[] {"Invoice date", f.date(Store.date(in, "invoiceDate"))});
        rows.add(new String[] {"Due date", f.date(Store.date(in, "invoiceDueDate"))});
        rows.add(new String[] {"Total " + Store.str(in, "currencyCode"), f.amount(Store.dec(in, "totalAmount"))});
        rows.add(new String[] {"Prepaid", f.amount(Store.dec(in, "prePaidAmount"))});
        rows.add(new String[] {"Payable", f.amount(Store.dec(in, "payableAmount"))});
        p.table(new String[] {"", ""}, new float[] {0, 200}, rows, 10);
        return p.finish();
    }

    /** The web page the gateway rendered on delivery, else a page of the invoice's header data. */
    private byte[] incomingPage(TenantData td, String id) {
        JsonObject in = need(td, "IncomingInvoice", id, "incoming invoice");
        JsonObject stored = td.incomingDocuments.get(id);
        String page = stored == null || Store.str(stored, "html") == null ? incomingHtml(td, in, new Totals()) : Store.str(stored, "html");
        return page.getBytes(StandardCharsets.UTF_8);
    }

    /** A received invoice as a web page: its header, the lines of the sender's invoice and the totals. */
    String incomingHtml(TenantData td, JsonObject in, Totals t) {
        Fmt f = new Fmt(td);
        String number = Store.str(in, "invoiceNumber");
        StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Invoice ").append(esc(number))
                .append("</title></head>\n<body>\n<h1>Invoice ").append(esc(number)).append("</h1>\n<table>\n");
        tr(h, "td", "Supplier", Store.str(in, "supplier"));
        tr(h, "td", "Invoice number", number);
        tr(h, "td", "Invoice date", f.date(Store.date(in, "invoiceDate")));
        tr(h, "td", "Due date", f.date(Store.date(in, "invoiceDueDate")));
        h.append("</table>\n<table>\n");
        tr(h, "th", "Description", "Quantity", "Price", "GST/VAT", "Amount");
        for (int i = 0; i < t.lines.size(); i++) {
            JsonObject d = t.lines.get(i);
            BigDecimal[] a = t.lineAmounts.get(i);
            String text = Store.empty(Store.str(d, "text")) ? Store.str(td.get("Item", Store.str(d, "itemId")), "description") : Store.str(d, "text");
            tr(h, "td", text, f.number(Store.dec(d, "quantity")), f.amount(Store.dec(d, "price")), f.number(a[3]) + "%", f.amount(a[0]));
        }
        h.append("</table>\n<table>\n");
        tr(h, "td", "Total " + Store.str(in, "currencyCode"), f.amount(Store.dec(in, "totalAmount")));
        tr(h, "td", "Prepaid", f.amount(Store.dec(in, "prePaidAmount")));
        tr(h, "td", "Payable", f.amount(Store.dec(in, "payableAmount")));
        return h.append("</table>\n</body></html>\n").toString();
    }

    private static void tr(StringBuilder h, String cell, String... values) {
        h.append("<tr>");
        for (String v : values) h.append('<').append(cell).append('>').append(esc(v)).append("</").append(cell).append('>');
        h.append("</tr>\n");
    }

    // ----------------------------------------------------------------------------------- e-mail

    private JsonObject email(Req r) {
        TenantData td = r.tenant;
        String kind = r.path.substring("/utility/email".length());
        JsonObject doc;
        JsonObject customer;
        byte[] pdf;
        String name;
        String subjectSetting;
        String textSetting;
        switch (kind) {
            case "Quote":
                doc = need(td, "Quote", r.q("quoteId"), "quote");
                pdf = quote(td, r.q("quoteId"));
                name = setting(td, "quoteDocumentHeadingText", "Quote") + "-" + numberOf(doc) + ".pdf";
                subjectSetting = "quoteEmailSubject";
                textSetting = "quoteEmailText";
                break;
            case "CustomerStatement":
                doc = null;
                pdf = statement(r);
                name = setting(td, "statementDocumentHeadingText", "Statement") + "-" + numberOf(need(td, "Customer", r.q("customerId"), "customer")) + ".pdf";
                subjectSetting = "statementEmailSubject";
                textSetting = "statementEmailText";
                break;
            default:
                doc = need(td, "Invoice", r.q("invoiceId"), "invoice");
                String id = r.q("invoiceId");
                boolean payments = r.flag("includePayments");
                boolean comments = r.flag("includePaymentComments");
                pdf = kind.equals("InvoiceReceipt") ? receipt(td, id, comments) : kind.equals("InvoiceFacturx") ? facturx(td, id, payments, comments)
                        : invoice(td, id, payments, comments, kind.equals("InvoiceReminder"));
                name = (kind.equals("InvoiceReceipt") ? setting(td, "invoiceReceiptDocumentHeadingText", "Receipt")
                        : setting(td, "invoiceDocumentHeadingText", "Invoice")) + "-" + numberOf(doc) + ".pdf";
                subjectSetting = kind.equals("InvoiceReminder") ? "invoiceReminderEmailSubject" : kind.equals("InvoiceReceipt") ? "invoiceReceiptEmailSubject" : "invoiceEmailSubject";
                textSetting = kind.equals("InvoiceReminder") ? "invoiceReminderEmailText" : kind.equals("InvoiceReceipt") ? "invoiceReceiptEmailText" : "invoiceEmailText";
        }
        customer = td.get("Customer", doc == null ? r.q("customerId") : Store.str(doc, "customerId"));
        String to = r.q("email");
        if (to == null) {
            JsonObject a = address(td, doc, customer);
            to = Store.str(a, "email");
        }
        if (Store.empty(to)) throw new ApiError(400, 14, "There is no e-mail address to send to");
        String subject = r.q("subject") != null ? r.q("subject") : setting(td, subjectSetting, name.replace(".pdf", ""));
        String text = r.q("text") != null ? r.q("text") : setting(td, textSetting, "");
        server.writeMail(to, r.q("cc"), r.q("bcc"), subject, text, name, pdf);
        if (doc != null) {
            doc.addProperty("lastEmailedDate", Store.formatDate(System.currentTimeMillis()));
            server.store.touch(td, kind.equals("Quote") ? "Quote" : "Invoice", doc);
        }
        return CompanyServer.ok("The e-mail was sent to " + to);
    }
}
