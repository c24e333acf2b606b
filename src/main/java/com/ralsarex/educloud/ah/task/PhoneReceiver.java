/*
 * Reacts to phone broadcasts. For an outgoing call it starts FxService with the dialed number and
 * incoming=false. For any other broadcast it registers a PhoneStateListener, and later call-state
 * changes then drive the rest. Ringing clears the application's need-send flag and starts
 * FxService with incoming=true. Going idle stops FxService and, if the application flag is still
 * set, clears it and runs getPhoneLen. getPhoneLen reads the newest call-log entry for the number
 * stored in BaseApplication. When there is no entry or its duration is not positive,
 * sendTrustPhone posts a callTrust command to the server with the stored call user id and type.
 */
package com.ralsarex.educloud.ah.task;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.lib.util.LogUtils;

import java.util.HashMap;
import java.util.Timer;

import org.json.JSONObject;

public class PhoneReceiver extends BroadcastReceiver {
    /**
     * Used as the log tag and as the tag for the request queued in sendTrustPhone.
     */
    private static String TAG = "PhoneReceiver";
    /**
     * Reassigned on every onReceive and again inside getPhoneLen; the listener checks it for null
     * before touching the application flag.
     */
    BaseApplication app;
    /**
     * Set in onReceive; the listener and getPhoneLen use it to start and stop FxService and to
     * query the call log, so they depend on onReceive having run first on this instance.
     */
    private Context mContext;
    private Timer trustTimer;
    /**
     * Separate from the application-level flag of the same name: getPhoneLen checks this field
     * only on the zero-duration path, while the listener reads and writes the flag held by
     * BaseApplication.
     */
    private boolean needSendMsg = true;

    /**
     * Each receiver instance owns its own listener, which is registered only in the non-outgoing
     * branch of onReceive.
     */
    PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // analyze phone state
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:// 响铃:来电号码
                    // Clearing the application flag on ring means the idle that follows an
                    // incoming call skips getPhoneLen, unless the flag is set true again in
                    // between.
                    if (app != null) {
                        LogUtils.d("---->set need false 响铃:来电号码, " + incomingNumber);
                        app.setNeedSendMsg(false);
                    } else {
                        LogUtils.d("---->can not set need false 响铃:来电号码, app=" + app
                                + " " + incomingNumber);
                    }

                    // Mirrors the outgoing branch of onReceive, but passes the caller's number and
                    // incoming=true.
                    Intent serviceIntent = new Intent(mContext, FxService.class);
                    serviceIntent.putExtra("phone_no", incomingNumber);
                    serviceIntent.putExtra("incoming", true);
                    mContext.startService(serviceIntent);
                    break;
                // Off-hook only logs; whether to send is decided later, at idle.
                case TelephonyManager.CALL_STATE_OFFHOOK: // 接听
                    LogUtils.d("----> 接听 needSendMsg=" + needSendMsg);

                    break;

                case TelephonyManager.CALL_STATE_IDLE: // 挂断
                    // The flag is cleared before getPhoneLen runs, so a second idle event for the
                    // same call does not send again.
                    if (app != null && app.isNeedSendMsg()) {
                        LogUtils.d("----> 挂断 need to send trust...");
                        app.setNeedSendMsg(false);
                        getPhoneLen();
                    } else {
                        LogUtils.d("----> 挂断  can not send trust, app=" + app);
                    }
                    // FxService is stopped on every idle event, whether or not anything was sent.
                    Intent intent = new Intent(mContext, FxService.class);
                    mContext.stopService(intent);
                    break;
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        // Context and application are refreshed on every broadcast, because the listener and
        // getPhoneLen read them later.
        mContext = context;
        app = BaseApplication.getInstance();

        // 如果是去电(拨出)
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            String phoneNumber = intent
                    .getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            L.d(TAG, "call OUT:" + phoneNumber);

