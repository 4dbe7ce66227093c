/*
 * Persists a named role and derives its permissions from the AppRolePermission rows whose
 * appRole_id points at it. getPermissions runs that query on each call, maps each row to its
 * AppPermission and sorts by name ignoring case. isAdministrator scans that list for
 * MAINTAIN_APPUSER, and existsIn checks a list of user-role links for this role's id.
 */
package au.com.welriza.android.model;

import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@DatabaseTable
public class AppRole extends DomainDBEntity {
    @DatabaseField(canBeNull = false,width=50)
    private String name;

    public AppRole() {}

    public AppRole(final String id) {
        setId(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AppRolePermission> getRolePermissions() {
        return DomainDBEntity.<AppRolePermission>getAllFor(AppRolePermission.class, "appRole_id", this);
    }

    @Override
    public String toString() {
        return this.getName();
    }

    public List<AppPermission> getPermissions() {
        List<AppPermission> results = new ArrayList<>();
        // getRolePermissions runs the query again for the loop below, so each call fetches the
        // rows twice.
        if (this.getRolePermissions() == null) {
            return results;
        }
        for (AppRolePermission appRolePermission : this.getRolePermissions()) {
            results.add(appRolePermission.getPermission());
        }
        return SSUtil.asSortedList(results, new Comparator<AppPermission>() {
            @Override
            public int compare(AppPermission permission1, AppPermission permission2) {
                // Returns 1 whenever either side or its name is null, ranking the first argument
                // after the second.
                if (permission1 == null || permission2 == null || permission1.getName() == null ||
                        permission2.getName() == null) {
                    return 1;
                } else {
                    return permission1.getName().compareToIgnoreCase(permission2.getName());
                }
            }
        });
    }

    public boolean existsIn(final List<AppUserRole> appUserRoles) {
        for (AppUserRole appUserRole : appUserRoles) {
            // Compares ids, so separate objects for the same role still match; the first match
            // ends the loop.
            if (this.getId().equals(appUserRole.getRole().getId())) {
                return true;
            }
        }
        return false;
    }

    public boolean isAdministrator() {
        for (AppPermission appPermission : this.getPermissions()) {
            // The name match is exact and case-sensitive.
            if (appPermission.getName().equals("MAINTAIN_APPUSER")) {
                return true;
            }
        }
        return false;
    }
}
