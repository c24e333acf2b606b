/*
 * Parses a login response into a token and an optional user.
 */
package com.ralsarex.educloud.ah.data.clazzwork;

import com.ralsarex.educloud.ah.data.BaseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 登录返回结果
 *
 */
public class LoginResult extends BaseData {

    private static final long serialVersionUID = 4980503558799581800L;
    
    public User shequUser;//用户信息
    public String token; //token
    
    
    
    
    public static LoginResult fromJsonObject(JSONObject json)throws JSONException{
        LoginResult result = new LoginResult();
        result.token = json.optString("token");
        // isNull is true both for an absent key and for a JSON null, so in either case shequUser
        // stays null and only the token is kept.
        if (!json.isNull("user")) {
        	result.shequUser = User.fromJsonObject(json.optJSONObject("user"));
		}
        
        return result;
    }

    
    
    
}
