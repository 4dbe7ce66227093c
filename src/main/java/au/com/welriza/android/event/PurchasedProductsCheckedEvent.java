/*
 * Reports the end of a purchased-products check: whether anything changed, which starts false, and
 * an error message that stays null unless set.
 */
package au.com.welriza.android.event;

public class PurchasedProductsCheckedEvent{
    protected boolean anyChanges = false;
    protected  String errorMessage;

    public boolean getAnyChanges() {
        return anyChanges;
    }

    public void setAnyChanges(final boolean anyChanges) {
        this.anyChanges = anyChanges;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
