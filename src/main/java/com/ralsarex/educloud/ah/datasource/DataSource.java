/*
 * Gives app code one entry point to the local SchoolDB store for accounts, classes, contact
 * groups, contacts and discussions. It builds the database once, at construction, through a
 * synchronized lazy getter. Every other method fetches the database through that getter and passes
 * its arguments on, sometimes adapting types or fixing a flag. Results and return codes come
 * straight from SchoolDB, except where a count is turned into a boolean.
 */
package com.ralsarex.educloud.ah.datasource;

import android.content.ContentValues;
import android.content.Context;

import com.ralsarex.educloud.ah.data.Discuss;
import com.ralsarex.educloud.ah.data.ParentClass;
import com.ralsarex.educloud.ah.data.TeacherClass;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;
import com.ralsarex.educloud.ah.datasource.database.SchoolDB;

import java.util.List;

public class DataSource {
    /**
     * Used only to construct the SchoolDB on first access.
     */
    private Context mAppContext;

    private SchoolDB mSchoolDb;

    /**
     * Calls getDb at once so the database object exists before any query method runs.
     */
    public DataSource(Context app) {
        mAppContext = app;
        getDb();
    }

    /**
     * Synchronized so two threads racing on first use cannot build two SchoolDB instances; later
     * calls return the cached one.
     */
    public synchronized SchoolDB getDb() {
        if (mSchoolDb == null) {
            mSchoolDb = new SchoolDB(mAppContext);
        }
        return mSchoolDb;
    }

    /**
     * Delegates to replaceAccount and returns its long result unchanged.
     */
    public long addAccount(ContentValues cv) {
        return getDb().replaceAccount(cv);
    }

    public boolean insertTeacherClass(String accountName, List<TeacherClass> clsses) {
        return getDb().insertTeacherClass(accountName, clsses);
    }

    public boolean insertParentClass(String accountName, List<ParentClass> clsses) {
        return getDb().insertParentClass(accountName, clsses);
    }

    public int setDefaultAccount(String accountName, boolean isDefault) {
        return getDb().setDefaultAccount(accountName, isDefault);
    }

    public int clearDefaultAccount() {
        return getDb().clearDefaultAccount();
    }

    public int deleteAccount(String accountName) {
        return getDb().deleteAccount(accountName);
    }

    /**
     * The three sync-time setters differ only in which SchoolDB timestamp method they call; each
     * returns that method's int.
     */
    public int updateAccountSyncTeacherClassTime(String accountName, long time) {
        return getDb().updateAccountSyncTeacherClassTime(accountName, time);
    }
    
    public int updateAccountSyncHSContactTime(String accountName, long time){
    	return getDb().updateAccountSyncHSContactTime(accountName, time);
    }
    
    public int updateAccountSyncJSContactTime(String accountName, long time){
    	return getDb().updateAccountSyncJSContactTime(accountName, time);
    }

    /**
     * Hands the whole parsed group list, members included, to SchoolDB in one call.
     */
    public boolean insertContact(String accountName, List<ClazzWorkContactGroup> groupList) {
        return getDb().insertContacts(accountName, groupList);
    }

    public boolean insertContactGroup(String accountName,
            ClazzWorkContactGroup groupItem) {
        return getDb().insertOrUpdateContactsGroup(accountName, groupItem);
    }
    
    public int updateContactsGroupName(String accountName, long groupId, String gpName) {
    	return getDb().updateContactsGroupName(accountName, groupId, gpName);
    }

    /**
     * Passes all four filters to SchoolDB unchanged, with classid kept as a string.
     */
    public List<ClazzWorkContactGroup> getContactGroups(String accountName, boolean isGetTeacherContacts, boolean onlyGroup, String classid) {
        return getDb().getContactGroups( accountName,  isGetTeacherContacts,  onlyGroup,  classid);
    }
    
    /**
     * Uses the one-argument getContactGroups overload, which takes no teacher, group or class
     * filter.
     */
    public List<ClazzWorkContactGroup> getContactClass(String accountName) {
    	return getDb().getContactGroups(accountName);
    }
    
    public List<ClazzWorkContactGroup> getGradeClassNamesGroupList(String classid) {
    	return getDb().getGradeClassNamesGroupList(classid);
    }

