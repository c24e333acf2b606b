/*
 * Maps a JSON object into class and child ids and names, and renders them as labeled lines in
 * toString. Unlike the other data classes here, it is not Serializable.
 */
package com.ralsarex.educloud.ah.data;

import org.json.JSONObject;

public class ParentClass {

    private long classId;
    
    private long childId;

    private String childName;

    private String className;
    
    private String short_dn;
    
    public static ParentClass fromJsonObject(JSONObject obj) {
        ParentClass parentClass = new ParentClass();
        
        // JSON keys differ from the field names: childId and childName come from parentid and
        // parentname, and className from clazzname. The opt getters give 0 or an empty string for
        // missing keys.
        parentClass.childId = obj.optLong("parentid");
        parentClass.childName = obj.optString("parentname");
        parentClass.classId = obj.optLong("classid");
        parentClass.className = obj.optString("clazzname");
        parentClass.short_dn = obj.optString("shortdn");
        return parentClass;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Labels are joined to values with no separator and each line ends in CRLF, so a childId
        // of 42 prints as id42.
        sb.append("id").append(childId).append("\r\n");
        sb.append("name").append(childName).append("\r\n");
        sb.append("classId").append(classId).append("\r\n");
        sb.append("className").append(className).append("\r\n");
        sb.append("short_dn").append(short_dn).append("\r\n");
        return sb.toString();
    }
    
    public long getChildId() {
        return childId;
    }

    public void setChildId(long childId) {
        this.childId = childId;
    }

    public String getChildName() {
        return childName;
    }

    public void setChildName(String childName) {
        this.childName = childName;
    }
    

	public String getShort_dn() {
		return short_dn;
	}

	public void setShort_dn(String short_dn) {
		this.short_dn = short_dn;
	}

    public long getClassId() {
        return classId;
    }

    public void setClassId(long classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
