/*
 * Names one entity by id so that a list can bring its row into view. The id is fixed once the
 * event is built.
 */
package au.com.welriza.android.event;

/**
 * Asks a list to scroll to the row of the given entity. It is posted sticky, so a list that is
 * created later still receives it.
 */
public class PositionListEvent {
    protected String entityId;

    public PositionListEvent(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
