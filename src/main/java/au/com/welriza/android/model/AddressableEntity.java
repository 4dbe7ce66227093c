/*
 * Base for entities that own one Address, keeping the linked object and its id string in step and
 * forwarding the contact checks to it. setAddress records the id, setAddressId loads the Address
 * by id when none is linked, and getAddressId prefers the linked object's id. The forwarding
 * helpers return false, an empty string or an empty array when no address is linked, and
 * prepareToSync refreshes the id from the linked address before syncing.
 */
package au.com.welriza.android.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

public abstract class AddressableEntity extends DomainDBEntity {

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private transient Address address;

    /**
     * Carries no database annotation; it serves when no Address object is linked.
     */
    private String addressId;

    protected AddressableEntity() {
        super();
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
        if (address != null) {
            this.setAddressId(address.getId());
        } else {
            this.setAddressId(null);
        }
    }

    public String getAddressId() {
        if (address != null ) {
            return address.getId();
        }
        return addressId;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
        // Loads only when nothing is linked yet, so if an address is already set, the stored id
        // can differ from it while getAddressId still reports the linked object's id.
        if (addressId != null && address == null ) {
            this.address = DomainDBEntity.<Address>getEntityForId(Address.class, addressId);
        }
    }

    public String getAddressString(Context context) {
        if (this.getAddress() == null) {
            return "";
        } else {
            return this.getAddress().getAddressString(context);
        }
    }

    public boolean canShowOnMap(Context context) {
        if (this.getAddress() == null) {
            return false;
        } else {
            return this.getAddress().canShowOnMap(context);
        }
    }

    public boolean canEmail() {
        if (this.getAddress() == null) {
            return false;
        } else {
            return this.getAddress().canEmail();
        }
    }

    public boolean hasEmail() {
        if (this.getAddress() == null) {
            return false;
        } else {
            return this.getAddress().hasEmail();
        }
    }

    public boolean canCall() {
        if (this.getAddress() == null) {
            return false;
        } else {
            return this.getAddress().canCall();
        }
    }

    public boolean hasPhoneNumber() {
        if (this.getAddress() == null) {
            return false;
        } else {
            return this.getAddress().hasPhoneNumber();
        }
    }
    public boolean hasMobilePhoneNumber() {
        if (this.getAddress() == null) {
            return false;
        } else {
            return this.getAddress().hasMobilePhoneNumber();
        }
    }

    public String[] getPhoneNumbers() {
        if (this.getAddress() == null) {
            return new String[]{};
        } else {
            return this.getAddress().getPhoneNumbers();
        }
    }

    @Override
    public void prepareToSync() {
        super.prepareToSync();
        if (this.getAddress() != null) {
            this.setAddressId(this.getAddress().getId());
        } else {
            this.setAddressId(null);
        }
    }
}
