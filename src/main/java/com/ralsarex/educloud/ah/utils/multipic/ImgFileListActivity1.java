/*
 * Photo picker screen. It walks the public DCIM and Pictures folders for image files and lists
 * their names as a multiple-choice list. It enforces the remaining allowance on each tick, and on
 * Done it returns the full paths of the ticked rows. mFiles and the adapter's names are filled in
 * the same order, so a list position indexes the matching path.
 */
package com.ralsarex.educloud.ah.utils.multipic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.parent.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 相册多选：列出相机（DCIM）和图片（Pictures）目录里的图片，连同已选的 "choose_pic_total" 张最多 9 张；
 * “完成”把所选路径放在 "pic_result" 交回
 */
public class ImgFileListActivity1 extends BaseActivity {

	private final ArrayList<String> mFiles = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.img_file_list);
		// With 3 pictures already chosen, 6 more can be ticked. At 9 or more the allowance is zero
		// or less, and every tick is undone.
		final int max = 9 - getIntent().getIntExtra("choose_pic_total", 0);
		((TextView) findViewById(R.id.title)).setText(R.string.space_album);
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		final ListView list = (ListView) findViewById(R.id.img_file_list);
		ArrayList<String> names = new ArrayList<String>();
		for (String path : mFiles) {
			names.add(new File(path).getName());
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ListView has already toggled this row before calling the listener, so the
				// count includes the new tick. Going over max unticks the row again.
				if (list.getCheckedItemCount() > max) {
					list.setItemChecked(position, false);
					Toast.makeText(ImgFileListActivity1.this, R.string.max_photo, Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button done = (Button) findViewById(R.id.set);
		done.setVisibility(View.VISIBLE);
		done.setText(R.string.space_done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> result = new ArrayList<String>();
				SparseBooleanArray checked = list.getCheckedItemPositions();
				// Walks mFiles by index because checked is keyed by list position, which matches
				// the order of mFiles.
				for (int i = 0; i < mFiles.size(); i++) {
					if (checked.get(i)) {
						result.add(mFiles.get(i));
					}
				}
				setResult(RESULT_OK, new Intent().putStringArrayListExtra("pic_result", result));
				finish();
			}
		});
	}

	/**
	 * Recurses depth-first into every subfolder; a folder that cannot be listed gives null and is
	 * skipped. The extension test is case-insensitive, so IMG.JPG counts.
	 */
	private void collect(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) {
				collect(f);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				mFiles.add(f.getAbsolutePath());
			}
		}
	}
}
