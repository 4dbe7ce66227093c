/*
 * Base ORMLite SQLite helper whose schema is the set of tables behind the DAOs a subclass returns
 * from getAllDao. Creation creates every such table. An upgrade drops them all and recreates them.
 * resetDB does the same on demand, then clears DAO object caches, runs a subclass hook, clears the
 * image helper and sends a CONTENT_RESET local broadcast so listeners can reload.
 */
package com.ss.android.framework.db;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ss.android.framework.util.ImageHelper;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

public abstract class AbstractDatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Action of the local broadcast sent at the end of resetDB.
     */
    public static final String CONTENT_RESET = "ContentReset";
    
    /**
     * Kept from construction; resetDB uses its own context argument instead.
     */
    protected Context context = null;
    
    public AbstractDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        this.context = context;
    }
    
    public AbstractDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion, int configFileId) {
        super(context, databaseName, factory, databaseVersion, configFileId);
        this.context = context;
    }
    
    public AbstractDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion, File configFile) {
        super(context, databaseName, factory, databaseVersion, configFile);
        this.context = context;
    }
    
    public AbstractDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion, InputStream strea) {
        super(context, databaseName, factory, databaseVersion, strea);
        this.context = context;
    }
    
    @Override
    public void onCreate(SQLiteDatabase sqliteDb, ConnectionSource source) {
        try {
            this.createAllTables(sqliteDb, source);
        } catch (Throwable e) {
            Log.e(AbstractDatabaseHelper.class.getName(), "Create database failed", e);
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase sqliteDb, ConnectionSource source, int lastVersion, int currentVersion) {
        try {
            // Upgrades ignore both version numbers and rebuild from scratch, so all stored rows
            // are lost on any version change.
            this.dropAllTables(source);
            this.onCreate(sqliteDb, source);
        } catch (SQLException e) {
            Log.e(AbstractDatabaseHelper.class.getName(), "Drop databases failed", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Steps run in order, and DAO caches are cleared only after the tables are recreated. An
     * SQLException from dropping, creating or cache clearing stops the remaining steps, so no
     * broadcast is sent.
     */
    public void resetDB(Context context) throws SQLException {
        this.dropAllTables(this.getConnectionSource());
        this.createAllTables(this.getWritableDatabase(), this.getConnectionSource());
        this.clearAllCaches();
        this.resetDBHook(context);
        ImageHelper.instance().clear();

        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(CONTENT_RESET));

    }
    
    protected abstract List<Dao> getAllDao() throws SQLException;
    
    protected void resetDBHook(Context context) {
        //default empty implementation
    }
    
    protected void dropAllTables(ConnectionSource source) throws SQLException {
        for (Dao dao : getAllDao()) {
            // Passing true ignores errors while dropping, so a missing table does not fail the
            // drop.
            TableUtils.dropTable(source, dao.getDataClass(), true);
        }
    }

    /**
     * The database argument is unused; tables are created through the connection source, and
     * existing tables are left as they are.
     */
    protected void createAllTables(SQLiteDatabase sqliteDb, ConnectionSource source) throws SQLException {
        for (Dao dao : getAllDao()) {
            TableUtils.createTableIfNotExists(source, dao.getDataClass());
        }
    }

    protected void clearAllCaches() throws SQLException {
        for (Dao dao : getAllDao()) {
            dao.clearObjectCache();
        }
    }
}
