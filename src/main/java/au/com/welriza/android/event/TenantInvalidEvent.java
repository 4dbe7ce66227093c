/*
 * Holds the company code and id that the server turned down. Only the id has a getter, so a
 * subscriber can read back just that.
 */
package au.com.welriza.android.event;

/**
 * Posted when the server no longer accepts the stored company (tenant) id for its code.
 */
public class TenantInvalidEvent {
    protected String tenantCode;
    protected String tenantId;

    public TenantInvalidEvent(String tenantCode, String tenantId) {
        this.tenantCode = tenantCode;
        this.tenantId = tenantId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
