/*
 * Represents a contact or account with role, school and class details, plus list-selection state
 * such as checked and groupId. Helpers turn a user into display text: getName chooses between name
 * and nickname, getType maps the role code to a Chinese label, and the detail methods join sex,
 * role, school and class. parserList and toString render users as a bracketed text block.
 */
package com.ralsarex.educloud.ah.data;

import android.text.TextUtils;

import com.ralsarex.educloud.ah.utils.HanYuPinYinUtility;

import java.io.Serializable;
import java.util.List;

public class User implements Serializable {

    public int iscommon = 0;// 常用组系人标志

    public String timestamp;// 时间戳

    /**
     * Prints only id, name, type, remoteId, provinceAdd, nickname and profileUrl, one per line
     * inside braces; null fields appear as null.
     */
    @Override
    public String toString() {
        return new StringBuilder().append("{\n").append("  id:").append(id).append(",\n").append("  name:")
                .append(name).append(",\n").append("  type:").append(type).append(",\n").append("  remoteId:")
                .append(remote_id).append(",\n").append("  provinceAdd:").append(province_add).append(",\n")
                .append("  nickname:").append(nickname).append(",\n").append("  profileUrl:").append(profile_url)
                .append(",\n").append("}").toString();
    }

    public long id;
    public String name;
    public int type;// 角色类型,1,老师 2学生 3家长
    public long remote_id;
    public String province_add;
    public String nickname;
    public String profile_url;
    public String tel;
    public String school;
    public String classname;
    public String sex;

    public long groupId;
    public boolean checked;

    public String simplePinyin;
    public String nameHeadLetter;
    public long accountId;


    public static final int FmlNumTypeBase = 10;

    public String getSimplePinyin() {
        return simplePinyin;
    }

    /**
     * Stores the result of HanYuPinYinUtility.hanziToPinyin applied to the argument rather than
     * the argument itself, so the getter returns the converted text.
     */
    public void setSimplePinyin(String simplePinyin) {
        this.simplePinyin = HanYuPinYinUtility.hanziToPinyin(simplePinyin);
    }

    public String getNameHeadLetter() {
        return nameHeadLetter;
    }

    public void setNameHeadLetter(String nameHeadLetter) {
        this.nameHeadLetter = nameHeadLetter;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getRemote_id() {
        return remote_id;
    }

    public void setRemote_id(long remote_id) {
        this.remote_id = remote_id;
    }

    public String getProvince_add() {
        return province_add;
    }

    public void setProvince_add(String province_add) {
        this.province_add = province_add;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getProfile_url() {
        return profile_url;
    }

    public void setProfile_url(String profile_url) {
        this.profile_url = profile_url;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getIscommon() {
        return iscommon;
    }

    public void setIscommon(int iscommon) {
        this.iscommon = iscommon;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public List<Clazz> clazz;

    public List<Clazz> getClazz() {
        return clazz;
    }

    public void setClazz(List<Clazz> clazz) {
        this.clazz = clazz;
    }

    /**
     * Null gives an empty string; otherwise each user's toString is joined with commas inside
     * "[\n" and "\n]". The comma test compares the buffer length with the two opening characters,
     * so a comma goes before every item but the first. An empty list yields "[\n\n]".
     */
    public static String parserList(List<User> users) {
        if (users != null) {
            StringBuffer sb = new StringBuffer("[\n");

            for (User item : users) {
                if (sb.length() > "[\n".length()) {
                    sb.append(",");
                }
                sb.append(item.toString());
            }
            sb.append("\n]");
            return sb.toString();
        }
        return "";
    }

    /**
     * Maps role code 1, 2 or 3 to its label; any other code, including the 0 of a user whose type
     * was never set, gives an empty string.
     */
    public static String getType(int type) {
        String s = "";
        switch (type) {
            case 1:
                s = "教师";
                break;
            case 2:
                s = "学生";
                break;
            case 3:
                s = "家长";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Prefers name, then nickname, skipping a value that is empty or the literal text "null"; user
     * itself must not be null. Example: name "null" and nickname "abc" returns "abc".
     */
    public static String getName(User user) {
        if (!TextUtils.isEmpty(user.name) && !"null".equals(user.name)) {
            return user.name;
        } else if (!TextUtils.isEmpty(user.nickname) && !"null".equals(user.nickname)) {
            return user.nickname;
        } else {
            return "";
        }
    }

    /**
     * Joins sex, role label and school with spaces; String.valueOf and StringBuilder.append write
     * null as the text "null", so sex null, type 1 and school null gives "null 教师 null".
     */
    public String getDetailInfo() {
        return new StringBuilder(String.valueOf(sex)).append(" ").append(getType(type)).append(" ").append(school).toString();
    }

    /**
     * Students (type 2) get sex, school and class; every other type gets only the role label,
     * which is empty for codes outside 1 to 3.
     */
    public String getDetailInfoByRole() {
        if (type == 2) {
            return new StringBuilder(String.valueOf(sex)).append(" ").append(school).append(" ").append(classname).toString();
        } else {
            return getType(type);
        }
    }
}
