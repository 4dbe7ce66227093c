package au.com.welriza.android.event;

import au.com.welriza.android.util.LocationAddress;

/**
 * Event to signal that the address is retrieved
 */
public class AddressRetrievedEvent {

    /**
     * Stays null until setAddress is called, because the constructor leaves it unset.
     */
    protected LocationAddress address;

    /**
     * Getters and setters
     */

    public AddressRetrievedEvent() {
    }

    public LocationAddress getAddress() {
        return address;
    }

    public void setAddress(LocationAddress address) {
        this.address = address;
    }
}
