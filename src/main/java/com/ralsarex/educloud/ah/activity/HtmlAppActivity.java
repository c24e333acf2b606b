/*
 * Opens an http or https address in an in-app WebView under a title bar, and shows a loading
 * dialog until the first page finishes. Links on the starting host stay in the WebView; links to
 * other hosts go to an outside app through ACTION_VIEW. When the first page finishes, a script
 * passes the document text to JsInterface.showSource. That method parses the text as JSON and, for
 * an unauthorized or invalid_grant error, shows a dialog that closes the screen. The back key and
 * the title's left icon both step back through WebView history before finishing.
 */
package com.ralsarex.educloud.ah.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.ProgressDialogUtils;
import com.ralsarex.educloud.ah.widget.CommonDialogwithBtn;
import com.ralsarex.lib.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HtmlAppActivity extends BaseActivity {

	private WebView mWebView;

	private static final String KEY_URL = "url";
	private static final String KEY_TITLE = "title";
	private static final String TAG = HtmlAppActivity.class.getSimpleName();

	private CommonDialogwithBtn commonDialog;
	private CommonDialogwithBtn dialog;

	/** 标题 **/
	private String appName;
	private ImageView common_title_left;
	private LinearLayout title_left;

	/**
	 * 启动内置浏览器
	 * 
	 * @param context
	 * @param url
	 *            url地址
	 */
	public static void startActivity(Context context, String url, String title) {
		Intent intent = new Intent(context, HtmlAppActivity.class);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_URL, url);
		context.startActivity(intent);
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_webview2);
		appName = getIntent().getStringExtra(KEY_TITLE);
		String url = getIntent().getStringExtra(KEY_URL);
		appName = TextUtils.isEmpty(appName) ? "应用详情" : appName;

		TextView tvTilte = (TextView) findViewById(R.id.tvTilte);
		tvTilte.setText(appName);
		common_title_left = (ImageView) findViewById(R.id.common_title_left);
		if (common_title_left != null) {
			common_title_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						finish();
					}
				}
			});
		}

		// Any url starting with http passes, so both http and https load; a null url or any other
		// scheme shows a toast and finishes.
		if (url != null && url.startsWith("http")) {
			mWebView = (WebView) findViewById(R.id.webView);
			LogUtils.w("H5url: " + url);
			WebSettings setting = mWebView.getSettings();
			setting.setUseWideViewPort(true);
			setting.setLoadWithOverviewMode(true);
			setting.setJavaScriptEnabled(true);
			setting.setJavaScriptCanOpenWindowsAutomatically(true);
			// Exposes the same interface under two names; the script in onPageFinished calls it as
			// local_obj.
			mWebView.addJavascriptInterface(new JsInterface(),
					"android");
			mWebView.addJavascriptInterface(new JsInterface(),
					"local_obj");
			mWebView.loadUrl(url);
			// Dismissed in onPageFinished on the first load, or in onDestroy if the screen closes
			// first.
			ProgressDialogUtils
					.showProgressDialog("加载中", HtmlAppActivity.this,
							false);
			mWebView.setWebChromeClient(new WebChromeClient());
			// Host of the starting url; each navigation is compared against it to decide whether
			// it stays in the WebView.
			final String host = Uri.parse(url).getHost();
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// 只在这里打开本站的页面（它们能调用 JavaScript 接口），其他网站交给浏览器
					if (TextUtils.equals(Uri.parse(url).getHost(), host)) {
						view.loadUrl(url);
					} else {
						// If no app handles the address, the failure is only logged and the
						// WebView stays on the current page.
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							LogUtils.w("no activity for " + url);
						}
					}
					// Always returns true, so the WebView loads no link on its own apart from the
					// explicit loadUrl above.
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// firstLoad stays true until showSource receives non-empty text, so the
					// dismissal and the script repeat on each finished page until then.
					if(firstLoad){
						ProgressDialogUtils.dismissProgressBar();
						// Sends the page's text content, not its markup, so for a JSON error body
						// showSource gets the JSON itself.
						view.loadUrl("javascript:window.local_obj.showSource(document.documentElement.textContent);");
					}
					super.onPageFinished(view, url);
				}
			});
		} else {
			Toast.makeText(this, "地址格式错误", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Read in onPageFinished and cleared from JsInterface.showSource.
	 */
	boolean firstLoad = true;

	@Override
	protected void onDestroy() {
		ProgressDialogUtils.dismissProgressBar();
		super.onDestroy();
	}

	/** 按下返回键盘 回到浏页 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: it goes one page back in history or, on the first page, closes
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks the user to confirm leaving the named app; OK finishes the activity and Cancel only
	 * hides the dialog.
	 */
	private void showCommonDialog() {
		commonDialog = new CommonDialogwithBtn(this, "", "确认退出" + appName + "？",
				"取消", "确定", true, true, true);
		commonDialog.setOkListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		commonDialog.setCancelListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissCommonDialog();
			}
		});
		commonDialog.show();
	}

	/**
	 * Type 0 shows the address error and any other type shows the expired-login message; in both
	 * cases OK finishes the activity.
	 */
	private void showLoginoutDialog(final int type) {
		// showSource 在网页的 JavaScript 线程里调用，对话框要在主线程里建
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					showLoginoutDialog(type);
				}
			});
			return;
		}
		String info = "";
		if (type == 0) {
			info = "地址解析错误,请联系管理员";
		} else {
			info = "您的登录信息已失效,请重新登录";
		}
		dialog = new CommonDialogwithBtn(this, "", info, null, "确定",
				false, true, false);
		if (type == 0) {
			dialog.setOkListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});
		} else {
			dialog.setOkListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		dialog.show();

	}

	private void dismissCommonDialog() {
		// Reached only from the dialog's own cancel listener, so commonDialog is already set;
		// isShowing guards against dismissing twice.
		if (commonDialog.isShowing()) {
			commonDialog.dismiss();
		}
	}

	class JsInterface {
		@JavascriptInterface
		public void playVideo(String urlString) {
			// Callable from page script; hands the url to an outside app as video/mp4.
			LogUtils.w("------>urlString---urlString: " + urlString);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(urlString);
			intent.setDataAndType(uri, "video/mp4");
			startActivity(intent);
		}

		@JavascriptInterface
		public void showSource(String html) {
			// Empty text leaves firstLoad true, so the next finished page runs the script again.
			if (!TextUtils.isEmpty(html)) {
				firstLoad = false;
				try {
					JSONObject jsonObject = new JSONObject(html);
					// For example, {"error":"unauthorized"} shows the type 1 dialog. getString
					// throws when the key is missing, so JSON without "error", and text that is
					// not JSON, both end in the catch with no dialog.
					if (jsonObject.getString("error").equals("unauthorized")) {
						showLoginoutDialog(1);
					} else if (jsonObject.getString("error").equals(
							"invalid_grant")) {
						// 验证信息错误
						showLoginoutDialog(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
