/*
 * Persists measurement units as ORMLite rows keyed by id, each with a unique description and a
 * flag for decimal quantities, and offers lookup by description, a uniqueness check and a row
 * count. Every static method swallows database errors, returning null, false or 0 instead.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.db.DatabaseHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Unit extends DomainDBEntity {

    public enum COLUMNS {
        ID("id"),
        VERSION("version"),
        LAST_MODIFIED_LOCALLY("lastModifiedLocally"),
        LAST_MODIFIED_BY("lastModifiedBy"),
        DESCRIPTION("description"),
        ALLOW_DECIMALS("allowDecimals");

        public final String name;

        private COLUMNS(String name) {
            this.name = name;
        }
    }

    /**
     * Unique and indexed, up to 100 characters, so two units cannot share a description;
     * isDescriptionUnique lets callers test this first.
     */
    @DatabaseField(canBeNull = false, index = true, unique = true, width = 100)
    private String description;

    @DatabaseField
    private Boolean allowDecimals = Boolean.TRUE;

    public Unit() {

    }

    public Unit(String id) {
        this.setId(id);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getAllowDecimals() {
        return allowDecimals;
    }

    public void setAllowDecimals(Boolean allowDecimals) {
        this.allowDecimals = allowDecimals;
    }

    /**
     * Returns the description, so a unit shows as its description wherever it is turned into text;
     * null if unset.
     */
    @Override
    public String toString() {
        return this.getDescription();
    }

    public static Unit getByDescription(Context c, String desc) {
        try {
            Dao<Unit, String> unitDao = DatabaseHelper.getHelper(c).getUnitDao();
            return unitDao.queryForFirst(unitDao.queryBuilder().where()
                    .eq(COLUMNS.DESCRIPTION.name, desc)
                    .prepare());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when no unit has the description or the one that has it shares the given unit's id, so
     * a unit may keep its own description when edited. A lookup error also reads as no match and
     * gives true, while a null unit with a match throws inside the try and gives false.
     */
    public static boolean isDescriptionUnique(Context c, Unit unit, String description) {
        try {
            Unit u = getByDescription(c, description);
            if(u == null) {
                return true;
            } else {
                if(u.getId().equals(unit.getId())) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static long getCount(Context c) {
        try {
            Dao<Unit, String> unitDao = DatabaseHelper.getHelper(c).getUnitDao();
            // setCountOf turns the query into a row count; errors are logged and reported as 0.
            return unitDao.countOf(unitDao.queryBuilder().setCountOf(true).prepare());
        } catch (Exception e) {
            Log.e("WelriZa", "Error when counting units", e);
            return 0;
        }
    }
}
