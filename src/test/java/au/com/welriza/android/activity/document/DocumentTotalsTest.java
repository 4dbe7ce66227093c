/*
 * Builds quotes directly through the model, without the screens, and adds lines with explicit
 * quantity, price, discount and GST rate. It then checks the amounts the Quote getters derive from
 * those lines. Each test starts from a freshly logged-in company with one customer and two items,
 * a tap and a labour item, both priced at 100 with 10% GST. The ROT/RUT test overrides those
 * prices and rates per line.
 */
package au.com.welriza.android.activity.document;

import static org.junit.Assert.assertEquals;

import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.ItemType;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.QuoteDetail;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of a document's totals (Document, DocumentDetail): GST inclusive and exclusive prices,
 * discounts, fixed prices, GST on the summary, customers not charged GST, and ROT/RUT.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentTotalsTest extends DocumentTestBase {

    private Customer customer;
    private Item tap;
    private Item labour;
    /**
     * Incremented for each line, so every line gets its own, later creation time.
     */
    private long created = System.currentTimeMillis();

    @Before
    public void customerAndItems() {
        customer = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", null, null);
        tap = DocumentFixtures.item(app, "Tap", new BigDecimal("100"), new BigDecimal("10"));
        labour = DocumentFixtures.item(app, "Fitting", new BigDecimal("100"), new BigDecimal("10"), ItemType.LABOUR);
    }

    /** A quote set up as a new one from the list is (QuoteListFragment.customerSelected). */
    private Quote quote(boolean gstInclusive) {
        Quote quote = new Quote();
        quote.setCustomer(customer);
        quote.updateAddress();
        quote.initializeTax(null);
        quote.setUseGst(true);
        quote.setGstInclusive(gstInclusive);
        DomainDBEntity.updateOrAdd(app, quote.getAddress());
        DomainDBEntity.updateOrAdd(app, quote);
        return quote;
    }

    /**
     * Price and GST rate come from the arguments, not from the item. A null discount stays null.
     */
    private void line(Quote quote, Item item, String quantity, String price, String discount, String gstRate) {
        QuoteDetail detail = new QuoteDetail();
        detail.setQuote(quote);
        detail.setItem(item);
        detail.setQuantity(new BigDecimal(quantity));
        detail.setPrice(new BigDecimal(price));
        detail.setDiscount(discount == null ? null : new BigDecimal(discount));
        detail.setGSTRate(new BigDecimal(gstRate));
        detail.setCreationDate(new Date(created++));
        DomainDBEntity.updateOrAdd(app, detail, false);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "0" matches 0.00; the message shows both values.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void inclusivePricesHoldTheirGst() {
        Quote quote = quote(true);
        line(quote, tap, "2", "110", "10", "10");
        line(quote, tap, "1", "50", null, "0");

        // 2 x 110 = 220 less 10% is 198, plus the 50 line makes 248; with no ROT/RUT the payable
        // equals the total.
        assertAmount("22.00", quote.getDiscountAmount());
        assertAmount("248.00", quote.getTotalAmount());
        // 198 x 10/110; the GST free line adds none
        assertAmount("18.00", quote.getGSTAmount());
        assertAmount("248.00", quote.getPayableAmount());
    }

    @Test
    public void exclusivePricesGetGstOnTop() {
        Quote quote = quote(false);
        line(quote, tap, "2", "100", "10", "10");

        // 2 x 100 = 200, 10% off gives 180, and 10% GST on top is 18, for 198.
        assertAmount("200.00", quote.getAmountBeforeDiscount());
        assertAmount("180.00", quote.getAmount());
        assertAmount("18.00", quote.getGSTAmount());
        assertAmount("198.00", quote.getTotalAmount());
    }

    @Test
    public void fixedPriceIsTakenWithOrWithoutGst() {
        Quote inclusive = quote(true);
        line(inclusive, tap, "2", "110", null, "10");
        inclusive.setFixedPrice(new BigDecimal("550"));
        inclusive.setGSTRate(new BigDecimal("10"));
        DomainDBEntity.updateOrAdd(app, inclusive);
        // The fixed 550 replaces the lines' 220 and holds its GST, 550 x 10/110 = 50; a fixed
        // price carries no discount.
        assertAmount("550.00", inclusive.getTotalAmount());
        assertAmount("50.00", inclusive.getGSTAmount());
        assertAmount("0", inclusive.getDiscountAmount());

        Quote exclusive = quote(false);
        line(exclusive, tap, "2", "100", null, "10");
        exclusive.setFixedPrice(new BigDecimal("500"));
        exclusive.setGSTRate(new BigDecimal("10"));
        DomainDBEntity.updateOrAdd(app, exclusive);
        // For the exclusive quote GST is added to the fixed 500: 50, making 550.
        assertAmount("50.00", exclusive.getGSTAmount());
        assertAmount("550.00", exclusive.getTotalAmount());
    }

    @Test
    public void customerNotChargedGstPaysNone() {
        Quote quote = quote(false);
        // The customer setting is switched off on the quote itself and saved before any line is
        // added.
        quote.setChargeGST(false);
        DomainDBEntity.updateOrAdd(app, quote);
        line(quote, tap, "2", "100", null, "10");

        assertAmount("0", quote.getGSTAmount());
        assertAmount("200.00", quote.getTotalAmount());
    }

    @Test
    public void gstOnTheSummaryIsRoundedOnceNotPerLine() {
        Quote perLine = quote(false);
        Quote summary = quote(false);
        summary.setCalculateGstOnSummary(true);
        DomainDBEntity.updateOrAdd(app, summary);
        // a document that never got the company's choice counts per line
        Quote unset = quote(false);
        unset.setCalculateGstOnSummary(null);
        DomainDBEntity.updateOrAdd(app, unset);
        // Every quote gets the same three lines of 1 x 0.33 at 10%, so only the GST rounding
        // setting differs.
        for (Quote quote : new Quote[] {perLine, summary, unset}) {
            for (int i = 0; i < 3; i++) {
                line(quote, tap, "1", "0.33", null, "10");
            }
        }

        // each line's 0.033 rounds to 0.03; the summary's 0.099 to 0.10
        assertAmount("0.09", perLine.getGSTAmount());
        // Net 0.99 plus 0.09 gives 1.08 per line; the summary's 0.10 gives 1.09.
        assertAmount("1.08", perLine.getTotalAmount());
        assertAmount("0.10", summary.getGSTAmount());
        assertAmount("1.09", summary.getTotalAmount());
        assertAmount("0.09", unset.getGSTAmount());
        assertAmount("1.08", unset.getTotalAmount());
    }

    @Test
    public void rotRutIsAShareOfTheLabourCappedByTheBuyersMaximum() {
        Quote quote = quote(false);
        quote.setUseRotRut(true);
        quote.setRotRutPercent(new BigDecimal("30"));
        quote.setRotPersonalId1("196408233234");
        quote.setRotMaximumAmount1(new BigDecimal("10000"));
        quote.setRotMaximumAmount2(BigDecimal.ZERO);
        DomainDBEntity.updateOrAdd(app, quote);
        line(quote, labour, "3", "101", null, "25");
        // The labour line is read back from the quote and flagged after it is saved, so only that
        // line takes part.
        QuoteDetail labourLine = quote.getDetails().get(0);
        labourLine.setRotRut(true);
        DomainDBEntity.updateOrAdd(app, labourLine, false);
        line(quote, tap, "1", "100", null, "25");

        // 30% of the labour with VAT (378.75) is 113.625, down to whole units; the tap does not count
        assertAmount("113", quote.getRotRutAmount());
        // Labour 3 x 101 = 303 plus 25% is 378.75, and the tap 100 plus 25% is 125, for 503.75;
        // payable is 503.75 - 113.
        assertAmount("503.75", quote.getTotalAmount());
        assertAmount("390.75", quote.getPayableAmount());

        // A maximum of 100, below the 113 share, caps the amount at 100.
        quote.setRotMaximumAmount1(new BigDecimal("100"));
        DomainDBEntity.updateOrAdd(app, quote);
        assertAmount("100", quote.getRotRutAmount());

        // With a fixed price the ROT/RUT amount drops to 0, so payable equals whatever the total
        // then is.
        quote.setFixedPrice(new BigDecimal("400"));
        DomainDBEntity.updateOrAdd(app, quote);
        assertAmount("0", quote.getRotRutAmount());
        assertAmount(quote.getTotalAmount().toPlainString(), quote.getPayableAmount());
    }
}
