/*
 * Wraps one DomainDBEntity passed to the constructor, which may be null; the setter lets a
 * receiver replace it.
 */
package au.com.welriza.android.event;

import au.com.welriza.android.model.DomainDBEntity;

public class ReadyToAddEvent {
    protected DomainDBEntity entity;

    public ReadyToAddEvent(final DomainDBEntity entity) {
        this.entity = entity;
    }

    public DomainDBEntity getEntity() {
        return entity;
    }

    public void setEntity(final DomainDBEntity entity) {
        this.entity = entity;
    }
}
