/*
 * Saves customers and items straight through the model's updateOrAdd calls, with fixed address,
 * payment terms and units, so document tests have something to pick. The GST rate and unit lookups
 * read the logged-in company's data, so these helpers only work after the base class has logged
 * in.
 */
package au.com.welriza.android.activity.document;

import android.content.Context;

import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.ItemType;
import au.com.welriza.android.model.Unit;

import java.math.BigDecimal;
import java.util.List;

/** Customers and items saved the way their edit screens save them, for the document tests. */
public final class DocumentFixtures {

    private DocumentFixtures() {
    }

    /**
     * The address is saved before the customer that holds it. Terms are always 14 and GST is
     * always charged. The discount may be null.
     */
    public static Customer customer(Context context, String name, String email, String phone, BigDecimal discount) {
        Customer customer = new Customer();
        Address address = new Address();
        address.setStreetAddress("1 George St");
        address.setCity("Sydney");
        address.setEmail(email);
        address.setPhone1(phone);
        customer.setAddress(address);
        Address.updateOrAdd(context, address);
        customer.setName(name);
        customer.setDiscount(discount);
        customer.setPaymentTerms(14);
        customer.setChargeGST(true);
        Customer.updateOrAdd(context, customer);
        return customer;
    }

    /**
     * Uses compareTo so scale is ignored, and "10" matches a stored 10.00. The first match wins. A
     * rate the company lacks fails the test instead of leaving the item without a rate.
     */
    public static GSTRate rate(BigDecimal rate) {
        List<GSTRate> all = GSTRate.getAll();
        for (GSTRate r : all) {
            if (r.getRate() != null && r.getRate().compareTo(rate) == 0) {
                return r;
            }
        }
        throw new AssertionError("no GST rate " + rate);
    }

    /**
     * Without a type the item is material, and so it gets the "Each" unit.
     */
    public static Item item(Context context, String description, BigDecimal price, BigDecimal gstRate) {
        return item(context, description, price, gstRate, ItemType.MATERIAL);
    }

    public static Item item(Context context, String description, BigDecimal price, BigDecimal gstRate, ItemType type) {
        Item item = new Item();
        item.setDescription(description);
        item.setPrice(price);
        item.setItemType(type);
        item.setActive(true);
        item.setGstRate(rate(gstRate));
        // Units are looked up by description, so the loaded company must already have "Hour" and
        // "Each".
        item.setUnit(Unit.getByDescription(context, type == ItemType.LABOUR ? "Hour" : "Each"));
        DomainDBEntity.updateOrAdd(context, item);
        return item;
    }
}
