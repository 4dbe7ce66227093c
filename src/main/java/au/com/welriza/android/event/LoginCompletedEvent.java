/*
 * Result of a login, built empty and filled through setters, then delivered on the main thread to
 * LoginFragment.onLoginCompleted.
 */
package au.com.welriza.android.event;

public class LoginCompletedEvent {
    /**
     * Both codes start at 0 and stay 0 unless set; message stays null until setMessage is called.
     */
    protected int code = 0;
    protected int reportedErrorCode = 0;
    protected String message;
    /**
     * False unless setHostChanged(true) is called.
     */
    protected boolean hostChanged = false;

    //Constructor______
    public LoginCompletedEvent(){
    }

    //Public Methods_________________
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getReportedErrorCode(){
        return this.reportedErrorCode;
    }

    public void setReportedErrorCode(int reportedErrorCode) {
        this.reportedErrorCode = reportedErrorCode;
    }

    public String getMessage(){
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean getHostChanged(){
        return hostChanged;
    }

    public void setHostChanged(boolean hostChanged){
        this.hostChanged = hostChanged;
    }
}
