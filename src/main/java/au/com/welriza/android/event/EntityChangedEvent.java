/*
 * Describes a change to one entity by its class simple name and its id, plus whether it was
 * deleted and whether the change was local. isEntityClass lets a listener match the event to a
 * class.
 */
package au.com.welriza.android.event;

/**
 * A custom event to signal that a certain entity has been changed
 *
 */
public class EntityChangedEvent {

    protected String entityClassName;
    protected String entityId;
    protected boolean localChange;
    protected boolean deleted;

    /**
     * Getters and setters
     */
    public EntityChangedEvent(String entityClassName, String entityId, boolean deleted,
                              boolean localChange) {
        // The constructor takes deleted before localChange, the reverse of the field order, so
        // callers passing two booleans must follow the parameter order.
        this.entityClassName = entityClassName;
        this.entityId = entityId;
        this.deleted = deleted;
        this.localChange = localChange;
    }

    public String getEntityClassName() {
        return entityClassName;
    }

    public void setEntityClassName(String value) {
        entityClassName = value;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String value) {
        entityId = value;
    }

    public boolean getLocalChange() {
        return this.localChange;
    }

    public void setLocalChange(boolean value) {
        this.localChange = value;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean value) {
        deleted = value;
    }

    public boolean isEntityClass(Class klass) {
        // Compares against the simple name only, so Tenant matches any class named Tenant whatever
        // its package. A null entityClassName throws NullPointerException here.
        return getEntityClassName().equals(klass.getSimpleName());
    }
}
