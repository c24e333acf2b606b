/*
 * Builds avatar image URLs. Some rewrite an existing URL so its last path segment becomes a size
 * option; others build fixed paths from a user or group id.
 */
package com.ralsarex.educloud.ah.utils;

import com.ralsarex.educloud.ah.Consts;

public class AvatarUrlUtils {

    /**
     * 方法说明：小图
     */
    public static final String OPTION_SMALL = "small";
    
    /**
     * 方法说明：中图
     */
    public static final String OPTION_MIDDLE = "middle";
    
    /**
     * 方法说明：大图
     */
    public static final String OPTION_LARGE = "big";
    
    
    /**
     * 方法说明：获得小图地址
     * 
     * @param url
     *            原图的url
     * @return 小图的完整url
     * 
     * */
    public static String getSmallAvatarUrl(String url) {
        // Works through getAvatarUrl(String, String), replacing the last path segment with
        // "small".
        return getAvatarUrl(url, OPTION_SMALL);
    }
    
    /**
     * 方法说明：获得中图地址
     * 
     * @param url
     *            原图的url
     * @return 中图的完整url
     */
    public static String getMiddleAvatarUrl(String url) {
        return getAvatarUrl(url, OPTION_MIDDLE);
    }
    
    /**
     * 方法说明：获得大图地址
     * 
     * @param url
     *            原图的url
     * @return 大图的完整url
     */
    public static String getLargeAvatarUrl(String url) {
        return getAvatarUrl(url, OPTION_LARGE);
    }
    
    
    /**
     * 方法说明：获得头像完整url
     * 
     * @param userId 用户id
     * @return  完整url
     * */
    public static String getAvatarUrl(long userId)
    {
        // Appends the raw user id to a fixed header path, with no size folder or file suffix.
        return "http://avatars.example:8100/classSpace/upload/header/" + userId;
    }
    
    
    /**
     * 方法说明：对头像url进行处理
     * 
     * @param url
     *            待处理的url
     * @param option
     *            预处理选项（middle-中图,big-大图,small-小图）
     * @return 真正可见的头像URL
     * */
    public static String getAvatarUrl(String url, String option)
    {
        // Keeps everything up to and including the last slash, so "a/b/123/orig" becomes
        // "a/b/123/small". With no slash, the result is just the option, and a null url throws
        // NullPointerException.
        String newUrl = url.substring(0, url.lastIndexOf("/") + 1) + option;
        return newUrl;
    }
    
    
    /**
     * 方法说明：根据群ID得到群头像的URL
     * 
     * @param groupId
     *            群id
     * @return 群头像的URL
     * */
    public static String getGroupUrl(long groupId)
    {

        // The group id is appended directly to Consts.HOST_GROUP_AVATAR.
        return Consts.HOST_GROUP_AVATAR + groupId ;
    }

    public static String smallAvatarUrl(String url)
    {
        // Appends instead of replacing, so "x/123" becomes "x/123/small".
        return url + "/" + OPTION_SMALL;
    }

    public static String getSmallAvatarUrl(long userid)
    {
        // The size folder and file suffix are built into the path, so user 42 gives
        // ".../small/42_small.jpg".
        return "http://avatars.example:8100/classSpace/upload/header/small/"
                + userid + "_small.jpg";
    }

    public static String getMiddleAvatarUrl(long userid)
    {
        // Uses "mid" for the folder and suffix, not OPTION_MIDDLE's "middle".
        return "http://avatars.example:8100/classSpace/upload/header/mid/"
                + userid + "_mid.jpg";
    }

    public static String getLargeAvatarUrl(long userid)
    {
        return "http://avatars.example:8100/classSpace/upload/header/big/"
                + userid + "_big.jpg";
    }
}
