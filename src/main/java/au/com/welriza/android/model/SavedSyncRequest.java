/*
 * Persists JSON sync payloads together with the time each was saved, storing the JSON as string
 * bytes. Two static table operations are offered: listing every saved request oldest first, and
 * deleting those thirty or more days old. Both fetch the DAO from DatabaseHelper for the given
 * Context and log failures instead of throwing them.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.db.DatabaseHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

@DatabaseTable
public class SavedSyncRequest extends DomainDBEntity
{
	/**
	 * The field defaults to the moment the object is built, so a new request is stamped without a
	 * setter call.
	 */
	@DatabaseField(canBeNull = false)
	private Date syncTime = new Date();
	
	@DatabaseField(canBeNull = false, dataType=DataType.STRING_BYTES)
	private String json;

	public Date getSyncTime()
	{
		return syncTime;
	}

	public void setSyncTime(Date syncTime)
	{
		this.syncTime = syncTime;
	}

	public String getJson()
	{
		return json;
	}

	public void setJson(String json)
	{
		this.json = json;
	}

	public static List<SavedSyncRequest> getAll(Context context)
	{
		try
		{
			Dao<SavedSyncRequest, String> savedSyncRequestDao = DatabaseHelper.getHelper(context).getSavedSyncRequestDao();
			
			QueryBuilder<SavedSyncRequest, String> qb = savedSyncRequestDao.queryBuilder();
			// Ascending order returns the oldest saved request first.
			qb.orderBy("syncTime", true);

			PreparedQuery<SavedSyncRequest> pq = qb.prepare();
			
			return savedSyncRequestDao.query(pq);            
		}
		catch (Exception ex)
		{
			Log.e("WelriZa", "Error when getting saved sync requests", ex);
			// Callers receive null, not an empty list, when the query fails.
			return null;
		}
	}
	
	public static void removeExpired(Context c)
	{
		Date now = new Date();
		// The 1000L literal keeps the product in long arithmetic, because thirty days is
		// 2,592,000,000 ms, above the int maximum of 2,147,483,647.
		final long THIRTY_DAYS = 1000L * 60 * 60 * 24 * 30;
		Date cutoff = new Date(now.getTime() - THIRTY_DAYS);
						
		try
		{
			Dao<SavedSyncRequest, String> savedSyncRequestDao = DatabaseHelper.getHelper(c).getSavedSyncRequestDao();
			
			DeleteBuilder<SavedSyncRequest, String> deleteBuilder = savedSyncRequestDao.deleteBuilder();
			// The le condition also deletes a request saved exactly at the cutoff.
			deleteBuilder.where().le("syncTime", cutoff);
			
			PreparedDelete<SavedSyncRequest> preparedDelete = deleteBuilder.prepare();
			savedSyncRequestDao.delete(preparedDelete);
		}
		catch (Exception ex)
		{
			Log.e("WelriZa", "Error when deleting old saved sync requests", ex);
		}
		
		return;
	}	
}
