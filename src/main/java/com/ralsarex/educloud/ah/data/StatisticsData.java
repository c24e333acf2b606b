/*
 * Keeps per-user usage counters as an ORMLite table row and turns them into a JSON request body.
 * The row is keyed by the nametype string, with userId and userType beside ten int counters whose
 * columns default to 0. Setters overwrite a counter rather than add to it. toReqString packs eight
 * of the counters under numeric keys, while toString lists every field as text.
 */
package com.ralsarex.educloud.ah.data;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsData{
    
    /**
     * nametype is the row's id field, so it must be set before the object is stored, and two
     * objects with the same nametype address the same row.
     */
    @DatabaseField(id=true)
    String nametype;
    
    @DatabaseField
    long userId;
    
    /**
     * defaultValue "0" applies to the database column; a new Java object already holds 0 because
     * int fields start at 0.
     */
    @DatabaseField(defaultValue="0")
    int singleChat;
    
    @DatabaseField(defaultValue="0")
    int wonderfulMsg;
    
    @DatabaseField(defaultValue="0")
    int contactPhone;
    
    @DatabaseField(defaultValue="0")
    int newApp;
    
    @DatabaseField(defaultValue="0")
    int classChat;
    
    @DatabaseField(defaultValue="0")
    int syllabus;
    
    @DatabaseField(defaultValue="0")
    int contactNote;
    
    @DatabaseField(defaultValue="0")
    int baiduWenku;
    
    @DatabaseField(defaultValue="0")
    int jx;
    
    @DatabaseField(defaultValue="0")
    int newRes;
    
    /**
     * Unlike the counters, this column may be null; it appears in toString but is not sent by
     * toReqString.
     */
    @DatabaseField(canBeNull=true,defaultValue="0")
    int userType;
    
    public String getNametype() {
        return nametype;
    }

    public void setNametype(String nametype) {
        this.nametype = nametype;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }
  
    public int getSingleChat() {
        return singleChat;
    }

    public void setSingleChat(int singleChat) {
        this.singleChat = singleChat;
    }

    public int getClassChat() {
        return classChat;
    }

    public void setClassChat(int classChat) {
        this.classChat = classChat;
    }

    public int getJx() {
        return jx;
    }

    public void setJx(int jx) {
        this.jx = jx;
    }

    public int getSyllabus() {
        return syllabus;
    }

    public void setSyllabus(int syllabus) {
        this.syllabus = syllabus;
    }

    public int getWonderfulMsg() {
        return wonderfulMsg;
    }

    public void setWonderfulMsg(int wonderfulMsg) {
        this.wonderfulMsg = wonderfulMsg;
    }

    public int getContactNote() {
        return contactNote;
    }

    public void setContactNote(int contactNote) {
        this.contactNote = contactNote;
    }

    public int getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(int contactPhone) {
        this.contactPhone = contactPhone;
    }

    public int getBaiduWenku() {
        return baiduWenku;
    }

    public void setBaiduWenku(int baiduWenku) {
        this.baiduWenku = baiduWenku;
    }

    public int getNewRes() {
        return newRes;
    }

    public void setNewRes(int newRes) {
        this.newRes = newRes;
    }

    public int getNewApp() {
        return newApp;
    }

    public void setNewApp(int newApp) {
        this.newApp = newApp;
    }

    /**
     * Joins every field as name=value pairs separated by " ," with a null nametype printed as
     * null.
     */
    @Override
    public String toString() {
        
        StringBuilder sb =new StringBuilder();
        sb.append("nametype=");
        sb.append(nametype);
        sb.append(" ,userId=");
        sb.append(userId);
        sb.append(" ,userType=");
        sb.append(userType);
        sb.append(" ,singleChat=");
        sb.append(singleChat);
        sb.append(" ,classChat=");
        sb.append(classChat);
        sb.append(" ,jx=");
        sb.append(jx);
        sb.append(" ,syllabus=");
        sb.append(syllabus);
        sb.append(" ,wonderfulMsg=");
        sb.append(wonderfulMsg);
        sb.append(" ,contactNote=");
        sb.append(contactNote);
        sb.append(" ,contactPhone=");
        sb.append(contactPhone);
        sb.append(" ,baiduWenku=");
        sb.append(baiduWenku);
        sb.append(" ,newRes=");
        sb.append(newRes);
        sb.append(" ,newApp=");
        sb.append(newApp);
        return sb.toString();
    }
    
    /**
     * Builds one request entry with "key" and "num"; put with a literal name and an int value has
     * no failing case here, so the catch only satisfies the checked JSONException.
     */
    private JSONObject packData(int key,int num){
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("num", num);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * Emits eight entries in the fixed order 1, 2, 3, 6, 7, 8, 9, 10 for singleChat, classChat,
     * jx, contactNote, contactPhone, baiduWenku, newRes and newApp; keys 4 and 5 are not produced,
     * and syllabus, wonderfulMsg, nametype, userId and userType are not sent. Example: singleChat
     * 3 with all else 0 gives a first element with key 1 and num 3, then seven with num 0.
     */
    public String toReqString(){
        JSONArray array = new JSONArray();
        try {
            array.put(packData(1, singleChat));
            array.put(packData(2, classChat));
            array.put(packData(3, jx));
            array.put(packData(6, contactNote));
            array.put(packData(7, contactPhone));
            array.put(packData(8, baiduWenku));
            array.put(packData(9, newRes));
            array.put(packData(10, newApp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();   
    }
}
