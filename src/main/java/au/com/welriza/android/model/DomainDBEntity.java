/*
 * Base for locally stored, synced records: each gets a random UUID id, a version and a local
 * modification date, and saves, loads and deletes go through ORMLite DAOs fetched from
 * DatabaseHelper. updateOrAdd stamps the version and lastModifiedLocally only on entities ready to
 * sync, which is what getModified later selects to send. delete can leave a DeletedEntity record
 * behind and runs DeletedEntity.cleanup on every fifth recorded deletion. Saves and deletes both
 * clear the entity's per-id value cache and post an EntityChangedEvent. Failures are logged or
 * swallowed, and callers get null, an empty list or nothing.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.event.EntityChangedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.util.JsonExclude;
import au.com.welriza.android.util.ObjectValueCache;
import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public abstract class DomainDBEntity extends DomainEntity {

	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private Integer version;

	/**
	 * Indexed because getModified and getModifiedCustomersOrDocuments filter and range on this
	 * column.
	 */
	@JsonExclude
	@DatabaseField(index = true)
	private Date lastModifiedLocally;

	@JsonExclude
	@DatabaseField
	private Date lastModified;

	@JsonExclude
	@DatabaseField
	private String lastModifiedBy;

	/**
	 * Shared by all entity classes; counts recorded deletions since the last cleanup, and
	 * maybeCleanup resets it to zero on each fifth.
	 */
	private static int deletedEntitiesCleanupCounter = 0;

	/**
	 * Every new entity gets a random UUID at once, so it can be cached and linked before its first
	 * save.
	 */
	protected DomainDBEntity() {
		setId(UUID.randomUUID().toString());
	}

	/**
	 * Get cached value for given key
	 */
	public Object getCachedValue(String key) {
		// Values live in ObjectValueCache keyed by this id; saves and deletes empty them through
		// clearCache.
		if (getId() != null) {
			return ObjectValueCache.getCachedValue(getId(), key);
		}
		return null;
	}

	/**
	 * Set cached value for given key
	 */
	public void setCachedValue(String key, Object value) {
		if (getId() != null) {
			ObjectValueCache.setCachedValue(getId(), key, value);
		}
	}

	/**
	 * Remove cached value for given key
	 */
	public void removeCachedValue(String key) {
		if (getId() != null) {
			ObjectValueCache.removeCachedValue(getId(), key);
		}
	}

	/**
	 * Clear cache
	 */
	public void clearCache() {
		if (getId() != null) {
			ObjectValueCache.clearCache(getId());
		}
	}

	public String getId() {
		// An id cleared through setId is replaced by a fresh UUID on the next read, so this getter
		// never returns null.
		if (id == null) {
			setId(UUID.randomUUID().toString());
		}
		return id;
	}
	
	public String getIdString() {
		if(getId() != null) {
			return getId();
		} else {
			return null;
		}
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Date getLastModifiedLocally() {
		return lastModifiedLocally;
	}

	public void setLastModifiedLocally(Date lastModified) {
		this.lastModifiedLocally = lastModified;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	@Override
	public Long getNumericalId() {
		// Keeps only the digits of the id. For example, "a1b2-3" becomes 123. A long UUID can give
		// more digits than a Long holds, and then only the low-order 64 bits of that number are kept.
		String strNumId = getId().replaceAll("\\D+", "");
		return new BigInteger(strNumId).longValue();
	}

	public void notifyChanged(boolean deleted) {
		// Cached values are dropped before the event is posted, so anything reading through the
		// cache in response finds no stale entries.
		clearCache();

		EventHelper.post(new EntityChangedEvent(getClass().getSimpleName(),
				getId(), deleted, true));
	}

	/**
	 * Subclasses return false to keep a record out of getModified results and to stop updateOrAdd
	 * from stamping its version and date.
	 */
	public boolean isReadyToSync() {
		return true;
	}

	/**
	 * Prepares the entity before it is sent to the server
	 */
	public void prepareToSync() {

	}

	/**
	 * Selects rows with lastModifiedLocally set, after afterDate (exclusive) and up to beforeDate
	 * (inclusive) when given: with bounds 10:00 and 11:00, a row at 10:00 is left out and one at
	 * 11:00 kept. For Customer, Invoice and Quote the query also ORs in rows whose number is zero
	 * or null. Rows not ready to sync are then dropped in Java, and failure returns null.
	 */
	public static List<DomainDBEntity> getModified(Context context,
			Class entityClass, Date afterDate, Date beforeDate) {
		try {
			Dao entityDao = DatabaseHelper.getHelper(context).getEntityDao(
					entityClass);
			QueryBuilder qb = entityDao.queryBuilder();
			Where w = qb.where().isNotNull("lastModifiedLocally");
			if (afterDate != null) {
				w.and().gt("lastModifiedLocally", afterDate);
			}
			if (beforeDate != null) {
				w.and().le("lastModifiedLocally", beforeDate);
			}
			if (entityClass.getSimpleName().equals("Customer")
					|| entityClass.getSimpleName().equals("Invoice")
					|| entityClass.getSimpleName().equals("Quote")) {
				w.or().eq("number", 0).or().isNull("number");
			}
			List<DomainDBEntity> ret = entityDao.query(qb.prepare());
			Iterator<DomainDBEntity> iter = ret.iterator();
			while (iter.hasNext()) {
				DomainDBEntity ent = iter.next();
				if (!ent.isReadyToSync())
					iter.remove();
			}
			return ret;
		} catch (Exception e) {
			Log.e("WelriZa", "Error when getting modified entities", e);
			return null;
		}
	}

	/**
	 * Builds the same query and readiness filtering as getModified, with the same null on failure.
	 */
	public static List<DomainDBEntity> getModifiedCustomersOrDocuments(
			Context context, Class entityClass, Date afterDate, Date beforeDate) {
		try {
			Dao entityDao = DatabaseHelper.getHelper(context).getEntityDao(
					entityClass);
			QueryBuilder qb = entityDao.queryBuilder();
			Where w = qb.where().isNotNull("lastModifiedLocally");
			if (afterDate != null) {
				w.and().gt("lastModifiedLocally", afterDate);
			}
			if (beforeDate != null) {
				w.and().le("lastModifiedLocally", beforeDate);
			}
			if (entityClass.getSimpleName().equals("Customer")
					|| entityClass.getSimpleName().equals("Invoice")
					|| entityClass.getSimpleName().equals("Quote")) {
				w.or().eq("number", 0).or().isNull("number");
			}
			List<DomainDBEntity> ret = entityDao.query(qb.prepare());
			Iterator<DomainDBEntity> iter = ret.iterator();
			while (iter.hasNext()) {
				DomainDBEntity ent = iter.next();
				if (!ent.isReadyToSync())
					iter.remove();
			}
			return ret;
		} catch (Exception e) {
			Log.e("WelriZa", "Error when getting modified entities", e);
			return null;
		}
	}

	public static <T extends DomainDBEntity> T getEntityForId(Class entityClass, String id) {
		// Returns null without touching the database when id is empty or no application context is
		// available; the result is cast unchecked to the T the caller expects.
		if (SSUtil.empty(id))
			return null;
		Context appContext = WelriZaApplication.getAppContextCanBeNull();
		if (appContext == null)
			return null;
		return (T) getEntityForId(appContext, entityClass, id);
	}

	public static DomainDBEntity getEntityForId(Context context,
			Class entityClass, String id) {
		try {
			Dao entityDao = DatabaseHelper.getHelper(context).getEntityDao(
					entityClass);
			// A failed lookup is logged and turns into null, the same as a missing row.
			return (DomainDBEntity) entityDao.queryForId(id);
		} catch (Exception e) {
			Log.e("WelriZa", "Error when getting entity for id: " + id, e);
			return null;
		}
	}

	public static DomainDBEntity getByCode(Context context,
			Class entityClass, String code) {
		try {
			Dao entityDao = DatabaseHelper.getHelper(context).getEntityDao(
					entityClass);
			// The table name is the class's simple name in lowercase and the code matches
			// case-insensitively through SQLite's NOCASE; only the first match's id is read, then
			// loaded as a full entity. Any failure returns null without logging.
			GenericRawResults<String[]> rawResults = entityDao.queryRaw(
					"select id from " + entityClass.getSimpleName().toLowerCase(Locale.US)
							+ " where code = ? COLLATE NOCASE", code);
			List<String[]> results = rawResults.getResults();
			if (results == null || results.size() == 0) {
				return null;
			} else {
				String rawId = results.get(0)[0];
				return (DomainDBEntity) entityDao.queryForId(rawId);
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void updateOrAdd(DomainDBEntity domainDBEntity) {
		DomainDBEntity.updateOrAdd(domainDBEntity, true);
	}

	public static void updateOrAdd(DomainDBEntity domainDBEntity,
			boolean notifyChanged) {
		Context appContext = WelriZaApplication.getAppContextCanBeNull();
		if (appContext == null)
			return;
		DomainDBEntity.updateOrAdd(appContext, domainDBEntity, notifyChanged);
	}

	public static void updateOrAdd(Context context,
			DomainDBEntity domainDBEntity) {
		DomainDBEntity.updateOrAdd(context, domainDBEntity, true);
	}

	public static void updateOrAdd(Context context,
			DomainDBEntity domainDBEntity, boolean notifyChanged) {
		if (domainDBEntity == null)
			return;
		try {
			Dao entityDao = DatabaseHelper.getHelper(context).getEntityDao(
					domainDBEntity.getClass());

			if (domainDBEntity.isReadyToSync()) {
				// If the entity isn't ready to sync, its last modified locally
				// date stays the same, so it won't be sent to the server
				domainDBEntity.setLastModifiedLocally(new Date());
				// Version starts at 0 on the first ready save and rises by one on each later ready
				// save, so 3 becomes 4; an entity that is not ready is still written with its
				// version untouched.
				if (domainDBEntity.getVersion() == null) {
					domainDBEntity.setVersion(0);
				} else {
					domainDBEntity
							.setVersion(domainDBEntity.getVersion() + 1);
				}
			}

			// createOrUpdate inserts or replaces by id; an exception here skips both the cache
			// clear and the notification.
			entityDao.createOrUpdate(domainDBEntity);
			domainDBEntity.clearCache();

			if (notifyChanged) {
				domainDBEntity.notifyChanged(false);
			}
		} catch (Exception e) {
			Log.e("WelriZa", "Error when updating entity", e);
			return;
		}
	}

	public static void delete(DomainDBEntity domainDBEntity) {
		// A null context makes the full overload fall back to the application context.
		DomainDBEntity.delete(null, domainDBEntity);
	}

	public static void delete(Context context, DomainDBEntity domainDBEntity) {
		DomainDBEntity.delete(context, domainDBEntity, true);
	}

	public static void delete(Context context, DomainDBEntity domainDBEntity,
			boolean addToDeleted) {
		DomainDBEntity.delete(context, domainDBEntity, addToDeleted, true);
	}

	public static void delete(Context context, DomainDBEntity domainDBEntity,
			boolean addToDeleted, boolean notifyChanged) {
		if (domainDBEntity == null)
			return;
		if (context == null) {
			context = WelriZaApplication.getAppContextCanBeNull();
		}
		try {
			DatabaseHelper.getHelper(context)
					.getEntityDao(domainDBEntity.getClass())
					.deleteById(domainDBEntity.getId());
			// The DeletedEntity is saved through updateOrAdd, so it gets its own version, date and
			// change event.
			if (addToDeleted) {
				DeletedEntity deletedEnt = new DeletedEntity();
				deletedEnt.setEntityClass(domainDBEntity.getClass()
						.getSimpleName());
				deletedEnt.setEntityId(domainDBEntity.getId());
				DomainDBEntity.updateOrAdd(context, deletedEnt);

				// DeletedEntities clean up
				maybeCleanup(context);
			}
			domainDBEntity.clearCache();

			if (notifyChanged) {
				domainDBEntity.notifyChanged(true);
			}
		} catch (Exception e) {
			Log.e("WelriZa", "Error when deleting entity", e);
			return;
		}
	}

	protected static void maybeCleanup(Context context) {
		// Calls one to four only count; the fifth runs cleanup and resets the counter to zero.
		if (++deletedEntitiesCleanupCounter >= 5) {
			DeletedEntity.cleanup(context);
			deletedEntitiesCleanupCounter = 0;
		}
	}

	public static <T> List<T> getAllFor(Class entityClass,
			String columnName, Object columnValue) {
		return getAllFor(entityClass, columnName, columnValue, null, null);
	}

	public static <T> List<T> getAllFor(Class entityClass,
			String columnName, Object columnValue, String orderColumnName,
			Boolean ascending) {
		try {

			Context appContext = WelriZaApplication
					.getAppContextCanBeNull();
			// A missing context or any failure yields an empty list rather than null.
			if (appContext == null)
				return new ArrayList<T>();
			Dao entityDao = DatabaseHelper.getHelper(appContext).getEntityDao(
					entityClass);
			QueryBuilder qb = entityDao.queryBuilder();
			qb.where().eq(columnName, columnValue);
			// Sorting is raw SQL with NOCASE, so letters compare without case; ascending must be
			// non-null when an order column is given, otherwise unboxing throws and the catch
			// returns an empty list.
			if (!SSUtil.empty(orderColumnName)) {
				if (ascending) {
					qb.orderByRaw(orderColumnName + " COLLATE NOCASE ASC");
				} else {
					qb.orderByRaw(orderColumnName + " COLLATE NOCASE DESC");
				}
			}
			return (List<T>) entityDao.query(qb.prepare());
		} catch (Exception e) {
			Log.e("WelriZa", "Error when getting entities", e);
			return new ArrayList<T>();
		}
	}

	/**
	 * Loads every row of the class; like getAllFor it returns an empty list, not null, when the
	 * context is missing or the query fails.
	 */
	public static <T> List<T> getAll(Class entityClass) {
		try {

			Context appContext = WelriZaApplication
					.getAppContextCanBeNull();
			if (appContext == null)
				return new ArrayList<T>();

			Dao entityDao = DatabaseHelper.getHelper(appContext).getEntityDao(
					entityClass);
			return (List<T>) entityDao.queryForAll();
		} catch (Exception e) {
			Log.e("WelriZa", "Error when getting entities", e);
			return new ArrayList<T>();
		}
	}
}
