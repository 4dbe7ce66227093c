/*
 * Links one AppUser to one AppRole as a stored row. Each side is held both as a foreign object
 * that ORMLite refreshes on read and as a plain id, which the setters and prepareToSync keep in
 * step.
 */
package au.com.welriza.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable
public class AppUserRole extends DomainDBEntity {
   @DatabaseField(foreign = true, foreignAutoRefresh = true)
   private transient AppUser appUser;
   /**
    * Not a database column; the id getters prefer the linked object's id over this value.
    */
   private String appUserId;

   @DatabaseField(foreign = true, foreignAutoRefresh = true)
   private transient AppRole role;
   private String roleId;

   public AppUserRole(){
      super();
   }

   public AppUser getAppUser(){
      return appUser;
   }

   /**
    * The object is assigned first, so setAppUserId finds it set and skips its database lookup.
    */
   public void setAppUser( AppUser appUser ){
      this.appUser = appUser;
      if( appUser != null ){
         setAppUserId( appUser.getId() );
      } else {
         setAppUserId( null );
      }
   }

   public AppRole getRole(){
      return role;
   }

   public void setRole( AppRole role ){
      this.role = role;
      if( role != null ){
         setRoleId( role.getId() );
      } else {
         setRoleId( null );
      }
   }

   public String getAppUserId(){
      if( appUser != null ){
         return appUser.getId();
      }
      return appUserId;
   }

   /**
    * Looks the user up by id only when no user is linked yet.
    */
   public void setAppUserId( String thisId ){
      appUserId = thisId;
      if( appUserId != null && appUser == null ){
         appUser = DomainDBEntity.getEntityForId( AppUser.class, appUserId );
      }
   }

   public String getRoleId(){
      if( role != null ){
         return role.getId();
      }
      return roleId;
   }

   public void setRoleId( String thisId ){
      roleId = thisId;
      if( roleId != null && role == null ){
         role = DomainDBEntity.getEntityForId( AppRole.class, roleId );
      }
   }

   /**
    * Compares this link's role id exactly with each listed role's id.
    */
   public boolean existsIn( List<AppRole> roleList ){
      for( AppRole role : roleList ){
         if( role.getId().equals( getRole().getId() ) ){
            return true;
         }
      }
      return false;
   }

   @Override
   public void prepareToSync(){
      super.prepareToSync();
      if( getAppUser() != null ){
         setAppUserId( getAppUser().getId() );
      } else {
         setAppUserId( null );
      }
      if( getRole() != null ){
         setRoleId( getRole().getId() );
      } else {
         setRoleId( null );
      }
   }
}
