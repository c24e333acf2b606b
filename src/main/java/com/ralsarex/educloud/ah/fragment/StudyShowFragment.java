/*
 * Shows a pull-to-refresh list of apps under a header with one banner image, a rotating ad pager
 * with dot indicators and a horizontal strip of new resources. onCreateView builds the header and
 * list and asks for the first page of apps. onActivityCreated makes the rotation scheduler and
 * requests both ad kinds for the stored user type. An ad reply fills the banner and pager, and a
 * resource reply refills the strip. An app reply is merged with a local database that keeps
 * install flags, then handed to the list adapter. Rotation runs on a scheduler thread that
 * advances currentItem, and a main-thread handler moves the pager.
 */
package com.ralsarex.educloud.ah.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.activity.HtmlAppActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.adapter.AppListAdapter;
import com.ralsarex.educloud.ah.adapter.HorizontalNewResourceListAdapter;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.app.BaseFragment;
import com.ralsarex.educloud.ah.data.NewResource;
import com.ralsarex.educloud.ah.data.http.AppBean;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.StatusUtils;
import com.ralsarex.educloud.ah.utils.Utils;
import com.ralsarex.educloud.ah.widget.HorizontalListView;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.ui.widget.PullToRefreshBase;
import com.ralsarex.ui.widget.PullToRefreshListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudyShowFragment extends BaseFragment {

	private PullToRefreshListView list_newapp;
	private AppListAdapter appListAdapter;
	/**
	 * Holds only the page most recently received, because each reply reassigns it; its last
	 * entry's id is the cursor for the next load-more.
	 */
	private List<AppBean> apps;
	/**
	 * Set when a request is sent and read when its reply arrives, so overlapping requests share
	 * one flag.
	 */
	private boolean append;

	private static final String TAG = "StudyShowFragment";
	private View mView;

	private AdvImgAdapter mAdvAdapter;
	private HorizontalListView mHorListView;
	private LinearLayout indicatorLayout;
	/**
	 * One dot per pager page; the first ad goes to the fixed banner and has no dot.
	 */
	private ImageView[] indicators;
	private List<NetworkImageView> advImgs;
	private List<NewResource> newResourceList;
	private HorizontalNewResourceListAdapter newResourceAdapter;
	private NetworkImageView mAdvImg;
	private ViewPager mAdvPager;
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Written on the scheduler thread and read on the main thread by the handler.
	 */
	private int currentItem;
	private final int IMG_ADV = 1;
	private final int IMG_RES = 2;
	/**
	 * Set in onActivityCreated before either getRollAds call reads it.
	 */
	String userType;

	public static StudyShowFragment newInstance() {
		StudyShowFragment fragment = new StudyShowFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apps = new ArrayList<AppBean>();
		newResourceList = new ArrayList<NewResource>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_study_show, container, false);
		list_newapp = (PullToRefreshListView) mView.findViewById(R.id.base_pull_list2);
		
		// The header is added before setAdapter, which older ListView versions require for
		// addHeaderView.
		initHeaderLayout();
		
		appListAdapter = new AppListAdapter(getActivity(), getDBHelper(),
				imageLoader, defaultOptionsPhoto, apps, list_newapp);
		list_newapp.getRefreshableView().setVerticalScrollBarEnabled(false);
		list_newapp.setDivider(null);
		list_newapp.setAdapter(appListAdapter);
		// BOTH allows pull-down to reload from the start and pull-up to load more; an empty reply
		// narrows it to pull-down only.
		list_newapp.setMode(PullToRefreshBase.Mode.BOTH);
		list_newapp.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				fetchApp(false);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				fetchApp(true);
			}
		});
		
		fetchApp(false);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		//启动定时滚动
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// Only "3" picks the parent codes; any other value, such as "2", gets the teacher codes 8
		// for ads and 10 for resources.
		userType = BaseApplication.getInstance().getSp().getString("user_type", "1");
		getRollAds(IMG_ADV);
		getRollAds(IMG_RES);
	}
	
	@Override
	public void onDestroyView() {
		// The view's rolling task stops with it; onActivityCreated starts a new one for a new view.
		scheduledExecutorService.shutdownNow();
		super.onDestroyView();
	}

	/**
	 * Requests one kind of rolling content. type picks the radsType code, and the same reply
	 * listener routes the result by type.
	 */
	private void getRollAds(final int type){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getRollAds");
        // home view advertise
		if (IMG_ADV == type) {
			if ("1".equals(userType)) {
				// teacher
				params.put("radsType", "8");
			} else if ("3".equals(userType)) {
				// parent
				params.put("radsType", "9");
			} else {
				params.put("radsType", "8");
			}
		} else if (IMG_RES == type) {
			// new online resource.
			if ("1".equals(userType)) {
				// teacher
				params.put("radsType", "10");
			} else if ("3".equals(userType)) {
				// parent
				params.put("radsType", "11");
			} else {
				params.put("radsType", "10");
			}
		}
		
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Method.POST,
				params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.e("getRollAds--> type" + type +" response:" + response.toString());
						// A ret of 0 means success; for any other ret the reply is dropped here
						// without a message.
						if (response.optInt("ret") == 0) {
							JSONArray array = response.optJSONArray("data");
							// Any type other than IMG_ADV is handled as resources. The reply
							// replaces the entries a previous view of this fragment fetched.
							if (IMG_ADV != type) {
								newResourceList.clear();
								for (int i=0; i< array.length(); i++) {
									JSONObject item = array.optJSONObject(i);
									NewResource resource = new NewResource();
									resource.setImgURL(item.optString("url"));
									resource.setAction(item.optString("action"));
									resource.setMonitorParam(item.optString("monitorParam"));
									newResourceList.add(resource);
								}
								newResourceAdapter.notifyDataSetChanged();
							} else {
								
								// Ad replies build the banner and pager pages in initRollAdView.
								initRollAdView(array);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						StatusUtils.handleError(error, getActivity());
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
	
	
	/**
	 * Adds the header to the list and sets up the ad pager, the resource strip and the banner
	 * before any data arrives.
	 */
	private void initHeaderLayout() {
		View headerLayout = View.inflate(getActivity(), R.layout.header_advs_study, null);
		list_newapp.getRefreshableView().addHeaderView(headerLayout);
		
		indicatorLayout = (LinearLayout)headerLayout.findViewById(R.id.tips);
		mAdvPager = (ViewPager) headerLayout.findViewById(R.id.today_topic_layout);
		mAdvPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The position is reduced modulo the page count before it picks a dot.
				selectIndicator(position%advImgs.size());
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// advImgs is the same list object the pager adapter reads, so adding images to it and
		// notifying is enough to add pages.
		advImgs = new ArrayList<NetworkImageView>();
		mAdvAdapter = new AdvImgAdapter(advImgs);
		mAdvPager.setAdapter(mAdvAdapter);
		MainActivity.slideMenu.addIgnoredView(mAdvPager);
		mAdvPager.setCurrentItem(0);
		
		mHorListView = (HorizontalListView) headerLayout.findViewById(R.id.newResource);
		newResourceAdapter = new HorizontalNewResourceListAdapter(getActivity(),newResourceList,imageLoader);
		mHorListView.setAdapter(newResourceAdapter);
		MainActivity.slideMenu.addIgnoredView(mHorListView);
		
		mAdvImg = (NetworkImageView)headerLayout.findViewById(R.id.adv_image);
		// The banner is 40% of the window width, so a 1080 px wide window gives a 432 px tall
		// banner.
		int width = Utils.getWindowWidth(getActivity());
		int height = (int)(width * 0.4); 
		android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(params);
		mAdvImg.setLayoutParams(layoutParams);
		mAdvImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * 初始化滚动广告
	 * @param array
	 */
	private void initRollAdView(JSONArray array) {
		// The first entry becomes the fixed banner and each later entry becomes one pager page
		// with its own dot; four entries give the banner, three pages and three dots.
		int imgLen = array.length();
		if (imgLen <= 0) {
			LogUtils.e("initRollAdView invalid data, imgLen="+imgLen);
			return;
		}
		final JSONObject firstAd = array.optJSONObject(0);
		mAdvImg.setImageUrl(firstAd.optString("url"), BaseApplication.getInstance().getNetworkImageLoader());
		mAdvImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LogUtils.e("------>low adver onclick....url="+firstAd.optString("action"));
				HtmlAppActivity.startActivity(getActivity(), firstAd.optString("action"), "详情");
			}
		});
		// With exactly one entry only the banner is set, and no pages, dots or rotation are
		// created.
		if (imgLen >= 2) {
			indicators = new ImageView[imgLen-1];
		} else {
			LogUtils.e("initRollAdView invalid data, no roll adv img, imgLen="+imgLen);
			return;
		}
		for(int i=1; i< imgLen; i++) {
			// Final so each click listener keeps the ad of its own page.
			final JSONObject ad = array.optJSONObject(i);
			NetworkImageView img = new NetworkImageView(getActivity());
			img.setDefaultImageResId(R.drawable.app_one);
			img.setImageUrl(ad.optString("url"), BaseApplication.getInstance().getNetworkImageLoader());
			// Pages use the banner's 40%-of-width height, but FIT_XY stretches the image where the
			// banner crops it.
			int width = Utils.getWindowWidth(getActivity());
			int height = (int)(width * 0.4); 
			android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
			android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(params);
			img.setLayoutParams(layoutParams);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LogUtils.e("------>adver onclick....url="+ad.optString("action"));
					HtmlAppActivity.startActivity(getActivity(), ad.optString("action"), "详情");
				}
			});
			advImgs.add(img);
		}
		
		
		for(int i=0; i< imgLen - 1; i++){
			ImageView dot = new ImageView(getActivity());
			dot.setBackgroundResource(R.drawable.dot);
			indicators[i] = dot;
			android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(params);
			layoutParams.rightMargin =5;
			layoutParams.leftMargin=5;
			layoutParams.bottomMargin =5;
			// These values are raw pixels, so the 17 by 17 dot size differs in physical size
			// across screen densities.
			layoutParams.width = 17;
			layoutParams.height = 17;
			indicatorLayout.addView(indicators[i], layoutParams);
		}
		// Highlights the first dot to match pager page 0.
		selectIndicator(0);
		
		// The adapter is notified only after all pages are in the list, so the pager creates them
		// in one pass.
		mAdvAdapter.notifyDataSetChanged();
	    //执行，指定了初始的延时时间为6s ， 延时的时间间隔为6s
		scheduledExecutorService.scheduleWithFixedDelay(new ViewPagerTask(), 6, 6, TimeUnit.SECONDS);
	}
	
	/**
	 * 设置底部指示点选中状态
	 * 
	 * @param selected
	 */
	private void selectIndicator(int selected) {
		// Highlights only the dot at the given index, and an index outside the array leaves every
		// dot plain.
		for (int i = 0; i < indicators.length; i++) {
			if (i == selected) {
				indicators[i].setBackgroundResource(R.drawable.dot_select);
			} else {
				indicators[i].setBackgroundResource(R.drawable.dot);
			}
		}
	}
	
	/**
	 * Runs on the scheduler thread, which may not touch views, so it only advances the index and
	 * posts a message; with three pages, index 2 wraps to 0.
	 */
	private class ViewPagerTask implements Runnable {

		@Override
		public void run() {
			currentItem = (currentItem + 1) % advImgs.size();
			handler.obtainMessage().sendToTarget();
		}

	}
	
	/**
	 * The Handler binds to the looper of the thread that constructs this fragment, and
	 * handleMessage applies the index computed by ViewPagerTask.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mAdvPager.setCurrentItem(currentItem);
		}

	};
	
	/**
	 * Each page is one of the NetworkImageViews itself, added to and removed from the pager
	 * directly instead of being inflated.
	 */
	class AdvImgAdapter extends PagerAdapter {
		List<NetworkImageView> views;

		public AdvImgAdapter(List<NetworkImageView> imgs) {
			views = imgs;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view as its key object, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public int getCount() {
			return views.size();
		}
	}
	
	/**
	 * A load-more with apps already present sends the last app's id as the cursor, for example
	 * "57", and appends the reply; otherwise it sends 0 and replaces the list. Each page asks for
	 * 20 apps of type 1.
	 */
	private void fetchApp(boolean loadMore){
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "appList");
		params.put("app_type", String.valueOf(1));
		params.put("pageSize", "20");
		
		if (loadMore && apps.size() > 0) {
			append = true;
			params.put("id", String.valueOf(apps.get(apps.size() - 1).getId()));
		} else {
			append = false;
			params.put("id", String.valueOf(0));
		}

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Method.POST,
				params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The refresh indicator stops before the reply is checked, so it stops for
						// failed replies too.
						list_newapp.onRefreshComplete();
						System.out.println("response="+response);
						if (response.optInt("ret") == 0) {
							
							// apps now holds just this page, so the next load-more continues from
							// this page's last id.
							apps = AppBean.parseFromJson(response
									.optJSONArray("data"));
							
							if (apps.size() > 0) {
								list_newapp.setMode(PullToRefreshBase.Mode.BOTH);
								// On a fresh load, stored rows of app type 1 are deleted before
								// the new page is saved; rows of other types keep their saved
								// state.
								if(!append){
									try {
										List<AppBean> list = getDBHelper().getAppDataDao().queryForAll();
										List<AppBean> appList = new ArrayList<AppBean>();
										if(list != null && list.size() > 0){
											for(AppBean a : list ){
												if(a.getAppType() == 1){
													appList.add(a);
												} 
											}
										}
										getDBHelper().getAppDataDao().delete(appList);
									} catch (SQLException e) {
										e.printStackTrace();
									}
								}
								
								List<AppBean> appBeans = new ArrayList<AppBean>();
								for (int i=0; i < apps.size(); ++i) {
									AppBean appBean = apps.get(i);
									// For type 1 apps the installed flag comes from whether their
									// launcher path is present on the device. For other types it
									// is copied from the stored row with the same id, or kept as
									// parsed when there is no row.
									if(appBean.getAppType() == 1) {
										if(Utils.checkApkExist(getActivity(), appBean.getAppLauncherPath())){
											appBean.setInstalled(1);
										} else {
											appBean.setInstalled(0);
										}
									} else {
										AppBean app = null;
										try {
											app = getDBHelper().getAppDataDao().queryForId(appBean.getId());
										} catch (NumberFormatException e2) {
											e2.printStackTrace();
										} catch (SQLException e2) {
											e2.printStackTrace();
										}
										if(app != null){
											appBean.setInstalled(app.getInstalled());
										}
									}
									try {
										// Each app is saved back, so the database holds the latest
										// server fields with the install flag just worked out.
										getDBHelper().getAppDataDao().createOrUpdate(appBean);
									} catch (SQLException e1) {
										e1.printStackTrace();
									}
									appBeans.add(appBean);
								}
								
								// Passes the append flag read when the request was sent, which
								// decides whether the page extends the list or replaces it.
								appListAdapter.addAll(appBeans, append);

							} else {
								// An empty page disables pull-up, and a later non-empty reply sets
								// BOTH again.
								list_newapp.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
							}
						} else {
							// Non-zero ret values are passed to StatusUtils with the activity.
							StatusUtils.handleStatus(response, getActivity());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors also stop the refresh indicator, so the list is not left
						// refreshing.
						StatusUtils.handleError(error, getActivity());
						list_newapp.onRefreshComplete();

					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

}
