/*
 * Base ORMLite open helper that builds, drops and rebuilds one table per DAO that a subclass lists
 * through getAllDao. Android calls onCreate for a new database and onUpgrade on a version change;
 * both end in the same create loop, so an upgrade throws away all rows and leaves empty tables.
 * resetDB does the same rebuild on demand, then clears the DAO object caches, runs the subclass
 * hook and clears the shared image cache, in that order.
 */
package au.com.welriza.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

import au.com.welriza.android.util.ImageHelper;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

public abstract class AbstractDatabaseHelper extends OrmLiteSqliteOpenHelper {

  /**
   * Kept from construction; resetDB passes its own context argument to the hook rather than this
   * field.
   */
  protected Context context;

  /**
   * Each constructor hands its table config source (file, stream, raw resource id, or none)
   * straight to the ORMLite superclass and stores the context.
   */
  public AbstractDatabaseHelper(Context context, String databaseName, CursorFactory factory,
      int databaseVersion, File configFile) {
    super(context, databaseName, factory, databaseVersion, configFile);
    this.context = context;
  }

  public AbstractDatabaseHelper(Context context, String databaseName, CursorFactory factory,
      int databaseVersion, InputStream configStream) {
    super(context, databaseName, factory, databaseVersion, configStream);
    this.context = context;
  }

  public AbstractDatabaseHelper(Context context, String databaseName, CursorFactory factory,
      int databaseVersion, int configFileId) {
    super(context, databaseName, factory, databaseVersion, configFileId);
    this.context = context;
  }

  public AbstractDatabaseHelper(Context context, String databaseName, CursorFactory factory,
      int databaseVersion) {
    super(context, databaseName, factory, databaseVersion);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    try {
      createAllTables(database, connectionSource);
    } catch (Throwable t) {
      Log.e(AbstractDatabaseHelper.class.getName(), "Create database failed", t);
      throw new RuntimeException(t);
    }
  }

  /**
   * oldVersion and newVersion are ignored: every upgrade drops every listed table and recreates
   * it, so going from version 3 to 4 leaves all tables empty. A RuntimeException from onCreate is
   * not caught here and passes straight through.
   */
  @Override
  public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
      int newVersion) {
    try {
      dropAllTables(connectionSource);

      // recreate the databases
      onCreate(database, connectionSource);
    } catch (SQLException e) {
      Log.e(AbstractDatabaseHelper.class.getName(), "Drop databases failed", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Reset the database and cache
   */
  public void resetDB(Context context) throws SQLException {

    // now drop / create the tables
    dropAllTables(getConnectionSource());
    // createAllTables uses only the connection source; the writable database fetched here is
    // passed along but not used by the loop.
    createAllTables(getWritableDatabase(), getConnectionSource());

    // now reset the dao cache
    clearAllCaches();

    // Runs after the caches are cleared, so a hook that reads through the DAOs sees the new empty
    // tables rather than cached objects.
    resetDBHook(context);

    // The image cache is cleared last, even when the hook does nothing.
    ImageHelper.instance().clear();
  }

  /**
   * Drop all DB tables
   */
  protected void dropAllTables(ConnectionSource connectionSource) throws SQLException {

    List<Dao> daoList = getAllDao();
    for (Dao dao : daoList) {
      // ignoreErrors is true, so a table that is already missing does not stop the loop; tables
      // are dropped in getAllDao order.
      TableUtils.dropTable(connectionSource, dao.getDataClass(), true);
    }
  }

  /**
   * Create all DB tables
   * 
   * @param database
   * @param connectionSource
   * @throws SQLException
   */
  protected void createAllTables(SQLiteDatabase database, ConnectionSource connectionSource)
      throws SQLException {

    List<Dao> daoList = getAllDao();
    for (Dao dao : daoList) {
      // IfNotExists makes a repeat call harmless for any table that still exists.
      TableUtils.createTableIfNotExists(connectionSource, dao.getDataClass());
    }
  }

  protected void clearAllCaches() throws SQLException {

    List<Dao> daoList = getAllDao();
    for (Dao dao : daoList) {
      // Any object cache a DAO keeps would otherwise still hold objects for rows the drop removed.
      dao.clearObjectCache();
    }
  }

  /**
   * One DAO per table; this single list drives drop, create and cache clearing, so a table left
   * out here is never created.
   */
  protected abstract List<Dao> getAllDao() throws SQLException;

  /**
   * Override to make any additional changes needed on database reset
   * 
   * @param context
   */
  protected void resetDBHook(Context context) {}
}
