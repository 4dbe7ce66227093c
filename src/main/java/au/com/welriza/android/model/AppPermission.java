/*
 * Maps one named permission to a row of its ORM table. The id comes from the constructor or setId,
 * and the name from setName.
 */
package au.com.welriza.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A right that roles can hold, identified by its name (for example MAINTAIN_APPUSER). Permissions
 * come from the server; AppUser.hasPermission compares the names without regard to case.
 */
@DatabaseTable
public class AppPermission extends DomainDBEntity {
    /**
     * A required column of at most 50 characters.
     */
    @DatabaseField(canBeNull = false, width = 50)
    private String name;

    public AppPermission() {}

    public AppPermission(final String id) {
        setId(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
