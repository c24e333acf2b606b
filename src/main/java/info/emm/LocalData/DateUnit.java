// Part of the messaging SDK written for this app (the original SDK can't be had): date text.
package info.emm.LocalData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUnit {

	/** 毫秒时间 → "yyyy-MM-dd HH:mm" */
	public static String getMMddFormat1(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
	}
}
