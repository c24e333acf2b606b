/*
 * Detail of one dynamic or notice, handed over as a Serializable by startIntent. onCreate renders
 * the author, the text or voice section by content_type, an image grid for type 2, the comment
 * list and the praise row from that Dynamic. Praising and commenting post to SERVER_URL through
 * the volley queue with a commandtype. Only after result 1 do they update mDic in place, redraw
 * the screen and broadcast the change to both list screens.
 */
package com.ralsarex.educloud.ah.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.CommentBean;
import com.ralsarex.educloud.ah.data.Dynamic;
import com.ralsarex.educloud.ah.data.ImageBean;
import com.ralsarex.educloud.ah.data.PicItem;
import com.ralsarex.educloud.ah.data.PriasedBean;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.FaceUtils;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.educloud.ah.widget.NoScrollGridView;
import com.ralsarex.educloud.ah.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 一条动态或公告的详情：全文、图片（点开大图）、赞和全部评论；在这里点赞、评论后，用广播告诉班级空间和
 * 班级公告两个列表（CHANGED_TYPE 0 赞 / 1 评论，DY_ID，C_ID，CONTENT，DEL_COMMENT -1）。
 */
public class DynamicDetailActivity extends BaseActivity {

	/**
	 * Tag attached to every request queued from this screen.
	 */
	private static final String TAG = "DynamicDetailActivity";
	private static final String CLAZZ_ID = "clazz_id";
	private static final String CLAZZ_NAME = "clazz_name";
	private static final String DYNAMIC = "dynamic";

	private Dynamic mDic;
	private long clazz_id;
	private ArrayAdapter<CommentBean> mComments;

