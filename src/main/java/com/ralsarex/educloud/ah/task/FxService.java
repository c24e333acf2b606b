package com.ralsarex.educloud.ah.task;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.datasource.DataSource;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.StringUtil;

/**
 * Shows a floating card for an incoming number that has a matching contact relation. The static
 * cardShown allows only one card at a time.
 */
public class FxService extends Service {

	private static final String TAG = "FxService";
	WindowManager mWindowManager;
	WindowManager.LayoutParams wmParams;
	LinearLayout mFloatLayout;
	private boolean initViewPlace;
	TextView name, content;
	ImageButton shutDown;
	private DataSource dataSource;
	private static String ringPhone;
	private static boolean incoming;
	private static boolean cardShown = false;
    private ClazzWorkContact contact;

	@Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "oncreat");
        dataSource = BaseApplication.getInstance().getDataSource();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		try {
			// While a card is shown, further start commands are ignored until onDestroy clears
			// cardShown.
			if(!cardShown){
				Bundle bundle=intent.getExtras();
				if(bundle==null){
					return super.onStartCommand(intent, flags, startId);
				}
				ringPhone=intent.getExtras().getString("phone_no");
				incoming=intent.getExtras().getBoolean("incoming");
				if (StringUtil.isNullOrEmpty(ringPhone)) {
					return super.onStartCommand(intent, flags, startId);
				}
				
				// Only numbers with a matching relation get a card; a null result shows nothing.
				contact=dataSource.queryCornetRelationByDn(ringPhone);
				if (contact==null) {
					return super.onStartCommand(intent, flags, startId);
				}
				createFloatView();
				cardShown=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void createFloatView() {
        wmParams = new WindowManager.LayoutParams();
        Application application = getApplication();
        mWindowManager = (WindowManager) application.getSystemService(getApplication().WINDOW_SERVICE);
        //设置window type
        wmParams.type = LayoutParams.TYPE_PHONE; 
        //设置图片格式，效果为背景透明
        wmParams.format = PixelFormat.TRANSLUCENT;   
        //设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;

		// Reset so the first touch on a new card records the starting offset.
		initViewPlace = false;

        //设置悬浮窗口长宽数据
        wmParams.width = LayoutParams.FILL_PARENT;
        wmParams.height = LayoutParams.WRAP_CONTENT;
        
        LayoutInflater inflater = LayoutInflater.from(getApplication());
        //获取浮动窗口视图所在布局
        mFloatLayout = (LinearLayout) inflater.inflate(R.layout.float_layout, null);
        //添加mFloatLayout
        mWindowManager.addView(mFloatLayout, wmParams);
        Log.i(TAG, "mFloatLayout-->left" + mFloatLayout.getLeft());
        Log.i(TAG, "mFloatLayout-->right" + mFloatLayout.getRight());
        Log.i(TAG, "mFloatLayout-->top" + mFloatLayout.getTop());
        Log.i(TAG, "mFloatLayout-->bottom" + mFloatLayout.getBottom());
        //浮动窗口按钮
        name = (TextView) mFloatLayout.findViewById(R.id.name);
        content = (TextView) mFloatLayout.findViewById(R.id.content);
        shutDown=(ImageButton) mFloatLayout.findViewById(R.id.v_shutdown);
        shutDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This calls onDestroy directly without stopSelf. It only removes the card and
				// clears cardShown.
				onDestroy();
			}
		});

		name.setText(contact.name);
		// Shows only the class name when there is no school name, otherwise "school-class".
		if (StringUtil.isNullOrEmpty(contact.schoolName)) {
			content.setText(contact.className);
		} else {
			content.setText(contact.schoolName + "-" + contact.className);
		}
        
       mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
               View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
               .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
       //设置监听浮动窗口的触摸移动
       mFloatLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 获取相对屏幕的坐标，即以屏幕左上角为原点
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// mTouchStart is the finger's offset from the window origin. Later downs shift
					// it by how far the finger is from the last down or move, so the window does
					// not jump. For example, offset 100, last x 150, new down at 160 gives offset
					// 110; moving to 170 then puts the window at 60.
					if(!initViewPlace){
						initViewPlace = true;
						mTouchStartX = event.getRawX();
						mTouchStartY = event.getRawY();
						x = event.getRawX();
						y = event.getRawY();
					}else{
						mTouchStartX = mTouchStartX + (event.getRawX() - x);
						mTouchStartY = mTouchStartY + (event.getRawY() - y);
						x = event.getRawX();
						y = event.getRawY();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					x = event.getRawX();
					y = event.getRawY();
					updateViewPosition();
					break;
				}
				return false;
			}
       });
    }

    private void updateViewPosition(){
        //更新浮动窗口位置参数
        try{
	        // The window position is the raw finger position minus the stored offset.
	        wmParams.x = (int) (x - mTouchStartX);
	        wmParams.y = (int) (y - mTouchStartY);
	        mWindowManager.updateViewLayout(mFloatLayout, wmParams);  //刷新显示
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    float mTouchStartX;
    float mTouchStartY;
    float x;
    float y;
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cardShown makes removeView run only once per shown card.
		if (mFloatLayout != null&&cardShown) {
			try {
				//移除悬浮窗口
				mWindowManager.removeView(mFloatLayout);
			} catch (Exception e) {
			}
			cardShown=false;
		}
	}

	
}