    /**
     * Converts the class id to its decimal string for the class-based query, so 42 becomes "42".
     */
    public List<ClazzWorkContact> getIMContacts(String accountName, boolean isGetTeacherContacts, long classid) {
        return getDb().getIMContactsForClass(accountName, isGetTeacherContacts, String.valueOf(classid));
    }

    /**
     * An array of class ids selects the teacher query instead of the single-class one.
     */
    public List<ClazzWorkContact> getIMContacts(String accountName, boolean isGetTeacherContacts, long[] clazzs) {
        return getDb().getIMContactsForTeacher(accountName, isGetTeacherContacts, clazzs);
    }
    
    public ClazzWorkContact getIMContactsById(String accountName, long userId){
    	return getDb().getIMContactsById(accountName, userId);
    }

    /* 查询所有可选联系人(用于邀请注册) */
    public List<ClazzWorkContact> getIMContactsInvite(String accountName, boolean isGetTeacherContacts) {
        return getDb().getIMContactsForInvite(accountName, isGetTeacherContacts);
    }

    /* 查询所有可选联系人 */
    public List<ClazzWorkContact> getIMContactsInvite(String accountName) {
        return getDb().getIMContactsForInvite(accountName);
    }

    public List<ClazzWorkContact> getIMContactsInviteSearch(String accountName,
            boolean isGetTeacherContacts, String key) {
        return getDb().getIMContactsForInviteSearch(accountName, isGetTeacherContacts, key);
    }

    /**
     * Writes the invite status through updateContactSelectSts, passing id, type and status
     * unchanged.
     */
    public int updateIMContactInviteSts(String accountName, long id, int type, int invitests) {
        return getDb().updateContactSelectSts(accountName, id, type, invitests);
    }

    public List<ClazzWorkContact> getIMContactsByKey(String accountName, boolean isGetTeacherContacts,
            String key) {
        return getDb().getIMContactsForSearch(accountName, isGetTeacherContacts, key);
    }
    
    public List<ClazzWorkContact> getAllIMContacts(String accountName, String keyWord){
    	return getDb().getAllIMContacts(accountName, keyWord);
    }

    public boolean insertDiscusses(String accountName, long classId, List<Discuss> discussList,
            boolean append) {
        return getDb().insertDiscusses(accountName, classId, discussList, append);
    }

    public List<Discuss> getDiscusses(String accountName, long classId) {
        return getDb().getDiscusses(accountName, classId);
    }

    public ClazzWorkContact getContactById(String accountName, long id) {
        return getDb().getContactById(accountName, id);
    }
    
    public ClazzWorkContact getContactByClazzId(String accountName, long id) {
    	return getDb().getContactByClazzId(accountName, id);
    }
    
    /**
     * Always passes true as the third SchoolDB argument, so callers cannot change it here.
     */
    public ClazzWorkContactGroup getContactGroupById(String accountName, long id) {
        return getDb().getContactGroupById(accountName, id, true);
    }
    
    public List<ClazzWorkContact> getContactsByGroup(String accountName, long groupId){
    	return getDb().getContactsByGroup(accountName, groupId);
    }
    
    /**
     * Same as getContactsByGroup, but also passes a type to SchoolDB.
     */
    public List<ClazzWorkContact> getContactsByGroupType(String accountName, long groupId, int type){
    	return getDb().getContactsByGroupType(accountName, groupId, type);
    }
    
    
    /**
     * Clears the account's parent-class rows, then its teacher-class rows, in two separate calls.
     */
    public void deleteDataByAccountName(String accountName) {
    	getDb().deleteParentClass(accountName);
    	getDb().deleteTeacherClass(accountName);
    }
    
    /**
     * Looks up by short_dn alone, with no account filter.
     */
    public ClazzWorkContact queryCornetRelationByDn(String short_dn){
    	return getDb().getContactByShortDn(short_dn);
    }
    
    public boolean updateContactNameById(String accountName, long id, String userName, String avatar){
    	// Turns SchoolDB's updated-row count into a boolean: a count of 1 or more gives true, and
    	// 0 gives false.
    	return getDb().updateContactNameById(accountName, id, userName, avatar) > 0;
    }
}
