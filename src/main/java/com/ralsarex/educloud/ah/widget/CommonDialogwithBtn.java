/*
 * Shows a modal dialog with an optional title, a content message and up to two buttons, using a
 * bottom dialog style. Constructors and setters store the texts, flags and click listeners;
 * onCreate reads them once to inflate the layout, hide unused buttons and wire the listeners.
 * Listeners must therefore be set before the dialog is first shown. setContentText is the only
 * member that updates the view after creation.
 */
package com.ralsarex.educloud.ah.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.StringUtils;

public class CommonDialogwithBtn extends Dialog {

	private String title;
	private String contentText;

	private String cancel;
	private View.OnClickListener cancelListener;
	private String ok;
	private View.OnClickListener okListener;
	/**
	 * Both buttons are visible and the dialog can be cancelled unless a constructor sets these
	 * flags.
	 */
	private boolean cancelshow = true;
	private boolean okshow = true;
	private boolean cancelable = true;
	private TextView contentTextView;
    private LinearLayout ly_bottom;
	private View div;

	public CommonDialogwithBtn(Context context) {
		super(context, R.style.MyDialogStyleBottom);
	}

	public CommonDialogwithBtn(Context context, String title,
			String contentText, String cancel, String ok) {
		this(context);
		this.title = title;
		this.contentText = contentText;
		this.cancel = cancel;
		this.ok = ok;
	}

	public CommonDialogwithBtn(Context context, String title,
			String contentText, String cancel, String ok, boolean cancelshow,
			boolean okshow, boolean cancelable) {
		this(context);
		this.title = title;
		this.contentText = contentText;
		this.cancel = cancel;
		this.ok = ok;
		this.cancelshow = cancelshow;
		this.okshow = okshow;
		this.cancelable = cancelable;
	}
	
	/**
	 * The content is given as a string resource id and resolved immediately through the context.
	 */
	public CommonDialogwithBtn(Context context, String title,
			int contentText, String cancel, String ok, boolean cancelshow,
			boolean okshow, boolean cancelable) {
		this(context);
		this.title = title;
		this.contentText = context.getString(contentText);
		this.cancel = cancel;
		this.ok = ok;
		this.cancelshow = cancelshow;
		this.okshow = okshow;
		this.cancelable = cancelable;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_common);
		TextView titleTextView = (TextView) findViewById(R.id.title);
		contentTextView = (TextView) findViewById(R.id.contentTextView);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		Button okButton = (Button) findViewById(R.id.ok);
		div = findViewById(R.id.div);
		ly_bottom=(LinearLayout)findViewById(R.id.layout_bottom);
		if (!StringUtils.isEmpty(title)) {
			titleTextView.setText(title);
		}
		// The divider is hidden if either button is hidden. The whole bottom bar is hidden only
		// when both are.
		if (!cancelshow) {
			cancelButton.setVisibility(View.GONE);
			div.setVisibility(View.GONE);
		}
		if (!okshow) {
			okButton.setVisibility(View.GONE);
			div.setVisibility(View.GONE);
		}
		if(!cancelshow&&!okshow){
			ly_bottom.setVisibility(View.GONE);
		}
		// Content is shown only when non-null; an empty string still makes the text view visible.
		if (contentText != null) {
			contentTextView.setVisibility(View.VISIBLE);
			contentTextView.setText(contentText);
		}
		if (!StringUtils.isEmpty(cancel)) {
			cancelButton.setText(cancel);
		}
		if (!StringUtils.isEmpty(ok)) {
			okButton.setText(ok);
		}
		// The listeners are read only here. Setting them after onCreate does not rebind the
		// buttons, and a null listener leaves a button with no handler.
		cancelButton.setOnClickListener(getCancelListener());
		okButton.setOnClickListener(getOkListener());
		// The same flag controls both cancelling by touching outside and cancelling with the back
		// key.
		setCanceledOnTouchOutside(cancelable);
		setCancelable(cancelable);

	}

	public View.OnClickListener getCancelListener() {
		return cancelListener;
	}

	public void setCancelListener(View.OnClickListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	public View.OnClickListener getOkListener() {
		return okListener;
	}

	public void setOkListener(View.OnClickListener okListener) {
		this.okListener = okListener;
	}

	/**
	 * Uses contentTextView, which is assigned only in onCreate, so call this after the dialog has
	 * been created. A null argument is ignored.
	 */
	public void setContentText(String contentString) {
		if (contentString != null) {
			this.contentText = contentString;
			contentTextView.setVisibility(View.VISIBLE);
			contentTextView.setText(contentText);
		}
	}

}
