// Stand-in for the company's server (which can't be had), written from the client's calls only.
package companyserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import companyserver.CompanyServer.ApiError;
import companyserver.Documents.Fmt;
import companyserver.Documents.Totals;
import companyserver.Store.TenantData;

/**
 * The reports of the app's report screens (SALES, CUSTOMER, ITEM, ITEM_PROFIT, ITEM_TYPE, PAYMENT,
 * VAT): tables of figures computed from the stored invoices and payments in the selected range.
 */
final class Reports {

    private final Documents documents;
    private final TenantData td;
    private final Fmt f;
    private JsonObject sel;
    private LocalDate from;
    private LocalDate to;
    private boolean includeGst;

    Reports(Documents documents, TenantData td) {
        this.documents = documents;
        this.td = td;
        this.f = new Fmt(td);
    }

    byte[] report(JsonObject selection) {
        sel = selection;
        String report = Store.str(sel, "report");
        if (report == null) throw new ApiError(400, 2, "No report was selected");
        from = f.day(Store.date(sel, "fromDate"));
        to = f.day(Store.date(sel, "toDate"));
        includeGst = Store.bool(sel, "includeGST", false);
        Pdf p = new Pdf(pageSize());
        p.newPage();
        String title = report.charAt(0) + report.substring(1).toLowerCase(Locale.ROOT).replace('_', ' ') + " report";
        p.text(Pdf.MARGIN, p.y, title, 16, true);
        p.y -= 18;
        p.text(Pdf.MARGIN, p.y, Documents.companyName(td.tenant()) + "   " + (from == null ? "" : f.date(Store.date(sel, "fromDate")))
                + " - " + (to == null ? "" : f.date(Store.date(sel, "toDate"))) + (includeGst ? "   (amounts including GST/VAT)" : ""), 9, false);
        p.y -= 24;
        switch (report) {
            case "SALES": sales(p); break;
            case "CUSTOMER": customers(p); break;
            case "ITEM": case "ITEM_PROFIT": case "ITEM_TYPE": items(p, report); break;
            case "PAYMENT": payments(p); break;
            case "VAT": vat(p); break;
            default: throw new ApiError(400, 2, "Unknown report " + report);
        }
        return p.finish();
    }

    private PDRectangle pageSize() {
        String s = Store.str(sel, "reportPageSize");
        PDRectangle r;
        switch (s == null ? "A4" : s) {
            case "LETTER": case "NOTE": r = PDRectangle.LETTER; break;
            case "LEGAL": r = PDRectangle.LEGAL; break;
            case "A0": r = PDRectangle.A0; break;
            case "A1": r = PDRectangle.A1; break;
            case "A2": r = PDRectangle.A2; break;
            case "A3": r = PDRectangle.A3; break;
            case "A5": r = PDRectangle.A5; break;
            default: r = PDRectangle.A4;
        }
        return "LANDSCAPE".equals(Store.str(sel, "reportPageOrientation")) ? new PDRectangle(r.getHeight(), r.getWidth()) : r;
    }

    private Set<String> selected() {
        Set<String> ids = new HashSet<>();
        JsonElement e = sel.get("selectedObjectIds");
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(x -> ids.add(x.getAsString()));
        return ids;
    }

    private boolean inRange(LocalDate d, LocalDate a, LocalDate b) {
        return d != null && (a == null || !d.isBefore(a)) && (b == null || !d.isAfter(b));
    }

