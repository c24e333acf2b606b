/*
 * Gives an ImageView a default discussion avatar, picking a random index once and storing it in
 * the view's tag keyed by the view's id, so later calls on that view reuse the same picture.
 */
package com.ralsarex.educloud.ah.utils;

import android.widget.ImageView;

import com.ralsarex.educloud.ah.parent.R;

import java.util.Random;

public class AvatarUtil {
	public static int[] discussavatars = {R.drawable.default_user, R.drawable.default_user };
	
	public static void setDiscussAvatar(ImageView iView){
		if(iView != null){
			int i= getDiscussAvatarIndex(iView);
			iView.setImageResource(discussavatars[i]);
		}
	}
	public static int getDiscussAvatarIndex(ImageView iView){
		int result = 0,key = iView.getId();
		// A random index is drawn on every call, but a stored tag replaces it, so only the first
		// call's choice is kept.
		result = createRandom(0, discussavatars.length-1);
		if(iView.getTag(key)!= null){
			try {
				// A tag that is not an Integer is ignored, and the fresh random index is returned
				// without being stored.
				result = (Integer)iView.getTag(key);
			} catch (Exception e) {
			}
		}else{
			iView.setTag(key, result);
		}
		return result;
		}
	
	public static int createRandom(int start,int end){
		Random random = new Random();
		// Both ends are inclusive: start 0 and end 1 give nextInt(2), that is 0 or 1.
		return random.nextInt(end-start+1)+start;
	}
}
