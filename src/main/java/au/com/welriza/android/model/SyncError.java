/*
 * Records a failed sync of one entity: the sync time, the entity's id, class name, code and
 * description, an error code and message, and a flag telling whether the entity should be removed.
 * Static helpers count the rows, delete rows ten or more days old and clear the table. Both bulk
 * deletions post a "SyncErrorsChanged" event through notifyChangedStatic, and changes to a single
 * row post the same event after the inherited notification. getEntity turns the stored class name
 * and id back into the entity by reflection.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.util.Date;

@DatabaseTable
public class SyncError extends DomainDBEntity
{
	@DatabaseField(canBeNull = false)
	private Date syncTime;
	
	@DatabaseField(canBeNull = false)
	private String entityId;
	
	@DatabaseField(canBeNull = false)
	private String entityClass;

	@DatabaseField
	private String entityCode;
	
	@DatabaseField
	private String entityDescription;
	
	@DatabaseField
	private Integer errorCode;
	
	@DatabaseField
	private String errorMessage;
	
	@DatabaseField
	private String otherInfo;
	
	@DatabaseField
	private boolean removeEntity = false;

	/**
	 * This field has no database annotation, so it is not persisted and reads back as true on
	 * every loaded row.
	 */
	private boolean addToSyncLog = Boolean.TRUE;
	
	protected SyncError()
	{
		// ORM constructor
	}
	
	public Date getSyncTime()
	{
		return syncTime;
	}

	public void setSyncTime(Date syncTime)
	{
		this.syncTime = syncTime;
	}
	
	public String getSyncTimeString(Context c)
	{
		// Yields an empty string when no sync time is set, so callers can concatenate the result
		// without a null check.
		if (getSyncTime() == null)
		{
			return "";
		}
		
		return SSUtil.formatDateTime(c, getSyncTime());
	}

	public String getEntityId()
	{
		return entityId;
	}

	public void setEntityId(String entityId)
	{
		this.entityId = entityId;
	}

	public String getEntityClass()
	{
		return entityClass;
	}

	public void setEntityClass(String entityClass)
	{
		this.entityClass = entityClass;
	}

	public String getEntityCode()
	{
		return entityCode;
	}

	public void setEntityCode(String entityCode)
	{
		this.entityCode = entityCode;
	}

	public String getEntityDescription()
	{
		return entityDescription;
	}

	public void setEntityDescription(String entityDescription)
	{
		this.entityDescription = entityDescription;
	}

	public Integer getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(Integer errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getOtherInfo()
	{
		return otherInfo;
	}

	public void setOtherInfo(String otherInfo)
	{
		this.otherInfo = otherInfo;
	}

	public boolean getRemoveEntity()
	{
		return removeEntity;
	}

	public void setRemoveEntity(boolean removeEntity)
	{
		this.removeEntity = removeEntity;
	}

	public boolean getAddToSyncLog()
	{
		return addToSyncLog;
	}

	public void setAddToSyncLog(boolean addToSyncLog)
	{
		this.addToSyncLog = addToSyncLog;
	}
	
	public DomainDBEntity getEntity()
	{
		String packageName = "au.com.welriza.android.model";
		// The stored class name is prefixed with the model package, so it must be the simple name
		// of a class in that package.
		String className = packageName + "." + getEntityClass();
		
		try
		{
			// Any failure here, such as an unknown class or a failed lookup, is swallowed and the
			// method returns null.
			Class<DomainDBEntity> entityType = (Class<DomainDBEntity>) Class.forName(className);
			return DomainDBEntity.getEntityForId(entityType, getEntityId());
		}
		catch (Exception ex)
		{
		}
		
		return null;
	}

	public enum COLUMNS
	{
		ID("id"),
		VERSION("version"),
		LAST_MODIFIED_LOCALLY("lastModifiedLocally"),
		LAST_MODIFIED_BY("lastModifiedBy"),
		SYNC_TIME("syncTime"),
		ENTITY_ID("entityId"),
		ENTITY_CLASS("entityClass"),
		ENTITY_CODE("entityCode"),
		ENTITY_DESCRIPTION("entityDescription"),
		ERROR_CODE("errorCode"),
		ERROR_MESSAGE("errorMessage"),
		OTHER_INFO("otherInfo"),
		REMOVE_ENTITY("removeEntity");
		
		public final String name;
		
		COLUMNS(String name)
		{
			this.name = name;
		}
	}
	
	@Override
	public String toString()
	{
		// Without an application context the time cannot be formatted, so only the class name is
		// shown.
		Context c = WelriZaApplication.getAppContextCanBeNull();
				
		if (c != null)
		{
			return getSyncTimeString(c) + " - " + getEntityClass();
		}
		else
		{
			return getEntityClass();
		}
	}
	
	public static long getCount(Context context)
	{
		try
		{
			Dao<SyncError, String> syncErrorDao = DatabaseHelper.getHelper(context).getSyncErrorDao();
			
			QueryBuilder<SyncError, String> qb = syncErrorDao.queryBuilder();
			// Makes the prepared query count rows instead of fetching them, which countOf
			// requires.
			qb.setCountOf(true);
	
			PreparedQuery<SyncError> pq = qb.prepare();
			
			return syncErrorDao.countOf(pq);
		}
		catch (Exception ex)
		{
			Log.e("WelriZa", "Error when counting sync errors", ex);
			// A failed count returns 0, the same result as an empty table.
			return 0;
		}
	}
	
	public void notifyChanged(boolean deleted)
	{
		// The inherited notification runs first, then the table-wide event.
		super.notifyChanged(deleted);
		notifyChangedStatic();
	}

	/**
	 * Shared by notifyChanged and by the bulk deletions, which remove rows without calling
	 * notifyChanged for each one.
	 */
	protected static void notifyChangedStatic()
	{
		// general background sync errors event
		EventHelper.post("SyncErrorsChanged");
	}	
	
	public static void removeExpired(Context c)
	{
		Date now = new Date();
		final int HOUR = 1000 * 60 * 60;
		// HOUR is 3,600,000 ms, so 240 hours is 864,000,000 ms, or ten days. That product still
		// fits in an int before it is subtracted from the long timestamp.
		Date cutoff = new Date(now.getTime() - (24 * 10) * HOUR);
		
		try
		{
			Dao<SyncError, String> syncErrorDao = DatabaseHelper.getHelper(c).getSyncErrorDao();
			
			DeleteBuilder<SyncError, String> deleteBuilder = syncErrorDao.deleteBuilder();
			// The le condition also deletes an error logged exactly at the cutoff.
			deleteBuilder.where().le(COLUMNS.SYNC_TIME.name, cutoff);
			
			PreparedDelete<SyncError> preparedDelete = deleteBuilder.prepare();
			syncErrorDao.delete(preparedDelete);
			
			// The event is posted only after the delete succeeds; on an exception the catch block
			// logs and no event is sent.
			notifyChangedStatic();
		}
		catch (Exception ex)
		{
			Log.e("WelriZa", "Error when deleting old sync errors", ex);
		}
	}
	
	public static void clearAllEntries(Context c)
	{				
		try
		{
			Dao<SyncError, String> syncErrorDao = DatabaseHelper.getHelper(c).getSyncErrorDao(); 
			// Deletes every row in the table, not just expired ones.
			TableUtils.clearTable(syncErrorDao.getConnectionSource(), syncErrorDao.getDataClass());
			
			notifyChangedStatic();
		}
		catch (Exception ex)
		{
			Log.e("WelriZa", "Error when clearing sync errors", ex);
		}
	}	
}