    /** Invoices dated in [a, b]. */
    private List<JsonObject> invoices(LocalDate a, LocalDate b) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject inv : td.list("Invoice")) {
            if (inRange(f.day(Store.date(inv, "invoiceDate")), a, b)) out.add(inv);
        }
        return out;
    }

    private BigDecimal amountOf(Totals t) {
        return includeGst ? t.total : t.net;
    }

    private String period(LocalDate d) {
        String p = Store.str(sel, "reportPeriod");
        if ("YEARLY".equals(p)) return String.valueOf(d.getYear());
        if ("QUARTERLY".equals(p)) return d.getYear() + " Q" + ((d.getMonthValue() - 1) / 3 + 1);
        return String.format("%d-%02d", d.getYear(), d.getMonthValue());
    }

    private void sales(Pdf p) {
        boolean compare = Store.bool(sel, "compareWithPreviousYear", false);
        Map<String, BigDecimal[]> rows = new TreeMap<>();
        for (JsonObject inv : invoices(from, to)) {
            BigDecimal[] r = rows.computeIfAbsent(period(f.day(Store.date(inv, "invoiceDate"))), k -> zeros(3));
            r[0] = r[0].add(BigDecimal.ONE);
            r[1] = r[1].add(amountOf(documents.totals(td, inv, true)));
        }
        if (compare) {
            for (JsonObject inv : invoices(from == null ? null : from.minusYears(1), to == null ? null : to.minusYears(1))) {
                LocalDate d = f.day(Store.date(inv, "invoiceDate")).plusYears(1);
                BigDecimal[] r = rows.computeIfAbsent(period(d), k -> zeros(3));
                r[2] = r[2].add(amountOf(documents.totals(td, inv, true)));
            }
        }
        List<String[]> out = new ArrayList<>();
        BigDecimal[] sum = zeros(3);
        for (Map.Entry<String, BigDecimal[]> e : rows.entrySet()) {
            out.add(new String[] {e.getKey(), e.getValue()[0].toPlainString(), f.amount(e.getValue()[1]), compare ? f.amount(e.getValue()[2]) : ""});
            for (int i = 0; i < 3; i++) sum[i] = sum[i].add(e.getValue()[i]);
        }
        out.add(new String[] {"Total", sum[0].toPlainString(), f.amount(sum[1]), compare ? f.amount(sum[2]) : "", "bold"});
        p.table(new String[] {"Period", "Invoices", "Sales", compare ? "Previous year" : ""}, new float[] {0, 70, 100, 100}, out, 9);
    }

    private void customers(Pdf p) {
        Set<String> only = selected();
        Map<String, BigDecimal[]> sums = new LinkedHashMap<>();
        if (Store.bool(sel, "includeNoSaleCustomers", false)) {
            for (JsonObject c : td.list("Customer")) sums.put(Store.str(c, "id"), zeros(2));
        }
        for (JsonObject inv : invoices(from, to)) {
            BigDecimal[] r = sums.computeIfAbsent(String.valueOf(Store.str(inv, "customerId")), k -> zeros(2));
            r[0] = r[0].add(BigDecimal.ONE);
            r[1] = r[1].add(amountOf(documents.totals(td, inv, true)));
        }
        List<Map.Entry<String, BigDecimal[]>> list = new ArrayList<>(sums.entrySet());
        list.removeIf(e -> !only.isEmpty() && !only.contains(e.getKey()));
        list.sort((a, b) -> b.getValue()[1].compareTo(a.getValue()[1]));
        list = topBottom(list);
        List<String[]> out = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal[]> e : list) {
            JsonObject c = td.get("Customer", e.getKey());
            String name = c == null ? "(no customer)" : Documents.numberOf(c) + "  " + Store.str(c, "name");
            out.add(new String[] {name, e.getValue()[0].toPlainString(), f.amount(e.getValue()[1])});
            total = total.add(e.getValue()[1]);
        }
        out.add(new String[] {"Total", "", f.amount(total), "bold"});
        p.table(new String[] {"Customer", "Invoices", "Sales"}, new float[] {0, 70, 100}, out, 9);
    }

    /** ITEM, ITEM_PROFIT and ITEM_TYPE: invoice lines grouped by item or item type. */
    private void items(Pdf p, String report) {
        boolean byType = report.equals("ITEM_TYPE");
        boolean profit = report.equals("ITEM_PROFIT");
        boolean fallback = Store.bool(sel, "fallbackToItemCostPrice", true);
        Set<String> only = selected();
        Map<String, BigDecimal[]> sums = new LinkedHashMap<>(); // key -> {quantity, amount, cost}
        if (!byType && Store.bool(sel, "includeNoSaleItems", false)) {
            for (JsonObject i : td.list("Item")) sums.put(Store.str(i, "id"), zeros(3));
        }
        for (JsonObject inv : invoices(from, to)) {
            Totals t = documents.totals(td, inv, true);
            for (int i = 0; i < t.lines.size(); i++) {
                JsonObject d = t.lines.get(i);
                JsonObject item = td.get("Item", Store.str(d, "itemId"));
                String key = byType ? (item == null || Store.str(item, "itemType") == null ? "OTHER" : Store.str(item, "itemType"))
                        : item != null ? Store.str(item, "id") : "text:" + Store.str(d, "text");
                BigDecimal[] a = t.lineAmounts.get(i);
                BigDecimal qty = Documents.orZero(Store.dec(d, "quantity"));
                BigDecimal costPrice = Store.dec(d, "costPrice");
                if (costPrice == null && fallback) costPrice = Store.dec(item, "costPrice");
                BigDecimal[] s = sums.computeIfAbsent(key, k -> zeros(3));
                s[0] = s[0].add(qty);
                s[1] = s[1].add(includeGst ? a[2].add(a[1]) : a[2]);
                s[2] = s[2].add(costPrice == null ? BigDecimal.ZERO : qty.multiply(costPrice));
            }
        }
        List<Map.Entry<String, BigDecimal[]>> list = new ArrayList<>(sums.entrySet());
        list.removeIf(e -> !only.isEmpty() && !only.contains(e.getKey()));
        if (Store.str(sel, "reportTopBottom") != null) {
            list.sort((a, b) -> (profit ? b.getValue()[1].subtract(b.getValue()[2]).compareTo(a.getValue()[1].subtract(a.getValue()[2]))
                    : b.getValue()[1].compareTo(a.getValue()[1])));
            list = topBottom(list);
        }
        List<String[]> out = new ArrayList<>();
        BigDecimal[] total = zeros(3);
        for (Map.Entry<String, BigDecimal[]> e : list) {
            JsonObject item = td.get("Item", e.getKey());
            String name = byType ? e.getKey().charAt(0) + e.getKey().substring(1).toLowerCase(Locale.ROOT)
                    : item != null ? String.join("  ", nonNull(Store.str(item, "code"), Store.str(item, "description"))) : e.getKey().substring(5);
            BigDecimal[] s = e.getValue();
            BigDecimal margin = s[1].signum() == 0 ? BigDecimal.ZERO : s[1].subtract(s[2]).multiply(BigDecimal.valueOf(100)).divide(s[1], 1, RoundingMode.HALF_UP);
            out.add(profit ? new String[] {name, f.number(s[0]), f.amount(s[1]), f.amount(s[2]), f.amount(s[1].subtract(s[2])), margin.toPlainString() + "%"}
                    : new String[] {name, f.number(s[0]), f.amount(s[1])});
            for (int i = 0; i < 3; i++) total[i] = total[i].add(s[i]);
        }
        if (profit) {
            out.add(new String[] {"Total", f.number(total[0]), f.amount(total[1]), f.amount(total[2]), f.amount(total[1].subtract(total[2])), "", "bold"});
            p.table(new String[] {"Item", "Quantity", "Sales", "Cost", "Profit", "Margin"}, new float[] {0, 60, 80, 80, 80, 55}, out, 9);
        } else {
            out.add(new String[] {"Total", f.number(total[0]), f.amount(total[1]), "bold"});
            p.table(new String[] {byType ? "Item type" : "Item", "Quantity", "Sales"}, new float[] {0, 80, 100}, out, 9);
        }
    }

    private void payments(Pdf p) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject pay : td.list("Payment")) {
            if (inRange(f.day(Store.date(pay, "paymentDate")), from, to) && !"REJECTED".equals(Store.str(pay, "paymentStatus"))) list.add(pay);
        }
        list.sort(java.util.Comparator.comparing((JsonObject a) -> f.day(Store.date(a, "paymentDate"))));
        boolean detailed = !"SUMMARY".equals(Store.str(sel, "paymentReportType"));
        List<String[]> out = new ArrayList<>();
        Map<String, BigDecimal> byType = new TreeMap<>();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject pay : list) {
            JsonObject c = td.get("Customer", Store.str(pay, "customerId"));
            String type = Store.str(pay, "paymentType") == null ? "MANUAL" : Store.str(pay, "paymentType");
            List<String> invoices = new ArrayList<>();
            for (JsonObject a : td.list("PaymentAllocation")) {
                if (Store.str(pay, "id").equals(Store.str(a, "paymentId"))) invoices.add(Documents.numberOf(td.get("Invoice", Store.str(a, "invoiceId"))));
            }
            BigDecimal amount = Documents.orZero(Store.dec(pay, "amount"));
            String text = f.date(Store.date(pay, "paymentDate")) + "  " + (c == null ? "" : Store.str(c, "name"))
                    + (invoices.isEmpty() ? "" : "  (invoice " + String.join(", ", invoices) + ")")
                    + (Store.empty(Store.str(pay, "comment")) ? "" : "\n" + Store.str(pay, "comment"));
            if (detailed) out.add(new String[] {text, type, f.amount(amount)});
            byType.merge(type, amount, BigDecimal::add);
            total = total.add(amount);
        }
        for (Map.Entry<String, BigDecimal> e : byType.entrySet()) out.add(new String[] {"Total " + e.getKey(), "", f.amount(e.getValue()), "bold"});
        out.add(new String[] {"Total", "", f.amount(total), "bold"});
        p.table(new String[] {"Payment", "Type", "Amount"}, new float[] {0, 80, 90}, out, 9);
    }

    private void vat(Pdf p) {
        boolean paidOnly = Store.bool(sel, "includeOnlyPaidInvoices", false);
        Set<String> only = selected();
        Map<BigDecimal, BigDecimal[]> rates = new TreeMap<>();
        for (JsonObject inv : invoices(from, to)) {
            Totals t = documents.totals(td, inv, true);
            if (paidOnly && t.balance().signum() > 0) continue;
            for (Map.Entry<BigDecimal, BigDecimal[]> e : t.byRate.entrySet()) {
                if (!only.isEmpty() && !picked(inv, t, e.getKey(), only)) continue;
                BigDecimal[] r = rates.computeIfAbsent(e.getKey().stripTrailingZeros(), k -> zeros(2));
                r[0] = r[0].add(e.getValue()[0]);
                r[1] = r[1].add(e.getValue()[1]);
            }
        }
        List<String[]> out = new ArrayList<>();
        BigDecimal[] total = zeros(2);
        for (Map.Entry<BigDecimal, BigDecimal[]> e : rates.entrySet()) {
            BigDecimal[] r = e.getValue();
            out.add(new String[] {"GST/VAT " + f.number(e.getKey()) + "%", f.amount(r[0]), f.amount(r[1]), f.amount(r[0].add(r[1]))});
            total[0] = total[0].add(r[0]);
            total[1] = total[1].add(r[1]);
        }
        out.add(new String[] {"Total", f.amount(total[0]), f.amount(total[1]), f.amount(total[0].add(total[1])), "bold"});
        p.table(new String[] {"Rate", "Net", "GST/VAT", "Total"}, new float[] {0, 100, 90, 100}, out, 9);
    }

    /** Whether a GST/VAT label that the invoice uses at this rate was selected. */
    private boolean picked(JsonObject inv, Totals t, BigDecimal rate, Set<String> only) {
        if (Store.dec(inv, "fixedPrice") != null) return only.contains(rateLabel(Store.str(inv, "GSTDescription"), rate));
        for (int i = 0; i < t.lines.size(); i++) {
            if (t.lineAmounts.get(i)[3].compareTo(rate) == 0 && only.contains(rateLabel(Store.str(t.lines.get(i), "GSTDescription"), rate))) return true;
        }
        return false;
    }

    /** The label the app's rate picker shows: the description, with the percent added where it lacks it. */
    private String rateLabel(String description, BigDecimal rate) {
        NumberFormat nf = NumberFormat.getPercentInstance(f.locale);
        nf.setMaximumFractionDigits(2);
        String percent = nf.format(rate.movePointLeft(2));
        if (Store.empty(description)) return percent;
        return description.toLowerCase().contains(percent.toLowerCase()) ? description : description + " (" + percent + ")";
    }

    /**
     * The first (TOP_n) or last (BOTTOM_n) n entries of a list sorted from the highest figure down;
     * the whole list when no top/bottom was selected.
     */
    private <T> List<T> topBottom(List<T> sorted) {
        String tb = Store.str(sel, "reportTopBottom");
        if (tb == null || !tb.matches("(TOP|BOTTOM)_[0-9]+")) return sorted;
        int n = Math.min(sorted.size(), Integer.parseInt(tb.substring(tb.indexOf('_') + 1)));
        return new ArrayList<>(tb.startsWith("TOP") ? sorted.subList(0, n) : sorted.subList(sorted.size() - n, sorted.size()));
    }

    private static BigDecimal[] zeros(int n) {
        BigDecimal[] a = new BigDecimal[n];
        java.util.Arrays.fill(a, BigDecimal.ZERO);
        return a;
    }

    private static List<String> nonNull(String... values) {
        List<String> out = new ArrayList<>();
        for (String v : values) if (!Store.empty(v)) out.add(v);
        return out;
    }
}
