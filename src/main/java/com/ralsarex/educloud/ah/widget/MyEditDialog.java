package com.ralsarex.educloud.ah.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralsarex.educloud.ah.parent.R;

/**
 * MyCommonDialog with an input line under the title instead of a message: it starts with the
 * given text and takes at most maxLen characters.
 */
public class MyEditDialog extends MyCommonDialog {

	private final EditText editView;

	public MyEditDialog(Context context, int maxLen, String title, String text,
			String cancel, String ok) {
		super(context, title, null, cancel, ok);
		editView = new EditText(context);
		editView.setId(R.id.edit_dialog_input);
		editView.setSingleLine(true);
		editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
		editView.setText(text);
		editView.setSelection(editView.getText().length());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = (LinearLayout) findViewById(R.id.layout_bottom).getParent();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(32, 0, 32, 32);
		root.addView(editView, 1, lp);
		findViewById(R.id.contentTextView).setVisibility(View.GONE);
	}

	public EditText getEditView() {
		return editView;
	}
}