	public static void startIntent(Activity context, String className, long clazzId, Dynamic dic) {
		Intent in = new Intent(context, DynamicDetailActivity.class);
		in.putExtra(CLAZZ_NAME, className);
		in.putExtra(CLAZZ_ID, clazzId);
		in.putExtra(DYNAMIC, dic);
		context.startActivity(in);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_detail);
		mDic = (Dynamic) getIntent().getSerializableExtra(DYNAMIC);
		clazz_id = getIntent().getLongExtra(CLAZZ_ID, 0);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra(CLAZZ_NAME));
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.soft_layout).setVisibility(View.GONE);

		// The avatar path is relative and is appended to the server's share path.
		ImageUtils.displayAvatar(Consts.SERVER_IP + "/educloud_share/" + mDic.getAvatar(), (ImageView) findViewById(R.id.avatar));
		((TextView) findViewById(R.id.name)).setText(mDic.getName());
		// Role 1 shows the role badge.
		findViewById(R.id.role).setVisibility(mDic.getRole() == 1 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.time)).setText(mDic.getTime());
		((TextView) findViewById(R.id.content_text)).setText(FaceUtils.replaceFace(this, mDic.getContent()));
		// content_type 3 is voice, which hides the text section and shows the voice section; type
		// 2 also gets the image grid; other types show text only.
		findViewById(R.id.content_text_layout).setVisibility(mDic.getContent_type() == 3 ? View.GONE : View.VISIBLE);
		findViewById(R.id.content_voice_layout).setVisibility(mDic.getContent_type() == 3 ? View.VISIBLE : View.GONE);
		if (mDic.getContent_type() == 2) {
			showImages();
		}

		// The adapter wraps mDic's comment list itself, so after comment() adds to
		// getCommentList(), notifyDataSetChanged is enough to show the new row.
		mComments = new ArrayAdapter<CommentBean>(this, 0, mDic.getCommentList()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.dynamic_comment_item, parent, false);
				}
				CommentBean bean = getItem(position);
				((TextView) convertView.findViewById(R.id.comment_text_view)).setText(
						FaceUtils.replaceFaceSmall(getContext(), bean.getUser_name() + ":\t" + bean.getContent()));
				return convertView;
			}
		};
		((NoScrollListView) findViewById(R.id.comment_list)).setAdapter(mComments);
		showPraise();

		findViewById(R.id.praised_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ispriased -1 means not yet praised, so a tap sends 0 to praise; any other value
				// sends -1 to cancel.
				praise(mDic.getIspriased() == -1 ? 0 : -1);
			}
		});
		findViewById(R.id.detail_comment_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				comment(((EditText) findViewById(R.id.detail_comment_edit)).getText().toString());
			}
		});
	}

	private String imageUrl(ImageBean image) {
		// Thumbnail paths contain "small", and every occurrence is swapped for "big" to get the
		// full-size image, so "a/small/1.jpg" becomes "a/big/1.jpg". Type 4 images hang off
		// IMAGE_IP, and others off the share path.
		String uri = image.getImage().replace("small", "big");
		return mDic.getType() == 4 ? Consts.IMAGE_IP + uri : Consts.SERVER_IP + "/educloud_share/" + uri;
	}

	private void showImages() {
		findViewById(R.id.content_image_layout).setVisibility(View.VISIBLE);
		// The single-image view stays hidden; every image, even a lone one, goes into the grid.
		findViewById(R.id.image_oneview).setVisibility(View.GONE);
		NoScrollGridView grid = (NoScrollGridView) findViewById(R.id.image_gridview);
		grid.setVisibility(View.VISIBLE);
		grid.setAdapter(new ArrayAdapter<ImageBean>(this, 0, mDic.getImageList()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.gridview_item, parent, false);
				}
				imageLoader.displayImage(imageUrl(getItem(position)), (ImageView) convertView.findViewById(R.id.image_view), defaultOptionsPhoto);
				return convertView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The whole list is rebuilt so the pager can swipe across all images, starting at
				// the tapped position.
				ArrayList<PicItem> pics = new ArrayList<PicItem>();
				for (ImageBean image : mDic.getImageList()) {
					pics.add(new PicItem(imageUrl(image), 0));
				}
				startActivity(PicPagerActivity.getIntent(DynamicDetailActivity.this, pics, position));
			}
		});
	}

	private void showPraise() {
		((ImageView) findViewById(R.id.priased_image)).setImageResource(
				mDic.getIspriased() == 0 ? R.drawable.praised_on : R.drawable.praised_un);
		((TextView) findViewById(R.id.priased_num)).setText(String.valueOf(mDic.getPraisednum()));
		StringBuilder names = new StringBuilder();
		for (PriasedBean be : mDic.getPriasedList().values()) {
			// Names are joined with "、", so two users A and B read "A、B觉得赞", and none gives the
			// zero text.
			names.append(names.length() == 0 ? "" : "、").append(be.getUser_name());
		}
		((TextView) findViewById(R.id.priased_text)).setText(names.length() == 0 ? "0人觉得赞" : names + "觉得赞");
		((TextView) findViewById(R.id.comment_num)).setText(String.valueOf(mDic.getCommentnum()));
	}

	/** 告诉两个列表：班级空间收不带 .notice 的，班级公告收带 .notice 的 */
	private void sendChanged(Intent intent) {
		// DEL_COMMENT is always -1 here. Each broadcast is a separate copy of the intent with a
		// different action, so both lists receive the same extras.
		intent.putExtra(DynamicListActivity.DY_ID, mDic.getDynamic_id());
		intent.putExtra(DynamicNoticeListActivity.DEL_COMMENT, -1);
		sendBroadcast(new Intent(intent).setAction("com.ralsarex.educloud.notifly.dicdatachanged"));
		sendBroadcast(new Intent(intent).setAction("com.ralsarex.educloud.notifly.dicdatachanged.notice"));
	}

	/** type 0 点赞，-1 取消 */
	private void praise(int type) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "praisedynamic");
		params.put("id", mDic.getDynamic_id());
		params.put("type", String.valueOf(type));
		BaseApplication.getInstance().addToRequestQueue(new WDJsonObjectRequest(Consts.SERVER_URL, Request.Method.POST, params, true,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Local state changes only after result 1; on a failed result or a network
						// error only a toast appears and mDic is left unchanged.
						if (response.optInt("result") != 1) {
							Toast.makeText(getBaseContext(), "失败", Toast.LENGTH_SHORT).show();
							return;
						}
						// The praise map is keyed by the user id string, so the own entry is put
						// and removed under the same key. The count moves by one instead of being
						// fetched again.
						String me = String.valueOf(mApp.getDefaultAccount().getUserId());
						if (mDic.getIspriased() == -1) {
							PriasedBean be = new PriasedBean();
							be.setUser_id(me);
							be.setUser_name(DynamicNoticeListActivity.userName(DynamicDetailActivity.this));
							mDic.getPriasedList().put(me, be);
							mDic.setPraisednum(mDic.getPraisednum() + 1);
							mDic.setIspriased(0);
						} else {
							mDic.getPriasedList().remove(me);
							mDic.setPraisednum(mDic.getPraisednum() - 1);
							mDic.setIspriased(-1);
						}
						showPraise();
						Intent intent = new Intent();
						intent.putExtra(DynamicListActivity.CHANGED_TYPE, 0);
						sendChanged(intent);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getBaseContext(), "失败", Toast.LENGTH_SHORT).show();
					}
				}), TAG);
	}

	private void comment(final String content) {
		// Rejected with a toast before any request when StringUtil reports the text null or empty.
		if (StringUtil.isNullOrEmpty(content)) {
			Toast.makeText(this, "评论内容不能为空~", Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "senddynamicmsg");
		params.put("id", mDic.getDynamic_id());
		params.put("clazz_id", String.valueOf(clazz_id));
		// userid is the dynamic's author, taken from mDic, not the current user; type, uploadimage
		// and the two sync fields are fixed values for a text comment.
		params.put("userid", mDic.getUserid());
		params.put("type", "4");
		params.put("role", String.valueOf(mApp.getDefaultAccount().getUserType()));
		params.put("content", content);
		params.put("uploadimage", "");
		params.put("photo_sync", "-1");
		params.put("notice_sync", "-1");
		BaseApplication.getInstance().addToRequestQueue(new WDJsonObjectRequest(Consts.SERVER_URL, Request.Method.POST, params, true,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.optInt("result") != 1) {
							Toast.makeText(getBaseContext(), "失败", Toast.LENGTH_SHORT).show();
							return;
						}
						CommentBean comment = new CommentBean();
						// The new comment's id comes from the response's comment_id and is
						// broadcast as C_ID, so the lists can store the same id.
						comment.setC_id(response.optString("comment_id"));
						comment.setUser_id(String.valueOf(mApp.getDefaultAccount().getUserId()));
						comment.setUser_name(DynamicNoticeListActivity.userName(DynamicDetailActivity.this));
						comment.setContent(content);
						mDic.getCommentList().add(comment);
						mDic.setCommentnum(mDic.getCommentnum() + 1);
						mComments.notifyDataSetChanged();
						// showPraise also redraws the comment count, which has just gone up by
						// one.
						showPraise();
						((EditText) findViewById(R.id.detail_comment_edit)).setText("");
						Intent intent = new Intent();
						intent.putExtra(DynamicListActivity.CHANGED_TYPE, 1);
						intent.putExtra(DynamicListActivity.C_ID, comment.getC_id());
						intent.putExtra(DynamicListActivity.CONTENT, content);
						sendChanged(intent);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getBaseContext(), "失败", Toast.LENGTH_SHORT).show();
					}
				}), TAG);
	}
}
