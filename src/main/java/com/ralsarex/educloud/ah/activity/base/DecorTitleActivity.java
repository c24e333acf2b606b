/*
 * Gives every subclass a shared title bar: each setContentView call looks up the title-bar views
 * by id in the new layout and wires their click listeners. The left view calls onBackEvent, which
 * stops all tasks held by the task manager and finishes the activity. The right side can show the
 * plus and more image buttons, a second more button or a text button, and the show and hide
 * methods switch visibility so that one of these forms replaces the others. Views are found only
 * after content is set, so a field stays null when its layout lacks the matching id.
 */
package com.ralsarex.educloud.ah.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.L;

/**
 * 带有通用顶栏的Activity
 */
public class DecorTitleActivity extends BaseActivity {
	
	/** 附加数据键：左边视图名称*/
	public static final String EXTRAS_LEFT_VIEW_NAME = "leftViewName";
	
	/** 顶栏容器*/
	protected ViewGroup titleBar;
	
	/** 顶栏文字*/
	protected TextView infoView;
	
	/** 顶栏左边部分*/
	protected View leftView;
	
	/** 顶栏加号按钮*/
	protected ImageView plusView;
	
	/** 顶栏更多按钮*/
	protected ImageView moreView;
	/**
	 * Second "more" button; it is looked up only by showRightView, which swaps it in for moreView.
	 */
	protected ImageView moreView2;
	/** 顶栏右侧按钮*/
	protected Button rightBtn;
	
	/** 顶栏返回按钮事件监听器*/
	protected OnClickListener mBackListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Delegates to onBackEvent so that subclasses change back behaviour by overriding that
        	// method, not by replacing this listener.
        	onBackEvent();
        }
    };
    
    /** 顶栏加号按钮事件监听器*/
    protected OnClickListener mPlusListener = new OnClickListener() {
        // Does nothing by default. The button keeps whatever object this field held when
        // setContentView ran, so a replacement must be assigned before that call.
        @Override
        public void onClick(View v) {}
    };
    
    /** 顶栏更多按钮事件监听器*/
    protected OnClickListener mMoreListener = new OnClickListener() {
        // Bound by onMoreView(null) during init, so the same timing rule applies as for the plus
        // listener.
        @Override
        public void onClick(View v) {}
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 初始化
	 * @param intent Activity创建后，所带的Intent
	 */
	private void init(Intent intent) {
		// The container is only used as a presence check: a layout without it gets none of the
		// title views looked up.
		titleBar = (ViewGroup)findViewById(R.id.commen_title);
		if (titleBar != null) onCreateLeftView();
		if (titleBar != null) onCreateInfoView();
		if (titleBar != null) onCreatePlusView();
		// Passing null makes onMoreView bind the default mMoreListener.
		if (titleBar != null) onMoreView(null);
	}
	
	/**
	 * 创建顶栏上的文字部分
	 */
	public View onCreateInfoView() {
		infoView = (TextView)findViewById(R.id.title_info);
		if (infoView != null) {
			infoView.setSelected(false);
			return infoView;
		}
		return null;
	}
	
	/**
	 * 创建顶栏左侧部分，点击时触发返回事件
	 */
	public View onCreateLeftView() {
		leftView = findViewById(R.id.title_left);
		if (leftView != null) {
			leftView.setOnClickListener(mBackListener);
			return leftView;
		}
		return null;
	}
	
	/**
	 * 创建顶栏加号按钮
	 */
	public View onCreatePlusView() {
		plusView = (ImageView)findViewById(R.id.title_plus_button);
		if (plusView != null) {
			plusView.setOnClickListener(mPlusListener);
		}
		return plusView;
	}
	
	/**
	 * 创建顶栏更多按钮
	 * @param btnListener 为null时使用默认监听器
	 */
	public View onMoreView(OnClickListener btnListener) {
		moreView = (ImageView)findViewById(R.id.title_more_button);
		if (moreView != null) {
			// A null argument falls back to mMoreListener instead of clearing the click handler.
			if (btnListener == null) {
				moreView.setOnClickListener(mMoreListener);
			}
			else {
				moreView.setOnClickListener(btnListener);
			}
		}
		return moreView;
	}
	
	/**
	 * 隐藏顶栏右侧按钮
	 */
	public void hideRightView() {
		// Hides only the three image buttons; rightBtn keeps its current visibility.
		if (plusView != null) {
			plusView.setVisibility(View.GONE);
		}
		if (moreView != null) {
			moreView.setVisibility(View.GONE);
		}
		if (moreView2 != null) {
			moreView2.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 返回按钮的响应事件，子类可覆盖
	 */
	public boolean onBackEvent() {
		// Pending tasks are stopped before finishing so that their results do not arrive at a
		// closing activity. The return value is always false.
		mTaskManager.stopAll();
		finish();
		L.d(this, "*****onBackEvent*****");
		return false;
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Runs after the layout is installed so that findViewById can see the new views; each
		// later call looks them up and binds them again.
		init(getIntent());
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		init(getIntent());
	}
	
	/**
	 * 显示顶栏右侧第二个按钮并指定监听器
	 */
	public View showRightView(OnClickListener btnListener) {
		
		// Shows the second button in place of moreView. A null listener leaves any earlier
		// listener on moreView2 in place.
		moreView2 = (ImageView)findViewById(R.id.title_more_button2);
		if (moreView2 != null) {
			moreView.setVisibility(View.GONE);
			moreView2.setVisibility(View.VISIBLE);
			if(btnListener!=null)
			{
				moreView2.setOnClickListener(btnListener);
			}
		}
		return null;
	}
	
	/**
	 * 显示顶栏右侧文字按钮
	 * @param resId 文字资源
	 */
	public View showRightButton(int resId,int rightbackimage,OnClickListener l) {
	    rightBtn = (Button)findViewById(R.id.title_right_btn);
	    if (moreView != null) {
	    	moreView.setVisibility(View.GONE);
	    }
	    
	    if (plusView != null) {
	    	plusView.setVisibility(View.GONE);
	    }
	    
		if (rightBtn != null) {
		    // Only a positive resource id changes the background, so passing 0 keeps the layout's
		    // own background.
		    if(rightbackimage>0)
		    {
		    	rightBtn.setBackgroundResource(rightbackimage);
		    }
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setText(resId);
			// A null listener keeps the one already set on the button.
			if(l != null){
			    rightBtn.setOnClickListener(l);
			}
			return rightBtn;
		}
		return null;
	}
	
	/**
     * 显示顶栏右侧文字按钮--自定义文字
     * @param text 按钮文字
     */
    public View showRightButton(String text,int rightbackimage,OnClickListener l) {
        // Same steps as the resource-id overload, except the text is passed in directly.
        rightBtn = (Button)findViewById(R.id.title_right_btn);
        if (moreView != null) {
            moreView.setVisibility(View.GONE);
        }
        
        if (plusView != null) {
            plusView.setVisibility(View.GONE);
        }
        
        if (rightBtn != null) {
            if(rightbackimage>0)
            {
                rightBtn.setBackgroundResource(rightbackimage);
            }
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setText(text);
            if(l != null){
                rightBtn.setOnClickListener(l);
            }
            return rightBtn;
        }
        return null;
    }
	
	public void setTitleInfo(int resid){
		// Needs a layout containing R.id.title_info to have been set, because infoView is used
		// here without a check.
		infoView.setText(resid);
	}
	
	public void setTitleInfo(String args){
		infoView.setText(args);
	}
}
