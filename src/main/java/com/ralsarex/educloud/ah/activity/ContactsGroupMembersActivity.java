/*
 * Shows the members of one contact group in a grid, lets the user rename the group and opens a
 * chat with a member when one is tapped. The group id, display name and a source code come from
 * the launching Intent. The source code picks how members load: value 5 posts a getTempGroupDetail
 * request and parses the JSON reply, and any other value reads the local DataSource on a
 * background task. Both paths fill the same MyGridViewAdapter, and its items supply the id and
 * name passed to ChatActivity. The clazzname field is shared by the title, the name row and the
 * rename dialog, and a successful rename replaces it.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.activity.base.SchoolActivity;
import com.ralsarex.educloud.ah.adapter.MyGridViewAdapter;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;
import com.ralsarex.educloud.ah.datasource.DataSource;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.ProgressDialogUtils;
import com.ralsarex.educloud.ah.utils.StatusUtils;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.educloud.ah.utils.StringUtils;
import com.ralsarex.educloud.ah.utils.UIUtilities;
import com.ralsarex.educloud.ah.widget.MyEditDialog;
import com.ralsarex.lib.util.LogUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人组成员页面
 */
public class ContactsGroupMembersActivity extends SchoolActivity {
    private static final String TAG = ContactsGroupMembersActivity.class.getSimpleName();
    
