package au.com.welriza.android.event;

import au.com.welriza.android.model.DomainDBEntity;

/**
 * A custom event to signal that a certain entity has been saved
 *
 */
public class EntitySavedEvent {

    /**
     * Holds a reference to the saved entity itself, not a copy, so later edits to the entity show
     * through this event.
     */
    protected DomainDBEntity entity;

    /**
     * Getters and setters
     */
    public EntitySavedEvent(DomainDBEntity entity) {
        this.entity = entity;
    }

    public DomainDBEntity getEntity() {
        return entity;
    }

    public void setEntity(DomainDBEntity value) {
        entity = value;
    }
}
