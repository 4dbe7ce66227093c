/*
 * Bundles what a screen needs after a gateway request: whether it worked, which request it was,
 * the server's code and text, and for a participant check the participant found. The poster fills
 * it through the setters.
 */
package au.com.welriza.android.event;

import au.com.welriza.android.model.gateway.Participant;

/**
 * Result of an e-invoice gateway request. The result is 0 when the gateway answered and 1 on
 * failure; action is the request made (1 register, 2 query, 3 cancel) and errorCode the code of
 * the server's message. A participant check also carries the participant the gateway returned.
 */
public class GatewayActionCompletedEvent {
    /**
     * All three numbers start at 0 until they are set.
     */
    protected int result = 0;
    /**
     * All three request kinds arrive as this same event type, so a subscriber reads this number to
     * tell which request the answer belongs to.
     */
    protected int action = 0;
    protected int errorCode = 0;
    protected String message;
    /**
     * Null unless the request was a participant check.
     */
    protected Participant participant;

    public GatewayActionCompletedEvent() {
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Participant getParticipant() {
        return participant;
    }

    /**
     * Stored as given; null leaves the event without a participant.
     */
    public void setParticipant(Participant participant) {
        this.participant = participant;
    }
}
