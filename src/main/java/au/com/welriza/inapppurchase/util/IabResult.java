/*
 * Pairs a response code with a message; mResponse has no getter, and both fields are
 * package-private.
 */
package au.com.welriza.inapppurchase.util;

/**
 * Result of an in-app billing operation: a billing response code and a message describing it.
 * IabException carries one to tell what went wrong.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
}
