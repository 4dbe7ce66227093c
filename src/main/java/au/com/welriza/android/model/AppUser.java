/*
 * Represents a stored application user and answers role and permission questions about users.
 * Instance methods read this user's AppUserRole links, turn them into AppRole objects sorted by
 * name, and flatten those roles' permissions. Static methods look users up by username or email,
 * and count or list them through the ORMLite DAO. The logged-in user and that user's role links
 * and permissions sit in static caches. getCurrentUser and the load methods fill these caches on
 * first use, and reset empties them, so a changed stored username takes effect only after reset.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@DatabaseTable
public class AppUser extends DomainDBEntity {
   /**
    * Column names for building queries. Each constant's name field holds the database column
    * string; for example, COLUMNS.LAST_LOGON.name is "lastLogon".
    */
   public static enum COLUMNS{
      ID("id"),
      VERSION("version"),
      LAST_MODIFIED_LOCALLY("lastModifiedLocally"),
      LAST_MODIFIED_BY("lastModifiedBy"),

      NAME("name"),
      USERNAME("username"),
      PASSWORD("password"),
      EMAIL("email"),
      DISABLED("disabled"),
      LAST_LOGON("lastLogon");

      public final String name;

      COLUMNS(String name) {
         this.name = name;
      }
   }

   /**
    * Unique and required at the database level. getByUsername matches usernames trimmed and
    * ignoring case, so that looser rule is checked only through isUsernameUnique.
    */
   @DatabaseField(canBeNull = false,  width = 50, unique = true)
   private String username;

   @DatabaseField( width = 100 )
   private String name;

   @DatabaseField( canBeNull = false, width = 100 )
   private String password;

   @DatabaseField( canBeNull = false, width = 60, unique = true)
   private String email;

   @DatabaseField
   private Boolean disabled = false;

   @DatabaseField
   private Date lastLogon;

   public AppUser(){
      super();
   }

   public AppUser( String id ){
      super();
      setId( id );
   }

   public String getName(){
      // Falls back to the username when no display name is set, so toString can print the username
      // twice, e.g. "jo - jo".
      return SSUtil.empty( name ) ? getUsername() : name;
   }

   public void setName(String name){ this.name = name; }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public String getEmail() {
      return email;
   }

   public void setEmail(String email) {
      this.email = email;
   }

   /**
    * For the logged-in user, returns the shared cached link list, loading it once. If that list is
    * empty, or this is another user, the links are queried fresh from the database. The result is
    * null when no application context is available.
    */
   protected List<AppUserRole> getUserRoles(){
      Context context = WelriZaApplication.getAppContextCanBeNull();
      if( context != null ){
         AppUser currentUser = getCurrentUser( context );
         // Ids are compared ignoring case.
         if( currentUser != null && currentUser.getId().equalsIgnoreCase( getId() ) ){
            loadCurrentUserRoles( context );
            if( currentUserRolesList != null && currentUserRolesList.size() != 0 ){
               return currentUserRolesList;
            }
         }
      }
      return getThisUserRoles( context );
   }

   public Date getLastLogon() {
      return lastLogon;
   }

   public void setLastLogon(Date lastLogon) {
      this.lastLogon = lastLogon;
   }

   public Boolean getDisabled() {
      // A null stored value reads as not disabled.
      return disabled == null ? false : disabled;
   }

   public void setDisabled(Boolean disabled) {
      this.disabled = disabled;
   }

   /**
    * Ids come back in the same name order as getRoles. No roles gives an empty array, never null.
    */
   public String[] getRoleIds(){
      List<AppRole> roles = getRoles();
      if( roles != null && roles.size() != 0 ){
         String[] ids = new String[roles.size()];
         for( int i = 0; i < roles.size(); i++ ){
            AppRole role = roles.get( i );
            ids[i] = role.getId();
         }
         return ids;
      }
      return new String[0];
   }

   public List<AppRole> getRoles(){
      List<AppRole> roles = new ArrayList<AppRole>();
      List<AppUserRole> userRoles = getUserRoles();
      if( userRoles != null && userRoles.size() != 0 ){
         for( AppUserRole userRole : userRoles ){
            roles.add( userRole.getRole() );
         }
         // Sorted by role name ignoring case. A pair with a null role or a null name compares as
         // 1, which places the first after the second.
         return SSUtil.asSortedList( roles, new Comparator<AppRole>(){
             @Override
             public int compare(AppRole v1, AppRole v2) {
                 if( v1 == null || v2 == null || v1.getName() == null || v2.getName() == null ){
                     return 1;
                 }
                 return v1.getName().compareToIgnoreCase(v2.getName());
         }});
      }
      // Reached only when there are no links, giving an empty unsorted list.
      return roles;
   }

   public String getRolesString(){
      return getRolesString( getRoles() );
   }

   /**
    * Joins role names with a comma and a space; for example, Admin and Sales give "Admin, Sales".
    * Null or empty input gives an empty string.
    */
   public static String getRolesString(List<AppRole> roleList){
      if( roleList != null && roleList.size() != 0 ){
         StringBuilder sb = new StringBuilder();
         boolean first = true;
         for( AppRole role : roleList ){
            if( !first ){
               sb.append( ", " );
            }
            sb.append( role.getName() );
            first = false;
         }
         return sb.toString();
      } else {
         return "";
      }
   }

   /**
    * True as soon as any of this user's roles reports itself as administrator.
    */
   public boolean isAdminUser() {
      List<AppRole> roles = getRoles();
      if( roles != null && roles.size() != 0 ){
         for( AppRole role : roles ){
            if( role.isAdministrator() ){
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Concatenates the permissions of every role in role order without removing duplicates. Null
    * roles are skipped.
    */
   public List<AppPermission> getPermissions(){
      List<AppPermission> permissions = new ArrayList<AppPermission>();
      for( AppRole role : getRoles() ) {
         if( role != null ){
            permissions.addAll( role.getPermissions() );
         }
      }
      return permissions;
   }

   /**
    * getCount returns 0 when the count fails, so an error reads here as no users.
    */
   public static boolean isEmpty(Context context) {
      long count = getCount( context );
      return count == 0;
   }

   public static long getCount( Context context ){
      try {
            Dao<AppUser, String> userDao = DatabaseHelper.getHelper( context ).getAppUserDao();
            return userDao.countOf(userDao.queryBuilder().setCountOf(true).prepare());
      } catch ( Exception exc ) {
         Log.e("WelriZa", "Error when counting users details", exc );
      }
      return 0;
   }

   /**
    * Computes from this user's own roles on each call. The static hasPermission instead reads the
    * cached list of the logged-in user.
    */
   public boolean hasPermission( String permissionName ) {
      List<AppPermission> permissions = getPermissions();
      for( AppPermission permission : permissions ) {
         if( permission.getName().equalsIgnoreCase( permissionName ) ){
            return true;
         }
      }
      return false;
   }

   @Override
   public String toString() {
      return getUsername() + " - " + getName();
   }

   /**
    * Returns the cached user if set; otherwise looks up the username saved in preferences. When
    * none is saved, or no user matches, nothing is cached and the next call tries again.
    */
   public static synchronized AppUser getCurrentUser( Context context ){
      if( currentUser != null ){
         return currentUser;
      } else {
         String username = PreferenceHelper.instance().getUsername(context);
         if( !SSUtil.empty( username ) ){
            currentUser = getByUsername(context, username);
         }
         return currentUser;
      }
   }


   /**
    * Loads every user and compares usernames trimmed and ignoring case, so " Jo " finds "jo". Any
    * exception yields null, the same as no match.
    */
   public static AppUser getByUsername(Context context, String username) {
      try {
         Dao<AppUser, String> userDao = DatabaseHelper.getHelper( context ).getAppUserDao();
         List<AppUser> users = userDao.queryForAll();
         for( AppUser user : users ){
            if( user.getUsername().trim().equalsIgnoreCase( username.trim() ) ) {
               return user;
            }
         }
      }catch(Exception exc ){

      }
      return null;
   }

   /**
    * Returns false only when a user with a different id already holds the name. The id comparison
    * is exact.
    */
   public static boolean isUsernameUnique(Context context, AppUser user, String username){
      try {
         AppUser stored = getByUsername( context, username );
         if( stored == null ){
            return true;
         }
         if( stored.getId().equals( user.getId() ) ) {
            return true;
         }
      }catch(Exception exc ){

      }
      return false;
   }

   /**
    * Email matches ignore case but, unlike usernames, are not trimmed.
    */
   public static AppUser getByEmail(Context context, String email) {
      try {
         Dao<AppUser, String> userDao = DatabaseHelper.getHelper( context ).getAppUserDao();
         List<AppUser> users = userDao.queryForAll();
         for( AppUser user : users ){
            if( user.getEmail().equalsIgnoreCase( email ) ) {
               return user;
            }
         }
      }catch(Exception exc ){

      }
      return null;
   }

   /**
    * With a null id, as for a user not yet saved, any stored match makes the email not unique.
    */
   public static boolean isEmailUnique(Context context, String id, String email) {
      try {
         AppUser stored = getByEmail( context, email );
         if( stored == null ){
            return true;
         }
         if( id != null && stored.getId().equals( id ) ){
            return true;
         }
      }catch(Exception exc ){

      }
      return false;
   }

   /**
    * Returns null, not an empty list, when the query fails; getAdminUsers checks for that.
    */
   public static List<AppUser> getAll(Context context ){
      try {
         Dao<AppUser, String> userDao = DatabaseHelper.getHelper( context ).getAppUserDao();
         return userDao.queryForAll();
      }catch( Exception exc ){
         Log.e( "WelriZa", "Error when getting users", exc );
         return null;
      }
   }

   /**
    * True if the logged-in user has at least one of the given permission names. With no names
    * given it is false.
    */
   public static boolean hasAnyPermission( Context context, String ... perms){
      for( String perm : perms ){
         if( hasPermission( context, perm ) ){
            return true;
         }
      }
      return false;
   }

   /**
    * Uses the cached permission list of the logged-in user, filling it on the first call. Returns
    * false when context is null.
    */
   public static boolean hasPermission( Context context, String permission ){
      if( context != null && getCurrentUserPermissions( context ) != null ){
         for( AppPermission p : getCurrentUserPermissions( context ) ){
            if(p != null && p.getName().equalsIgnoreCase( permission )){
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Process-wide caches for the logged-in user. The Loaded flags are set only once a user is
    * found, so when no user is logged in an empty list is stored and the next call tries again.
    */
   private static List<AppPermission> currentUserPermissionList = null;
   private static boolean currentUserPermissionListLoaded = false;

   private static List<AppUserRole> currentUserRolesList = null;
   private static boolean currentUserRolesListLoaded = false;
   private static AppUser currentUser = null;

   /**
    * Falls back to the application context when none is given. With no context at all nothing is
    * set, and the cached list keeps its old value.
    */
   public static synchronized void loadCurrentUserPermissions( Context context ) {
      if( currentUserPermissionListLoaded ){
         return;
      }
      if( context == null ){
         context = WelriZaApplication.getAppContextCanBeNull();
      }
      if( context != null ){
         AppUser currentUser = getCurrentUser( context );
         if( currentUser != null ){
            currentUserPermissionList = currentUser.getPermissions();
            currentUserPermissionListLoaded = true;
         } else {
            currentUserPermissionList = new ArrayList<AppPermission>();
         }
      }
   }

   /**
    * Queries the AppUserRole rows whose appUser_id column points at the current user.
    */
   public static synchronized void loadCurrentUserRoles( Context context ){
      if( currentUserRolesListLoaded ){
         return;
      }
      if( context == null ){
         context = WelriZaApplication.getAppContextCanBeNull();
      }
      if( context != null ){
         AppUser currentUser = getCurrentUser( context );
         if( currentUser != null ){
            currentUserRolesList = DomainDBEntity.getAllFor( AppUserRole.class, "appUser_id", currentUser );
            currentUserRolesListLoaded = true;
         } else {
            currentUserRolesList = new ArrayList<AppUserRole>();
         }
      }
   }

   /**
    * Always queries the database, bypassing the current-user cache.
    */
   public List<AppUserRole> getThisUserRoles( Context context ){
      if( context == null ){
         context = WelriZaApplication.getAppContextCanBeNull();
      }
      if( context == null ){
         return null;
      }
      return DomainDBEntity.getAllFor( AppUserRole.class, "appUser_id", this );
   }

   public static List<AppPermission> getCurrentUserPermissions(Context context) {
      loadCurrentUserPermissions(context);
      return currentUserPermissionList;
   }

   /**
    * Clears every cache, so the next access reloads the user, roles and permissions from
    * preferences and the database.
    */
   public static void reset(){
      currentUser = null;
      currentUserPermissionList = null;
      currentUserPermissionListLoaded = false;
      currentUserRolesList = null;
      currentUserRolesListLoaded = false;
   }

   /**
    * Makes the stored links match the given roles. Links whose role is missing from the list are
    * removed from the list and deleted; then a new link is saved for each role not yet linked. For
    * the logged-in user, the list edited here can be the shared cache itself.
    */
   public synchronized void updateRoles( List<AppRole> Roles ){
      if( Roles == null ){
         return;
      }
      List<AppUserRole> userRoles = getUserRoles();
      if( userRoles == null ){
         return;
      }

      Iterator<AppUserRole> userRoleIterator = userRoles.iterator();
      while( userRoleIterator.hasNext() ){
         AppUserRole userRole = userRoleIterator.next();
         if( !userRole.existsIn( Roles ) ){
            // Removing through the iterator keeps the loop valid while shrinking the list that the
            // second loop checks against.
            userRoleIterator.remove();
            DomainDBEntity.delete( userRole );
         }
      }

      for( AppRole role : Roles ){
         if( !role.existsIn( userRoles )  ){
            AppUserRole userRole = new AppUserRole();
            userRole.setAppUser( this );
            userRole.setRole( role );
            DomainDBEntity.updateOrAdd( userRole );
         }
      }
   }

   /**
    * Collects every user whose id differs from self and who holds any administrator role. Passing
    * null for self includes all users.
    */
   public static List<AppUser> getAdminUsers(Context context, AppUser self ) {
      List<AppUser> adminUsers = new ArrayList<AppUser>();
      List<AppUser> users = getAll( context );
      if( users != null && users.size() > 0 ){
         for( AppUser user : users ){
            if( self == null || !user.getId().equals( self.getId() ) ){
               if( user.isAdminUser() ){
                  adminUsers.add( user );
               }
            }
         }
      }
      return adminUsers;
   }
}
