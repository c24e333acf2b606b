/*
 * Lets a user write a text post for one class and send it to the server with a POST request.
 * startIntent passes the class id and a source code as Intent extras and waits for a result.
 * onCreate reads those extras, wires the emoji panel toggle, the tag insert and the send button,
 * and shows the notice-sync option only to one user type. sendText builds the request from the
 * typed text, clazz_id and the check box state. A reply with result 1 sets RESULT_OK and closes
 * the screen for the caller.
 */
package com.ralsarex.educloud.ah.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.FaceUtils;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.educloud.ah.widget.FacePanelView;
import com.ralsarex.lib.util.LogUtils;

import java.util.HashMap;

import org.json.JSONObject;

/** 发动态(文字) */
public class DynamicWriterTextActivity extends BaseActivity{
	/**
	 * Used both as the log prefix and as the tag for the queued request.
	 */
	private static String TAG = "DynamicWriterTextActivity";
	private TextView vTitle;
	private Button rightBtn;
	private CheckBox mCheckBox;
	private TextView synNoticeText;
	private LinearLayout syn_notice_layout;
	private TextView insertView;
	private  EditText input_message;
	/**
	 * Keys for Intent extras; startIntent writes them and onCreate reads them back, so both sides
	 * must use the same strings.
	 */
	private static String CLAZZ_ID = "clazz_id";	
	/**
	 * Stays 0 when the Intent carries no class id extra.
	 */
	private long clazz_id;
	private static String CLAZZ_NAME = "clazz_name";	
	private String classname;
	private static String FROM = "from";	
	/**
	 * The value 3 forces notice sync on in onCreate.
	 */
	private int from;
	private String span;	
	/**
	 * This icon and the one below swap visibility, so exactly one shows at a time: this one while
	 * the face panel is hidden.
	 */
	private ImageView bqImageView;
	private ImageView bqImageViewClick;
	private View face_panel;
	
	
	/**
	 * Opens the screen for a result under DynamicNoticeListActivity.REQUEST_CODE, so the caller's
	 * onActivityResult receives the RESULT_OK set after a successful send.
	 */
	public static void startIntent(Activity context , String className,long classId,int from) {
		Intent in = new Intent(context, DynamicWriterTextActivity.class);
		in.putExtra(CLAZZ_NAME, className);
		in.putExtra(CLAZZ_ID, classId);
		in.putExtra(FROM, from);
		context.startActivityForResult(in, DynamicNoticeListActivity.REQUEST_CODE);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_writer_text);
		vTitle = (TextView) findViewById(R.id.title);
		rightBtn = (Button) findViewById(R.id.set);
		mCheckBox = (CheckBox) findViewById(R.id.syn_notice_box);
		synNoticeText = (TextView) findViewById(R.id.syn_notice_text);
		syn_notice_layout = (LinearLayout) this.findViewById(R.id.syn_notice_layout);
		insertView= (TextView) this.findViewById(R.id.insert_ht);
		bqImageView = (ImageView)findViewById(R.id.send_dy_bq_btn);
		bqImageViewClick = (ImageView)findViewById(R.id.send_dy_bq_btn_on);
		
		bqImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the keyboard before opening the face panel, so the two do not cover the
				// screen at the same time.
				hideKeyboard(input_message.getWindowToken());
				face_panel.setVisibility(View.VISIBLE);
				bqImageView.setVisibility(View.GONE);
				bqImageViewClick.setVisibility(View.VISIBLE);
				
			}
		});
		bqImageViewClick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				face_panel.setVisibility(View.GONE);
				bqImageView.setVisibility(View.VISIBLE);
				bqImageViewClick.setVisibility(View.GONE);
			}
		});
		insertView.setOnClickListener(new View.OnClickListener()
	     {

	       public void onClick(View v) {
	         int index =  input_message.getSelectionStart();
	         Editable edit = input_message.getText();
	         String insertText="#教师节送祝福#";
	         edit.insert(index,insertText);
	         input_message.setSelection(input_message.getText().toString().length());
	         

	       }
	     });
		
		// Only user type 1 sees the sync-to-notice row. Other types keep the check box hidden, but
		// its state is still read in sendText unless the type is 3.
		if(mApp.getDefaultAccount().getUserType()==1){
			syn_notice_layout.setVisibility(View.VISIBLE);
		}else{
			syn_notice_layout.setVisibility(View.GONE);
		}
		input_message=(EditText) this.findViewById(R.id.input_message_text);
		input_message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the text field while faces are showing closes the panel and restores the
				// emoji icon.
				if(face_panel.getVisibility()==View.VISIBLE){
					face_panel.setVisibility(View.GONE);
					bqImageView.setVisibility(View.VISIBLE);
					bqImageViewClick.setVisibility(View.GONE);
				}
			}
		});
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		vTitle.setText("文字");
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("发送");
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling the button keeps repeated taps from queuing duplicate posts. The
				// response and error callbacks both re-enable it, as does an empty try.
				rightBtn.setEnabled(false);
				sendText();
			}
		});
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			clazz_id = bundle.getLong(CLAZZ_ID,0L);
			from = bundle.getInt(FROM);
			// Posts from source 3 must sync to notices. The box is checked, locked and greyed so
			// the user cannot turn it off.
			if(from == 3){
				// 必须同步，不可取消勾选
				mCheckBox.setChecked(true);
				mCheckBox.setClickable(false);
				mCheckBox.setButtonDrawable(R.drawable.login_ck_on2);
				synNoticeText.setTextColor(0xff818076);
			}

		TextWatcher listener = new TextWatcher(){

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before,
		            int count) {
		    }
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,
		            int after) {
		    }
		    @Override
		    public void afterTextChanged(Editable s) {
		    	
		    }
		  };
		  
			input_message.addTextChangedListener(listener);

			// 表情
			face_panel = findViewById(R.id.face_panel);
				FaceUtils.install(this, new FacePanelView.OnFaceClickListener() {
					@Override
					public void onFaceClick(FaceUtils.Face face) {
						// The face is always appended at the end of the text, whatever the cursor
						// position.
						input_message.append(FaceUtils.replaceFace(DynamicWriterTextActivity.this, face.text));
					}
				});
		}
	}
	
	/**
	 * 发送信息
	 */
	private void sendText() {
		String input = input_message.getText().toString();
		// Empty input sends nothing, re-enables the button and shows a toast.
		if (!StringUtil.isNullOrEmpty(input)) {
			HashMap<String, String>  params = new HashMap<String, String>();
			params.put("commandtype","senddynamicmsg");
			params.put("id", "");
			params.put("clazz_id", String.valueOf(clazz_id));
			params.put("userid", "");
			// Type 1 marks a text-only post, and uploadimage is left empty to match.
			params.put("type", String.valueOf(1));
			params.put("role", String.valueOf(mApp.getDefaultAccount().getUserType()));
			params.put("content", input);
			params.put("uploadimage","");
			params.put("photo_sync", String.valueOf(-1));
			// User type 3 never syncs to notices. For other types a checked box sends 0 and an
			// unchecked box sends -1. For example, type 1 with the box checked sends notice_sync
			// "0".
			if(mApp.getDefaultAccount().getUserType()==3){
				params.put("notice_sync", String.valueOf(-1));
			}else{
				params.put("notice_sync", String.valueOf(mCheckBox.isChecked()?0:-1));
			}
			
			WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Request.Method.POST,
					params, true, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogUtils.i(TAG+" response="+response);
							rightBtn.setEnabled(true);
							// optInt returns 0 when "result" is missing, so any reply without
							// result 1 is shown as a failure and the screen stays open with the
							// text kept.
							if(response.optInt("result")==1){
								input_message.setText("");
								Toast.makeText(getBaseContext(), "发送成功", Toast.LENGTH_SHORT).show();
								setResult(RESULT_OK);
								finish();
							}else{
								Toast.makeText(getBaseContext(), "发送失败", Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError arg0) {
							Toast.makeText(getBaseContext(), "发送失败", Toast.LENGTH_SHORT).show();
							rightBtn.setEnabled(true);
						}
					});
			// The request is queued under TAG, which groups it with other requests queued under
			// the same tag.
			BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);

		}else{
			rightBtn.setEnabled(true);
			Toast.makeText(this, "发布内容不能为空~", Toast.LENGTH_SHORT).show();
		}
	}
	
	ClickableSpan clickableSpan = new ClickableSpan() {
		@Override
		public void onClick(View widget) {
			// 开始处理点击文字处理相关事件。如果是TextView控件，可以强制转型
			if (widget instanceof TextView) {
				
			}
		}
	};
}
