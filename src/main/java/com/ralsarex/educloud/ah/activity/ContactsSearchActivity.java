/*
 * Searches the account's local IM contacts by keyword and shows the matches in a list grouped by
 * first letter, with a letter bar for jumping to a group. Each change of the search text, clearing
 * included, starts a LoadContacts task that queries the data source with the trimmed keyword, or
 * with an empty string once the text is cleared. A non-empty result is split by preparecontactList
 * into sorted sections, a map from section to contacts and the first row of each section, and a
 * new ContactsSearchAdapter then shows them. An empty result swaps the list for the empty layout,
 * and the letter bar stays hidden until the first non-empty result.
 */
package com.ralsarex.educloud.ah.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.base.SchoolActivity;
import com.ralsarex.educloud.ah.activity.quickbar.ContactsSearchAdapter;
import com.ralsarex.educloud.ah.activity.quickbar.GB2Alpha;
import com.ralsarex.educloud.ah.activity.quickbar.PinnedHeaderListView;
import com.ralsarex.educloud.ah.activity.quickbar.QuickAlphabeticBar;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.lib.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录搜索
 */
public class ContactsSearchActivity extends SchoolActivity implements
		View.OnClickListener {

	private PinnedHeaderListView contactResultView;
	private List<ClazzWorkContact> contactResult;
	private QuickAlphabeticBar mQuickAlphabeticBar;
	private ContactsSearchAdapter mContactAdapter;

	/**
	 * Rebuilt on each non-empty result by preparecontactList: mSections holds the sorted section
	 * letters, mMap the contacts of each letter, mPositions the first row of each section in
	 * sorted order, and mIndexer the same first row looked up by letter.
	 */
	private List<String> mSections;
	private Map<String, List<ClazzWorkContact>> mMap;
	private List<Integer> mPositions;
	private Map<String, Integer> mIndexer;

	private String accountName;
	private EditText ed;
	/**
	 * Read by the background task, so each query uses the value set by the text change that
	 * started it.
	 */
	private String keyWord = "";
	private TextView title_right, shuaxin_tv;
	private LinearLayout empty_layout;
	private FrameLayout contacts_content_container;
	private LinearLayout title_left;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_search);

		// Read once at creation and used for every search on this page.
		accountName = mApp.getDefaultAccount().getLoginname(); // 账号信息

		/* 初始化TopBar和列表 */
		initTopBar();
		initViews();
		loadLocalContacts();
	}

	private void loadLocalContacts() {
		L.d(this, "loadLocalContacts");
		new LoadContacts().execute();
	}

	private void initData() {
		empty_layout.setVisibility(View.GONE);
		contacts_content_container.setVisibility(View.VISIBLE);
		preparecontactList();
		mContactAdapter = new ContactsSearchAdapter(ContactsSearchActivity.this,
				contactResult, mMap, mSections, mPositions,
				mQuickAlphabeticBar);

		contactResultView.setAdapter(mContactAdapter);
		contactResultView.setOnScrollListener(mContactAdapter);

		mQuickAlphabeticBar.setVisibility(View.VISIBLE);
	}

	private void initTopBar() {
		title_left = (LinearLayout) findViewById(R.id.title_left);
		ed = (EditText) findViewById(R.id.name_ed);
		ed.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence chars, int arg1, int arg2,
					int arg3) {
				// Every text change starts another LoadContacts task, and earlier ones are not
				// cancelled.
				if (!TextUtils.isEmpty(ed.getText().toString().trim())) {
					keyWord = ed.getText().toString().trim();
					loadLocalContacts();
				} else {
					keyWord = "";
					loadLocalContacts();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initViews() {
		contacts_content_container = (FrameLayout) findViewById(R.id.contacts_content_container);
		empty_layout = (LinearLayout) findViewById(R.id.empty_layout);
		empty_layout.setVisibility(View.GONE);
		shuaxin_tv = (TextView) findViewById(R.id.shuaxin_tv);
		shuaxin_tv.setOnClickListener(this);
		contactResultView = (PinnedHeaderListView) findViewById(R.id.contacts_list);
		contactResultView.setIsNeedTopFlag(false);
		mQuickAlphabeticBar = (QuickAlphabeticBar) findViewById(R.id.contacts_bladeview);
		mQuickAlphabeticBar
				.setOnItemClickListener(new QuickAlphabeticBar.OnLetterClickListener() {
					@Override
					public void onItemClick(String s) {
						// 滑动到特定位置
						if (mIndexer.get(s) != null) {
							contactResultView.setSelection(mIndexer.get(s));
						}
					}
				});
		mQuickAlphabeticBar.setVisibility(View.GONE);
	}

	/**
	 * 按首字母分组联系人，并记录各分组的起始位置
	 */
	private boolean preparecontactList() {
		long st = System.currentTimeMillis();

		mSections = new ArrayList<String>();
		mMap = new HashMap<String, List<ClazzWorkContact>>();
		mPositions = new ArrayList<Integer>();
		mIndexer = new HashMap<String, Integer>();

		for (ClazzWorkContact contact : contactResult) {
			// The letter from GB2Alpha is the grouping key; contacts with the same key keep the
			// order the query returned them in.
			String firstName = new GB2Alpha().String2Alpha(contact.name);
			if (mSections.contains(firstName)) {
				mMap.get(firstName).add(contact);
			} else {
				mSections.add(firstName);
				List<ClazzWorkContact> list = new ArrayList<ClazzWorkContact>();
				list.add(contact);
				mMap.put(firstName, list);
			}
		}
		// Only the section letters are sorted; the members inside each section keep their query
		// order.
		Collections.sort(mSections);
		int position = 0;
		// Each section starts after all rows of the sections before it; for example, sections A
		// with 2 contacts, B with 3 and D with 1 start at rows 0, 2 and 5.
		for (int i = 0; i < mSections.size(); ++i) {
			mIndexer.put(mSections.get(i), position);
			mPositions.add(position);
			position += mMap.get(mSections.get(i)).size();
		}

		LogUtils.i("处理城市数据,preparecontactList耗时："
				+ (System.currentTimeMillis() - st) + "ms");
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	private class LoadContacts extends
			AsyncTask<Integer, Void, List<ClazzWorkContact>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ClazzWorkContact> doInBackground(Integer... params) {

			return mDataSource.getAllIMContacts(accountName, keyWord);
		}

		@Override
		protected void onPostExecute(List<ClazzWorkContact> result) {
			// An empty result, with or without a keyword, shows the empty layout in place of the
			// list.
			if (result == null || result.size() == 0) {
				empty_layout.setVisibility(View.VISIBLE);
				contacts_content_container.setVisibility(View.GONE);
			} else {
				// The new list replaces the previous one, and initData then builds new sections
				// and a new adapter rather than updating the old ones.
				contactResult = result;
				ContactsSearchActivity.this.initData();
			}
		}

	}
}
