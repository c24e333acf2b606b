/*
 * Shows a paged, pull-to-refresh list of news rows, each row grouping four articles, with an
 * optional header for the user's last push message. onCreate calls initData, and the pull listener
 * calls doGetList, which asks mTaskManager for one page. The answer comes back through onUpdate to
 * onSyncSucced, which stores the page in articleList and calls startListTask. GetListTask then
 * fills the adapter according to action and moves page forward. The fields action, page and
 * articleList are shared by all these steps, so action must be set before doGetList and stay
 * unchanged until the task's onPostExecute has run.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsarex.educloud.ah.activity.base.DecorTitleActivity;
import com.ralsarex.educloud.ah.adapter.ArrayAdapter;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.Article;
import com.ralsarex.educloud.ah.data.BaseData;
import com.ralsarex.educloud.ah.data.ListArticle;
import com.ralsarex.educloud.ah.data.ListArticleMeta;
import com.ralsarex.educloud.ah.data.RemoteErrorData;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.CleanUtil;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.ui.widget.PullToRefreshBase;
import com.ralsarex.ui.widget.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NewsListActivity extends DecorTitleActivity {
    protected PullToRefreshListView mList;
    protected TextView mEmpty;
    protected View mProgressBar;
    
    /**
     * refreshTask serves both INIT and REFRESH, while moreTask serves MORE; keeping them apart
     * lets startListTask check and cancel each one on its own.
     */
    private GetListTask moreTask;
    private GetListTask refreshTask;
    
    private ArticleListviewAdapter adapter;
    
    /**
     * Records which gesture started the current request; doGetList, startListTask and
     * GetListTask.onPostExecute all branch on it.
     */
    private int action = 1;
    public static final int LISTVIEW_ACTION_INIT = 1; 
    public static final int LISTVIEW_ACTION_REFRESH = 2; 
    public static final int LISTVIEW_ACTION_MORE = 3;
    private int city_no = DEFAULT_CITY;
    /**
     * Page numbers start at 1; doGetList resets the page to 1 for INIT and REFRESH, and
     * onPostExecute adds one after each page not judged to be the last.
     */
    private int page = 1;
    public static final int DEFAULT_PAGE_SIZE = 12;
    public static final int DEFAULT_CITY = 10;
    
    /**需要显示的最后推送的消息**/
    private TextView lastPushTitle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articlelistactivity);
        setTitleInfo("精彩资讯");
        hideRightView();

        mList = (PullToRefreshListView) findViewById(R.id.base_pull_list);
        // Runs before setAdapter on the next lines, because ListView on older Android versions
        // rejects addHeaderView once an adapter is set.
        initHeaderLayout();
        // The adapter starts with a null list and is filled only when the first GetListTask
        // finishes.
        adapter = new ArticleListviewAdapter(this, null);
        mEmpty = (TextView) findViewById(android.R.id.empty);
        mList.setClickable(false);
        // BOTH enables pull-down refresh and pull-up load-more; onPostExecute narrows this to
        // PULL_FROM_START once a short page shows there is no more data.
        mList.setMode(PullToRefreshBase.Mode.BOTH);
        mList.setDivider(null);
        mProgressBar = findViewById(R.id.progress_container);
        mList.setAdapter(adapter);
        mList.setOnRefreshListener(mOnRefreshListener);
        action = LISTVIEW_ACTION_INIT;
        initData();
        
    }
    
    public void initData() {
        showProgressBar(true);
        doGetList();
        
    }
    
    private void initHeaderLayout() {
        View headerLayout = LayoutInflater.from(this).inflate(R.layout.article_list_header, null);
        this.lastPushTitle = (TextView)headerLayout.findViewById(R.id.newMsgTitle);
        
        // Both preference keys end with the user id, so each account reads only its own last push
        // title and link.
        long userId = BaseApplication.getInstance().getDefaultAccount().getUserId();
        SharedPreferences sp = BaseApplication.getInstance().getSp();
        String title = sp.getString("lastPushMsgTitle_" + userId, "");
        final String url = sp.getString("lastPushMsgUrl_" + userId, "");
        // The header is added only when both title and link are non-empty; otherwise the inflated
        // layout is dropped and lastPushTitle is never shown.
        if(!"".equals(title) && !"".equals(url)){
        	//两个值都不为空才添加头部
        	mList.getRefreshableView().addHeaderView(headerLayout);
            lastPushTitle.setText(title);
            //对头部的控件添加监听
            headerLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//跳转到最后推送消息页面
					Intent webIntent = new Intent(NewsListActivity.this, HtmlAppActivity.class);
			        // url is final so the click listener can capture it; the link opens in
			        // HtmlAppActivity under a fixed title.
			        webIntent.putExtra("url", url);
			        webIntent.putExtra("title", "详情");
			        startActivity(webIntent);
				}
			});
        }
    }
    
    /**
     * Prefixes the relative image path stored on an article with a fixed server base, so the image
     * loader gets a full address.
     */
    private String getURLImage(String url) {
        return "http://news-images.example:8801/" + url;
    }
    
    private void doGetList() {
        // INIT and REFRESH always fetch from page 1, while MORE keeps the page number left by the
        // last successful task.
        switch (action) {
        case LISTVIEW_ACTION_INIT:
        case LISTVIEW_ACTION_REFRESH:
            page = 1;
            break;
        }
        if (mApp.isNetworkAvailable()) {
            mTaskManager.getArticleList(10003, city_no, page, DEFAULT_PAGE_SIZE);
        } else {
            Toast.makeText(this, "无网络", Toast.LENGTH_SHORT).show();
            showProgressBar(false);
            mList.onRefreshComplete();
        }
    }
    
    /**
     * INIT always starts a new refresh task and cancels any load-more. REFRESH starts one only if
     * the previous refresh has finished, and also cancels load-more. MORE starts only if the
     * previous load-more has finished, and leaves a running refresh alone.
     */
    public void startListTask() {
        if (action == LISTVIEW_ACTION_INIT) {
            CleanUtil.cancelTask(moreTask);
            refreshTask = new GetListTask();
            refreshTask.execute();
        } else if (action == LISTVIEW_ACTION_REFRESH) {
            if (CleanUtil.isAsynctaskFinished(refreshTask)) {
                CleanUtil.cancelTask(moreTask);
                refreshTask = new GetListTask();
                refreshTask.execute();
            }
        } else if (action == LISTVIEW_ACTION_MORE) {
            if (CleanUtil.isAsynctaskFinished(moreTask)) {
                moreTask = new GetListTask();
                moreTask.execute();
            }
        }
    }

    @Override
    public void onUpdate(int what, BaseData data, boolean successed) {
        showProgressBar(false);
        // Only result code 11 is handled; any other code just hides the progress bar.
        if (what == 11) {
            if (!successed) {
                L.e(this, "onRequestFail");
                mList.onRefreshComplete();
                onRequestFail(data);
            } else {
                onSyncSucced(data);
            }
        }
    }
    
    private void onSyncSucced(BaseData data) {
        L.d(this, "onSyncSucced");
        ListArticleMeta result = (ListArticleMeta) data;
        // An empty page ends the pull animation without starting a task, so the adapter keeps its
        // rows and page does not advance.
        if (result.getList().size() > 0) {
            articleList = result.getList();
            startListTask();
        }else{
        	mList.onRefreshComplete();
        }
        showProgressBar(false);
    }
    
    /**
     * Hands the fetched page from onSyncSucced to GetListTask; it is replaced on each non-empty
     * result.
     */
    List<ListArticle> articleList = new ArrayList<ListArticle>();
    public class GetListTask extends AsyncTask<Void, Void, List<ListArticle>> {
        RemoteErrorData errorData = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar(true);
        }
        @Override
        protected List<ListArticle> doInBackground(Void... params) {
            // No work is done off the UI thread; the list already stored by onSyncSucced is passed
            // straight to onPostExecute.
            return articleList;
        }

        @Override
        protected void onPostExecute(List<ListArticle> result) {
            super.onPostExecute(result);
            boolean nomore = false; 
            if (errorData != null) {
                onRequestFail(errorData);
            }
            // INIT and REFRESH replace the adapter contents, while MORE appends to them.
            switch (action) {
            case LISTVIEW_ACTION_INIT:
                if (result != null) {
                    adapter.clear(); // 先清空
                    adapter.addAll(result);
                    adapter.notifyDataSetChanged();
                    // A page is treated as the last one only when it holds 1 or 2 rows. For
                    // example, 12 rows keeps nomore false, but 2 rows sets it to true.
                    if (result.size() > 0 && result.size() < 3) {
                        nomore = true;
                    }
                }   
                break;
            case LISTVIEW_ACTION_REFRESH:
                if (result != null) {
                    adapter.clear();
                    adapter.addAll(result);
                    adapter.notifyDataSetChanged();
                    if (result.size() > 0 && result.size() < 3) {
                        nomore = true;
                    }
                }
                break;
            case LISTVIEW_ACTION_MORE:
                if (result != null) {
                    adapter.addAll(result);
                    adapter.notifyDataSetChanged();
                    if (result.size() > 0 && result.size() < 3) {
                        nomore = true;
                    }
                }
                break;
            }
            // With a full page of 12 rows fetched as page 1, page becomes 2, and the next pull-up
            // asks for page 2. After a last page it stays unchanged.
            if (!nomore) {
            	page++;
            }
            
            mList.onRefreshComplete();
            if (nomore) {
                // Turning off pull-from-end stops further load-more requests until a refresh or
                // init returns a longer page and restores BOTH.
                mList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                mList.setMode(PullToRefreshBase.Mode.BOTH);
            }
            showProgressBar(false);
        }

        @Override
        protected void onCancelled() {
            showProgressBar(false);
            super.onCancelled();
        }

    }
    
    /**
     * Each item is one ListArticle drawn as a single row with four article slots taken from its
     * article list.
     */
    public class ArticleListviewAdapter extends ArrayAdapter<ListArticle> {
        public ArticleListviewAdapter(Context ctx, List<ListArticle> objs) {
            super(ctx, objs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled row keeps its ViewHolder in the view tag, so findViewById runs only once
            // per inflated row.
            if (convertView == null) { // 第一次加载才加载，因为是ListView，无须每次都加载
                viewHolder = new ViewHolder();
                convertView = this.mInflater.inflate(R.layout.news_list_item, parent, false);
                viewHolder.time = (TextView) convertView.findViewById(R.id.time_title);
                viewHolder.first = (RelativeLayout) convertView.findViewById(R.id.first);
                viewHolder.second = (RelativeLayout) convertView.findViewById(R.id.second);
                viewHolder.three = (RelativeLayout) convertView.findViewById(R.id.three);
                viewHolder.four = (RelativeLayout) convertView.findViewById(R.id.four);
                viewHolder.first_txt = (TextView) convertView.findViewById(R.id.first_text);
                viewHolder.second_txt = (TextView) convertView.findViewById(R.id.second_text);
                viewHolder.three_txt = (TextView) convertView.findViewById(R.id.three_text);
                viewHolder.four_txt = (TextView) convertView.findViewById(R.id.four_text);
                viewHolder.image_first = (ImageView) convertView.findViewById(R.id.first_pic);
                viewHolder.image_second = (ImageView) convertView.findViewById(R.id.second_pic);
                viewHolder.image_three = (ImageView) convertView.findViewById(R.id.three_pic);
                viewHolder.image_four = (ImageView) convertView.findViewById(R.id.four_pic);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ListArticle alist = getItem(position);
            // This row requires at least four articles, because indexes 0 to 3 are read unguarded.
            // The row's time label comes from the first article.
            final List<Article> list = alist.getArtList();
            viewHolder.time.setText(list.get(0).getTime());
            
            // The first slot always shows an image, falling back to a bundled drawable when the
            // path is empty, while slots two to four hide their image view instead.
            if(!StringUtil.isNullOrEmpty(list.get(0).getImage())){
                ImageUtils.displayWebImageWithPlaceholder(getURLImage(list.get(0).getImage()), viewHolder.image_first);
            }else{
                viewHolder.image_first.setImageResource(R.drawable.ceshitu);
            }
            viewHolder.first_txt.setText(list.get(0).getInfo_title());
            
            if (!StringUtil.isNullOrEmpty(list.get(1).getImage())) {
                // Visibility is set in both branches because a recycled row may still carry GONE
                // from the item it showed before.
                viewHolder.image_second.setVisibility(View.VISIBLE);
                ImageUtils.displayWebImage(getURLImage(list.get(1).getImage()), viewHolder.image_second);
            } else
                viewHolder.image_second.setVisibility(View.GONE);
            viewHolder.second_txt.setText(list.get(1).getInfo_title());
            
            if (!StringUtil.isNullOrEmpty(list.get(2).getImage())) {
                viewHolder.image_three.setVisibility(View.VISIBLE);
                ImageUtils.displayWebImage(getURLImage(list.get(2).getImage()), viewHolder.image_three);
            } else
                viewHolder.image_three.setVisibility(View.GONE);
            viewHolder.three_txt.setText(list.get(2).getInfo_title());
            
            if (!StringUtil.isNullOrEmpty(list.get(3).getImage())) {
                viewHolder.image_four.setVisibility(View.VISIBLE);
                ImageUtils.displayWebImage(getURLImage(list.get(3).getImage()), viewHolder.image_four);
            } else
                viewHolder.image_four.setVisibility(View.GONE);
            viewHolder.four_txt.setText(list.get(3).getInfo_title());
            
            // Listeners are reassigned on every bind so a recycled row opens the articles of its
            // current position, captured through the final list.
            viewHolder.first.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArticleActivity.start(NewsListActivity.this, list.get(0));
                }
            });
            viewHolder.second.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArticleActivity.start(NewsListActivity.this, list.get(1));
                }
            });
            viewHolder.three.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArticleActivity.start(NewsListActivity.this, list.get(2));
                }
            });
            viewHolder.four.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArticleActivity.start(NewsListActivity.this, list.get(3));
                }
            });
            return convertView;
        }
       
        private class ViewHolder {
            public TextView time;
            public RelativeLayout first;
            public ImageView image_first;
            public TextView first_txt;
            public ImageView image_second;
            public TextView second_txt;
            public RelativeLayout second;
            public RelativeLayout three;
            public ImageView image_three;
            public TextView three_txt;
            public RelativeLayout four;
            public ImageView image_four;
            public TextView four_txt;
        }
    }
    
    /**
     * Sets the text of the android.R.id.empty view from a string resource.
     */
    public void setEmpty(int resId) {
        this.mEmpty.setText(resId);
    }
    
    @Override
    protected void onResume() {
    	 // Queues a runnable with mApp.callWhenServiceConnected that passes 9L and 1 to the chat
    	 // service's setActiveBuddyId; a RemoteException is only printed.
    	 mApp.callWhenServiceConnected(new Runnable() {
             public void run() {
                 try {
                     mApp.getChatService().setActiveBuddyId(9L, 1);
                 } catch (RemoteException e) {
                     e.printStackTrace();
                 }
             }
         });
        super.onResume();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Repeats the onResume call so that an intent delivered to an existing instance also sets
        // the same values.
        mApp.callWhenServiceConnected(new Runnable() {
            public void run() {
                try {
				  mApp.getChatService().setActiveBuddyId(9L, 1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        super.onNewIntent(intent);
    }
    
    public void showProgressBar(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showList(boolean show) {
        mList.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showEmpty(boolean show) {
        mEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Pull-down sets REFRESH and pull-up sets MORE; both go through doGetList, so the action is
     * fixed before the request starts.
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            action = LISTVIEW_ACTION_REFRESH;
            doGetList();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            action = LISTVIEW_ACTION_MORE;
            doGetList();
        }
    };
    
    
    @Override
    protected void onDestroy() {
        // ImageLoader.getInstance() is a shared instance, so clearing its memory and disc caches
        // here also drops images cached by other screens.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiscCache();
        super.onDestroy();
    }
}