            Intent serviceIntent = new Intent(mContext, FxService.class);
            serviceIntent.putExtra("phone_no", phoneNumber);
            serviceIntent.putExtra("incoming", false);
            mContext.startService(serviceIntent);

        } else {
            // 如果是来电
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Registration is what makes the ringing, off-hook and idle branches of the listener
            // run at all.
            tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Decides whether the last dialed call went unconnected. Example: a newest log row with
     * duration 35 sends nothing, while duration 0 or no row at all sends callTrust.
     */
    private void getPhoneLen() {
        String num = BaseApplication.getInstance().getDailNum();
        LogUtils.d("----------->getPhoneLen, needSendMsg=" + needSendMsg
                + " num=" + num);

        // With no stored number there is nothing to match in the call log, so nothing is sent.
        if (StringUtil.isNullOrEmpty(num)) {
            LogUtils.d("----------->getPhoneLen, num is  null or empty!!!");
            return;
        }

        try {
            @SuppressWarnings("deprecation")
            ContentResolver cr = mContext.getContentResolver();
            // The projection order fixes the column indexes read below: NUMBER is 0 and DURATION
            // is 4. Rows must match the number exactly and come newest first.
            Cursor cursor = cr.query(
                    CallLog.Calls.CONTENT_URI,
                    new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                            CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION },
                    CallLog.Calls.NUMBER + "=?", new String[] { num },
                    CallLog.Calls.DATE + " DESC");

            // A null cursor ends the method without sending.
            if (cursor == null) {
                LogUtils.d("----------->getPhoneLen, cursor is null !!!");
                return;
            }

            // No log row for the number is treated like an unconnected call. The command is sent
            // without consulting the needSendMsg field.
            if (cursor.getCount() < 1) {
                LogUtils.d("----------->getPhoneLen, cursor is empty!!! needSendMsg=" + needSendMsg);
                cursor.close();
                
                app = BaseApplication.getInstance();
                if (app != null) {
                    String userId = app.getCallUserId();
                    String usertype = app.getCalltype();
                    sendTrustPhone(userId, usertype);
                } else {
                    LogUtils.d("----------->app is null!!!");
                }
                return;
            }

            // Because of the DATE DESC order, position 0 is the most recent call to this number.
            cursor.moveToPosition(0);
            long duration = cursor.getLong(4);

            LogUtils.d("----------->getPhoneLen, num=" + cursor.getString(0)
                    + " duration=" + duration);

            // A positive duration means the call connected, so no command is sent.
            if (duration > 0) {
                LogUtils.d("----------->getPhoneLen, not need to send!!!");
            } else {
                app = BaseApplication.getInstance();
                if (app != null) {
                    String userId = app.getCallUserId();
                    String usertype = app.getCalltype();
                    LogUtils.d("----------->getPhoneLen, duration <= 0!!! needSendMsg=" + needSendMsg);
                    if (needSendMsg) {
                        sendTrustPhone(userId, usertype);
                    }
                } else {
                    LogUtils.d("----------->app is null!!!");
                }
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts commandtype=callTrust with the given user id and type. It returns without sending when
     * there is no application or no default account.
     */
    public void sendTrustPhone(String userid, String usertype) {
        HashMap<String, String> params = new HashMap<String, String>();
        BaseApplication app = BaseApplication.getInstance();

        if (app == null || app.getDefaultAccount() == null) {

            LogUtils.d("sendTrustPhone, app is null or defaultaccount is null, can not update phone trust");
            return;
        }
        params.put("commandtype", "callTrust");
        params.put("senduserid", userid);
        params.put("sendusertype", usertype);

        // The log shows the default account's ids, while the request carries the userid and
        // usertype arguments.
        LogUtils.d("sendTrustPhone, senduserid =" + app.getDefaultAccount().getUserId() + " sendusertype=" + app.getDefaultAccount().getUserType());

        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
                Consts.SERVER_URL, Method.POST, params, true,
                new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // optInt returns 0 when "ret" is absent, so a response without it is
                        // logged as success.
                        int ret = response.optInt("ret");
                        if (ret == 0) {
                            LogUtils.d("sendTrustPhone suceed");
                        } else {
                            LogUtils.d("sendTrustPhone failed1");
                        }
                    }
                }, new ErrorListener() {

                    // Network or server errors are only logged; there is no retry.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.d("sendTrustPhone failed");
                    }
                });

        // Queued under TAG, so requests can be found by this tag in the application's queue.
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

}
