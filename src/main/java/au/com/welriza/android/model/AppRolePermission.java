/*
 * Persists one link between a role and a permission, keeping each side both as a foreign object
 * and as an id string. The id getters prefer the linked object's id, and the id setters load the
 * object by id only when none is linked yet. setAppRole and setPermission do not update the id
 * fields, but the getters still report the object's id.
 */
package au.com.welriza.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class AppRolePermission extends DomainDBEntity {
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private transient AppRole appRole;

    /**
     * Carries no database annotation; getAppRoleId falls back to it only when no AppRole object is
     * linked.
     */
    private String appRoleId;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private transient AppPermission permission;

    private String permissionId;

    public AppRole getAppRole() {
        return appRole;
    }

    public void setAppRole(AppRole appRole) {
        this.appRole = appRole;
    }

    public AppPermission getPermission() {
        return permission;
    }

    public void setPermission(AppPermission permission) {
        this.permission = permission;
    }

    public String getAppRoleId() {
        if (appRole != null ) {
            return appRole.getId();
        }
        return appRoleId;
    }

    public void setAppRoleId(String appRoleId) {
        this.appRoleId = appRoleId;
        if (appRoleId != null && appRole == null ) {
            this.appRole = DomainDBEntity.<AppRole>getEntityForId(AppRole.class, appRoleId);
        }
    }

    public String getPermissionId() {
        if (permission != null ) {
            return permission.getId();
        }
        return permissionId;
    }

    public void setPermissionId(String permissionId) {
        this.permissionId = permissionId;
        if (permissionId != null && permission == null ) {
            this.permission = DomainDBEntity.<AppPermission>getEntityForId(AppPermission.class, permissionId);
        }
    }

}
