/*
 * Holds the parameters of one request for server changes: the last sync time, whether products are
 * wanted, tenant identifiers and two paging positions.
 */
package au.com.welriza.android.db.sync;

/**
 * Asks the server for the changes since the last sync. A null timestamp asks for everything. The
 * two start ids page through images and document background images that did not fit in an
 * earlier answer.
 */
public class SyncRequestOutgoing {

    /**
     * Epoch milliseconds of the timestamp the server sent with its previous answer.
     */
    private Long timestamp;
    /**
     * A boxed Boolean, so it can also be left null as well as true or false.
     */
    private Boolean includeProducts;
    private String tenantCode;
    private String tenantId;
    private String startFromImageId;
    private String startFromDocumentBackgroundImageId;

    /**
     * Every field starts null until its setter is called.
     */
    public SyncRequestOutgoing() {
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Boxed so that null stays distinct from 0, which is the epoch itself.
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setIncludeProducts(Boolean includeProducts) {
        this.includeProducts = includeProducts;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setStartFromImageId(String startFromImageId) {
        this.startFromImageId = startFromImageId;
    }

    public void setStartFromDocumentBackgroundImageId(String startFromDocumentBackgroundImageId) {
        this.startFromDocumentBackgroundImageId = startFromDocumentBackgroundImageId;
    }
}
