/*
 * Records that an entity was deleted, by its id, an optional code and its class name. cleanup
 * prunes such records once they are about a year old.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.db.DatabaseHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.Date;

public class DeletedEntity extends DomainDBEntity {

    @DatabaseField(canBeNull = false)
    private String entityId;

    @DatabaseField
    private String entityCode;

    @DatabaseField(canBeNull = false)
    private String entityClass;

    public String getEntityId() {
        return entityId;
    }

    public String getEntityIdString() {
        if (getEntityId() != null) {
            return getEntityId();
        }
        return null;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public void setEntityCode(String entityCode) {
        this.entityCode = entityCode;
    }

    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    public static void cleanup( Context context ){
        // 8760 hours of 3600000 ms each is 365 days, or 31536000000 ms. The L suffixes keep the
        // product in long, because it overflows int.
        long yearAgoMillis = new Date().getTime() - 8760L * 3600000L;
        Date yearAgo = new Date( yearAgoMillis );
        //delete all entities older than 1 year
        try {
            Dao<DeletedEntity, String> dao = DatabaseHelper.getHelper( context ).getEntityDao( DeletedEntity.class );
            DeleteBuilder<DeletedEntity, String> deleteBuilder = dao.deleteBuilder();
            // Rows with no lastModifiedLocally are kept whatever their age.
            deleteBuilder.where().isNotNull("lastModifiedLocally").and().le("lastModifiedLocally", yearAgo);
            dao.delete(deleteBuilder.prepare());
        }catch( Exception exc ){
            Log.e("WelriZa", "Error when deleting old deleted entities", exc);
        }
    }
}