    private MyGridViewAdapter adapter;
    private GridView gridView;
    /**
     * Kept so that loadMember can cancel an unfinished load before starting a new one.
     */
    private LoadContactsGroup loadGroupTask;
    /**
     * Read from the Intent and 0 when the extra is absent; used both for the local member query
     * and, with a prefix, in the server requests.
     */
    private long groupid;
    private Button to_chat;
    /**
     * Group display name from the Intent; when the extra is missing it stays null, and
     * StringBuilder writes a null value as the text "null" in the title.
     */
    private String clazzname;
    /**
     * Source code from the Intent, 0 when absent; only the value 5 makes loadMember fetch members
     * from the server.
     */
    private int from = 0;
    // 群名称
    private TextView tvGpName;
    private RelativeLayout rlyGpName;
    // 更改群名称dialog
    private MyEditDialog editDialog;
    private LinearLayout title_left;
    private TextView title_right, tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_group_members);
        // Must run before initTopBar and init, which read clazzname, groupid and from as set here.
        initViewIntentData();
        initTopBar();
        init();
    }

    /**
     * 初始化Intent相关数据
     */
    private void initViewIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            LogUtils.e("ContactsGroupMembersActivity, intent is null !!!");
            // finish() only schedules closing, so onCreate still goes on to build the views with
            // groupid 0 and a null name.
            finish();
        } else {
            groupid = intent.getLongExtra("groupid", 0);
            clazzname = intent.getStringExtra("clazzname");
            from = intent.getIntExtra("from", 0);
            L.w(this, "groupid = " + groupid + " clazzname = " + clazzname
                    + " from=" + from);
        }
    }

    private void initTopBar() {
        title_left = (LinearLayout) findViewById(R.id.title_left);
        title_right = (TextView) findViewById(R.id.title_right);
        // Only the back area and the to_chat button act as controls in the top bar.
        title_right.setVisibility(View.GONE);
        tvTitle = (TextView) findViewById(R.id.title_info);

        tvTitle.setText(new StringBuilder().append(clazzname).append("的成员")
                .toString());// 群成员

        to_chat = (Button) findViewById(R.id.to_chat);
        to_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button closes the page just like the back area; it does not open a chat
                // itself.
                finish();
            }
        });
        title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        tvGpName = (TextView) findViewById(R.id.tvGpName);
        rlyGpName = (RelativeLayout) findViewById(R.id.rlyGpName);
        tvGpName.setText(clazzname);

        rlyGpName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Replaces an empty or missing name with an empty string so the dialog is
                // prefilled with text, never null.
                if (StringUtils.isEmpty(clazzname)) {
                    clazzname = "";
                }
                editDialog = new MyEditDialog(ContactsGroupMembersActivity.this,
                        12, "群组名称", clazzname, "取消", "确定");
                editDialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        editDialog.dismiss();
                    }
                });
                editDialog.setOkListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Trimmed first, so input made only of spaces counts as empty and gets the
                        // prompt toast.
                        final String newNick = editDialog.getEditView().getText().toString().trim();
                        LogUtils.e("newNick="+newNick);
                        if (TextUtils.isEmpty(newNick)) {
                            UIUtilities.showToast(ContactsGroupMembersActivity.this, "请输入昵称");
                            return;
                        } else {
                            // The dialog stays open while the request runs and is dismissed only
                            // on success, so after a failure the typed name is still there to
                            // retry.
                            sendTempGroupModify(newNick);
                        }
                    }
                });
                editDialog.show();
            }
        });

    }

    /**
     * 修改临时群组
     */
    private void sendTempGroupModify(final String name) {
        ProgressDialogUtils.showProgressDialog(
                R.string.temp_group_modey_name, this, false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandtype", "tempGroupModify");
        // The id is sent as text with a fixed prefix in front of it; for example, groupid 27 is
        // sent as "103427".
        params.put("groupid", "1034" + String.valueOf(groupid));
        params.put("groupname", name);

        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
                Consts.SERVER_URL_TEST, Request.Method.POST, params, true,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optInt returns 0 when "result" is missing, so only an explicit 1 counts
                        // as success and every other reply goes to StatusUtils.handleStatus.
                        if (response.optInt("result") == 1) {
                            LogUtils.d("groupmember sendTempGroupModify suceed");
                            try {
                                // A failure to store the new name locally is only printed; the
                                // screen below still updates and shows the success toast.
                                DataSource dataSource = mApp.getDataSource();

                                dataSource.updateContactsGroupName(
                                        getAccountName(), groupid, name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ProgressDialogUtils.dismissProgressBar();
                            Toast.makeText(ContactsGroupMembersActivity.this,
                                    R.string.temp_group_modey_name_sucess, Toast.LENGTH_SHORT).show();
                            // Updating the shared field makes the row, the title and the next
                            // dialog prefill all show the new name.
                            clazzname = name;
                            tvGpName.setText(clazzname);
                            tvTitle.setText(new StringBuilder().append(clazzname).append("的成员").toString());// 群成员
                            editDialog.dismiss();

                        } else {
                            ProgressDialogUtils.dismissProgressBar();
                            StatusUtils.handleStatus(response,
                                    ContactsGroupMembersActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the progress dialog closes but the edit dialog stays
                        // open.
                        ProgressDialogUtils.dismissProgressBar();
                        Toast.makeText(ContactsGroupMembersActivity.this, "网络异常",
                                Toast.LENGTH_SHORT).show();
                        LogUtils.d("groupmember sendTempGroupModify failed");
                    }
                });
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    private void init() {
        gridView = (GridView) findViewById(R.id.grid_view);
        // The adapter is attached before loadMember runs, so either load path can fill it.
        adapter = new MyGridViewAdapter(this);
        gridView.setAdapter(adapter);
        loadMember();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Opens ChatActivity with a Bundle under "data": chatid is the tapped member's id
                // as text, chattype is 0, type is 1, and name is the member's name.
                Intent intent = new Intent();
                intent.setClass(ContactsGroupMembersActivity.this,
                        ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("chatid", adapter.getItem(position).id + "");
                bundle.putInt("chattype", 0);
                bundle.putInt("type", 1);
                bundle.putString("name", adapter.getItem(position).name);
                intent.putExtra("data", bundle);
                LogUtils.d("contact group starting chat----> buddyId="
                        + adapter.getItem(position).id
                        + " chattype=0 name="
                        + adapter.getItem(position).name);
                startActivity(intent);
            }
        });
    }

    private void loadMember() {
        L.d(this, "LoadContactsGroup");
        // 来自临时群组时从服务器获取成员
        if (5 == from) {
            getTempGroupInfo();
        } else {
            // An unfinished earlier task is cancelled with interruption; AsyncTask then skips its
            // onPostExecute, so only the newest result reaches the adapter.
            if (loadGroupTask != null
                    && loadGroupTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadGroupTask.cancel(true);
            }
            loadGroupTask = new LoadContactsGroup();
            loadGroupTask.execute();
        }
    }

    /**
     * 获取临时群组详情
     */
    private void getTempGroupInfo() {
        ProgressDialogUtils.showProgressDialog(R.string.get_temp_group_info,
                this, false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandtype", "getTempGroupDetail");
        // Uses the same prefixed id form as the rename request.
        params.put("groupid", "1034" + String.valueOf(groupid));

        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
                Consts.SERVER_URL_TEST, Request.Method.POST, params, true,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.e("result:" + response.optInt("result"));
                        if (response.optInt("result") == 1) {
                            LogUtils.d("groupmember getTempGroupInfo suceed");

                            ClazzWorkContactGroup groupItem = new ClazzWorkContactGroup();
                            groupItem.group_name = response
                                    .optString("groupname");
                            // optJSONArray returns null when "data" is missing or not an array,
                            // and that case is recorded as zero members.
                            JSONArray array = response.optJSONArray("data");
                            if (array != null && array.length() > 0) {
                                groupItem.group_members_count = array.length();
                                for (int i = 0; i < array.length(); i++) {
                                    ClazzWorkContact memberItem = new ClazzWorkContact();
                                    // getLong and getString throw when a key is missing; the catch
                                    // keeps whatever fields were already set, sets an empty avatar
                                    // and still adds the member. For example, a member without
                                    // "userimg" keeps its id and name, because those are read
                                    // first.
                                    try {
                                        JSONObject member = array.getJSONObject(i);
                                        memberItem.id = member.getLong("userid");
                                        memberItem.name = member
                                                .getString("username");
                                        memberItem.className = "";
                                        memberItem.schoolName = "";
                                        memberItem.dn = "";
                                        memberItem.short_dn = "";
                                        // When isNullOrEmpty reports the image text empty, the
                                        // avatar is stored as an empty string.
                                        if (StringUtil.isNullOrEmpty(member.getString("userimg"))) {
                                            memberItem.avatar_url = "";
                                        } else {
                                            memberItem.avatar_url = member
                                                    .getString("userimg");
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        memberItem.avatar_url = "";
                                    }
                                    groupItem.group_members.add(memberItem);
                                }
                            } else {
                                groupItem.group_members_count = 0;
                            }
                            // These group fields are filled in, but only group_members is handed
                            // to the adapter.
                            groupItem.type = 1;
                            groupItem.group_id = groupid;
                            groupItem.school_name = "";

                            // The adapter is updated only for a non-empty list, so an empty group
                            // leaves whatever the grid already shows, while the finish toast below
                            // still appears.
                            if (groupItem.group_members != null
                                    && groupItem.group_members.size() != 0) {
                                adapter.setIMFriendsDatas(groupItem.group_members); // 加载adapter
                            }
                            ProgressDialogUtils.dismissProgressBar();
                            Toast.makeText(ContactsGroupMembersActivity.this,
                                    R.string.update_group_info_finish, Toast.LENGTH_SHORT).show();

                        } else {
                            ProgressDialogUtils.dismissProgressBar();
                            StatusUtils.handleStatus(response,
                                    ContactsGroupMembersActivity.this);
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ProgressDialogUtils.dismissProgressBar();
                        Toast.makeText(ContactsGroupMembersActivity.this,
                                "网络异常", Toast.LENGTH_SHORT).show();
                        LogUtils.d("groupmember getTempGroupInfo failed");
                    }
                });
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    /**
     * Fills the grid with three built-in members, ids 1000001 to 1000003, through the same adapter
     * call as the server path, then dismisses any progress dialog.
     */
    private void testcode(long groupid) {
        LogUtils.e("----> testcode, temp group");

        ClazzWorkContactGroup groupItem = new ClazzWorkContactGroup();
        groupItem.group_name = "临时群组测试1";
        groupItem.group_members_count = 3;
        for (int i = 0; i < 3; i++) {
            ClazzWorkContact memberItem = new ClazzWorkContact();
            memberItem.id = 1000001 + i;
            memberItem.name = "临时群组测试1成员" + i;
            memberItem.avatar_url = "";
            memberItem.className = "";
            memberItem.schoolName = "";
            memberItem.dn = "";
            memberItem.short_dn = "";
            groupItem.group_members.add(memberItem);
        }
        groupItem.group_id = groupid;
        groupItem.type = 1;
        groupItem.school_name = "";

        if (groupItem.group_members != null
                && groupItem.group_members.size() != 0) {
            adapter.setIMFriendsDatas(groupItem.group_members); // 加载adapter
        }
        ProgressDialogUtils.dismissProgressBar();
        Toast.makeText(this, "测试数据ok", Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads the group's members from the local data source off the UI thread; onPostExecute runs
     * on the UI thread and fills the adapter only when the list is non-empty.
     */
    private class LoadContactsGroup extends
            AsyncTask<Integer, Void, List<ClazzWorkContact>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ClazzWorkContact> doInBackground(Integer... params) {
            // Uses the login name of the application's default account when the task runs, and the
            // groupid field as read from the Intent.
            return mDataSource.getContactsByGroup(mApp.getDefaultAccount()
                    .getLoginname(), groupid);
        }

        @Override
        protected void onPostExecute(List<ClazzWorkContact> result) {
            if (result != null && result.size() != 0) {
                adapter.setIMFriendsDatas(result); // 加载adapter
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
