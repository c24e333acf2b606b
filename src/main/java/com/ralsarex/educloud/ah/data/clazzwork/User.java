/*
 * Represents a user with a type, id, name and class list, built from JSON, and renders users as
 * readable text for output.
 */
package com.ralsarex.educloud.ah.data.clazzwork;

import com.ralsarex.educloud.ah.data.BaseData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户，老师或者家长
 * 
 */
public class User extends BaseData {
    
    private static final long serialVersionUID = 6364978339561786945L;
    
    public int type;
    public List<Clazz> clazz;
    public long id;
    public String name;
    private boolean isSelected;
    
    public static final int FmlNumTypeBase = 10;

    @Override
    public String toString() {
        // Output is brace-wrapped key:value lines, not valid JSON, since strings are unquoted and
        // a trailing comma follows type.
        StringBuffer sb = new StringBuffer("{\n");
        sb.append("  id:").append(id).append(",\n");
        sb.append("  name:").append(name).append(",\n");
        sb.append("  type:").append(type).append(",\n");
        sb.append("}");
        return sb.toString();
    }
    
    
    public static String parserList(List<User> users){
        if (users != null) {
            StringBuffer sb = new StringBuffer("[\n");
            for (User item : users) {
                // Adds a comma before every item except the first, detected by nothing having been
                // appended after the opening bracket yet.
                if (sb.length() > "[\n".length()) {
                    sb.append(",");
                }
                sb.append(item.toString());
            }
            sb.append("\n]");
            return sb.toString();
        }
        // A null list yields an empty string, while an empty list yields just the bracket pair.
        return "";
    }
    
    /**
     * Maps 1, 2 and 3 to labels; any other value returns an empty string.
     */
    public static String getType(int type){
        String s = "";
        switch (type) {
        case 1:
            s = "老师";
            break;
        case 2:
            s = "家长";
            break;
        case 3:
            s = "自定义注册用户";
            break;
        default:
            break;
        }
        return s;
    }        
 
    public boolean isOrdered(){
        return true;
    }
    
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
    
    
    /**
     * Scalar fields use opt getters and default to 0 or an empty string.
     */
    public static User fromJsonObject(JSONObject json) throws JSONException{
        User user = new User();
        user.id = json.optLong("id");
        user.name = json.optString("name");
        user.type = json.optInt("type");
        if (!json.isNull("classes")) {
        	// 班级
        	JSONArray clazzJsonArr = json.optJSONArray("classes");
        	int clazzNum = clazzJsonArr.length();
        	ArrayList<Clazz> clazzs = new ArrayList<Clazz>(clazzNum);
        	for (int i = 0; i < clazzNum; i ++) {
        		// Each classes element wraps its class object under the clazz key.
        		JSONObject clazzJson = clazzJsonArr.optJSONObject(i).optJSONObject("clazz");
        		clazzs.add(Clazz.fromJsonObject(clazzJson));
        	}
        	user.clazz = clazzs;
		} else {
			// Absent classes still gives an empty list, so clazz is non-null after parsing.
			user.clazz = new ArrayList<Clazz>(0);
		}
        return user;
    }
    
    
    
    
    
}
