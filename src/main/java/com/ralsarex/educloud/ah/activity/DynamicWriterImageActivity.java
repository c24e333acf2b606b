/*
 * Composes a class post made of text plus up to nine pictures, then uploads the pictures one at a
 * time and posts the text with their returned server paths. Pictures come from the camera-and-edit
 * flow or from an album picker, both routed through onActivityResult. Both routes pass through
 * HandleLocalBitmapTask, which writes processed copies into the workspace image folder before the
 * paths join choosePics. choosePics is the single list shared by the grid adapter, the picker, the
 * review screen and the upload chain. The send button creates the progress dialog, then sendPic
 * calls itself per picture, fills picUrls, and ends in sendText.
 */
package com.ralsarex.educloud.ah.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.http.ParamItem;
import com.ralsarex.educloud.ah.http.WDJsonObjectMultipartRequest;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.ActivityUtils;
import com.ralsarex.educloud.ah.utils.BitmapUtils;
import com.ralsarex.educloud.ah.utils.FaceUtils;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.utils.ProgressDialogUtils;
import com.ralsarex.educloud.ah.utils.StatusUtils;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.educloud.ah.utils.Utils;
import com.ralsarex.educloud.ah.utils.multipic.ImgFileListActivity1;
import com.ralsarex.educloud.ah.widget.FacePanelView;
import com.ralsarex.educloud.ah.widget.NoScrollGridView;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.ui.widget.CustomDialog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Send flow: the send tap checks input and starts sendPic(0). Each sendPic success appends one
 * path to picUrls and either calls the next index or sendText. Any failure dismisses the dialog
 * and re-enables the button.
 */
public class DynamicWriterImageActivity extends BaseActivity {
    private static String TAG = "DynamicWriterImageActivity";
    private static String CLAZZ_ID = "clazz_id";
    private static String CLAZZ_NAME = "clazz_name";
    private static String FROM = "from";
    /**
     * Request codes for the review screen and the album picker; the camera and edit steps use the
     * literal codes 1005 and 1007 instead.
     */
    private static final int REQUEST_PIC = 3;
    private static final int REQUEST_ADD_PIC = 6;

    private long clazz_id;
    private String classname;

    private TextView vTitle;
    private Button rightBtn;
    private EditText input_message;
    private ProgressDialog mProgressDialog;
    private NoScrollGridView mGridView;
    private LinearLayout syn_notice_layout;
    private AttachmentPicGridDynamicAdapter imgsAdapter;
    private TextView synAlbumText;
    private TextView synNoticeText;

    private int from;
    private TextView insertView;

    private CheckBox mCheckBox;
    private CheckBox mAlbumCheckBox;
    private ImageView bqImageView;
    private ImageView bqImageViewClick;
    private CustomDialog choosePicDialog;
    /**
     * Local paths of the processed pictures, in grid order; the same order is used for upload, so
     * the order of paths in picUrls matches this list.
     */
    private ArrayList<String> choosePics = new ArrayList<String>();
    /**
     * Comma-joined server paths gathered by sendPic and read once by sendText.
     */
    private String picUrls;

    private String span;
    private View face_panel;

    ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
        }
    };

    /**
     * The caller receives RESULT_OK through DynamicNoticeListActivity.REQUEST_CODE only after a
     * successful post, because sendText calls setResult just before finish.
     */
    public static void startIntent(Activity context, String className, long classId, int from) {
        Intent in = new Intent(context, DynamicWriterImageActivity.class);
        in.putExtra(CLAZZ_NAME, className);
        in.putExtra(CLAZZ_ID, classId);
        in.putExtra(FROM, from);
        context.startActivityForResult(in, DynamicNoticeListActivity.REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_writer_images);
        vTitle = (TextView) findViewById(R.id.title);
        rightBtn = (Button) findViewById(R.id.set);

        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText("发送");
        mCheckBox = (CheckBox) findViewById(R.id.syn_notice_box);
        mAlbumCheckBox = (CheckBox) findViewById(R.id.syn_ablum_box);
        synNoticeText = (TextView) findViewById(R.id.syn_notice_text);
        insertView = (TextView) findViewById(R.id.insert_ht);
        bqImageView = (ImageView) findViewById(R.id.send_dy_bq_btn);
        bqImageViewClick = (ImageView) findViewById(R.id.send_dy_bq_btn_on);

        bqImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(input_message.getWindowToken());
                face_panel.setVisibility(View.VISIBLE);
                bqImageView.setVisibility(View.GONE);
                bqImageViewClick.setVisibility(View.VISIBLE);
            }
        });

        bqImageViewClick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                face_panel.setVisibility(View.GONE);
                bqImageView.setVisibility(View.VISIBLE);
                bqImageViewClick.setVisibility(View.GONE);
            }
        });

        insertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = input_message.getSelectionStart();
                // Inserts the fixed topic tag at the caret, then moves the caret to the end of the
                // whole text, not just past the tag. For example, "ab" with the caret at 1 becomes
                // "a#教师节送祝福#b", and the caret lands after the "b".
                input_message.getText().insert(index, "#教师节送祝福#");
                input_message.setSelection(input_message.getText().toString().length());
            }
        });

        syn_notice_layout = (LinearLayout) findViewById(R.id.syn_notice_layout);
        // The notice-sync row is shown only for user type 1; sendText still reads mCheckBox for
        // every type except 3.
        if (mApp.getDefaultAccount().getUserType() == 1) {
            syn_notice_layout.setVisibility(View.VISIBLE);

        } else {
            syn_notice_layout.setVisibility(View.GONE);
        }

        synAlbumText = (TextView) findViewById(R.id.syn_ablum_text);
        input_message = (EditText) findViewById(R.id.input_message_text);
        mGridView = (NoScrollGridView) findViewById(R.id.pic_gridview);
        imgsAdapter = new AttachmentPicGridDynamicAdapter(this);
        mGridView.setAdapter(imgsAdapter);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        vTitle.setText("图片");
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = input_message.getText().toString();

                if (StringUtil.isNullOrEmpty(input)) {
                    Toast.makeText(DynamicWriterImageActivity.this, "发布内容不能为空~", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is created once and reused on later taps. sendPic and sendText both
                // call it without a null check, so it must exist before sendPic(0). Because it is
                // not cancelable, it stays on screen until a handler dismisses it.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(DynamicWriterImageActivity.this);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setCancelable(false);
                }
                
                // Cleared on every attempt so that paths uploaded during an earlier failed chain
                // are not posted again.
                picUrls = "";
                if (choosePics.size() > 0) {
                    // The button stays disabled while the upload chain and the final post are in
                    // flight, so a second tap cannot start a parallel chain. It is re-enabled by
                    // both handlers in sendText and by the failure handlers in sendPic.
                    rightBtn.setEnabled(false);
                    sendPic(0);
                } else {
                    // A post needs at least one picture, so text alone is never sent from this
                    // screen.
                    Toast.makeText(DynamicWriterImageActivity.this, "请选择图片~", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing class id falls back to 0, which sendPic and sendText send as is.
            clazz_id = bundle.getLong(CLAZZ_ID, 0);
            from = bundle.getInt(FROM);
            // Launch mode 2 forces album sync on and locks the box; mode 3 does the same for
            // notice sync. The grey text and alternate drawable only mark the box as fixed.
            if (from == 2) {
                mAlbumCheckBox.setChecked(true);
                mAlbumCheckBox.setClickable(false);
                mAlbumCheckBox.setButtonDrawable(R.drawable.login_ck_on2);
                synAlbumText.setTextColor(0xff818076);
            }
            if (from == 3) {
                mCheckBox.setChecked(true);
                mCheckBox.setClickable(false);
                mCheckBox.setButtonDrawable(R.drawable.login_ck_on2);
                synNoticeText.setTextColor(0xff818076);
            }

            TextWatcher watcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            input_message.addTextChangedListener(watcher);
            input_message.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (face_panel.getVisibility() == View.VISIBLE) {
                        face_panel.setVisibility(View.GONE);
                        bqImageView.setVisibility(View.VISIBLE);
                        bqImageViewClick.setVisibility(View.GONE);
                    }
                }
            });

            // face_panel, the input click handler and the face panel install are set up only when
            // the intent has extras, which startIntent always supplies. The emoji toggle buttons
            // set earlier reach face_panel through this assignment.
            face_panel = findViewById(R.id.face_panel);
            FaceUtils.install(this, new FacePanelView.OnFaceClickListener() {

                @Override
                public void onFaceClick(FaceUtils.Face face) {
                    // Appends the converted face text at the end of the input, whatever the caret
                    // position.
                    input_message.append(FaceUtils.replaceFace(DynamicWriterImageActivity.this, face.text));
                }
            });
        }
    }

    /**
     * Final step of the chain, run only after every picture has uploaded successfully. It reuses
     * the dialog already shown by sendPic, changing only its message.
     */
    private void sendText() {
        mProgressDialog.setMessage("正在发送");
        String input = input_message.getText().toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandtype", "senddynamicmsg");

        params.put("id", "");

        params.put("clazz_id", String.valueOf(clazz_id));

        params.put("userid", "");

        // Type 2 marks the post itself, while sendPic sends type 1 with each attachment.
        params.put("type", String.valueOf(2));

        params.put("role", String.valueOf(mApp.getDefaultAccount().getUserType()));

        params.put("content", input);
        params.put("uploadimage", picUrls);
        // The sync flags use 0 for on and -1 for off. User type 3 always sends notice_sync -1,
        // whatever the checkbox says.
        params.put("photo_sync", String.valueOf(mAlbumCheckBox.isChecked() ? 0 : -1));
        if (mApp.getDefaultAccount().getUserType() == 3) {
            params.put("notice_sync", String.valueOf(-1));
        } else {
            params.put("notice_sync", String.valueOf(mCheckBox.isChecked() ? 0 : -1));
        }
        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Method.POST, params, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mProgressDialog.dismiss();
                rightBtn.setEnabled(true);
                LogUtils.i(TAG + "response=" + response);
                // Only result 1 counts as success. On success the form and picture list are
                // emptied before finish; on any other result the text and pictures stay, so the
                // user can tap send again.
                if (response.optInt("result") == 1) {
                    input_message.setText("");
                    choosePics.clear();
                    imgsAdapter.notifyDataSetChanged();
                    Toast.makeText(getBaseContext(), "发送成功", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), "发送失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                mProgressDialog.dismiss();
                Toast.makeText(getBaseContext(), "发送失败", Toast.LENGTH_SHORT).show();
                rightBtn.setEnabled(true);
            }
        });
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    /**
     * Uploads choosePics[index] as a multipart file and chains to the next index only from inside
     * the success handler, so at most one upload is in flight and paths arrive in list order. With
     * three pictures, picUrls becomes "p0", then "p0,p1", then "p0,p1,p2", and since 2 + 1 is not
     * less than 3, sendText follows.
     */
    private void sendPic(final int index) {
        mProgressDialog.setMessage("正在上传第" + (index + 1) + "张图片");
        // Only the first call in a chain actually shows the dialog; later calls just update its
        // message, so the counter reads "1", "2", "3" and so on.
        if (!mProgressDialog.isShowing())
            mProgressDialog.show();
        File file = new File(choosePics.get(index));
        List<ParamItem> params = new ArrayList<ParamItem>();
        params.add(new ParamItem("commandtype", "senddynamicattachment", 1));
        params.add(new ParamItem("type", 1, 1));
        params.add(new ParamItem("clazz_id", clazz_id, 1));
        params.add(new ParamItem("fileupload", file, 2));
        WDJsonObjectMultipartRequest mRequest = new WDJsonObjectMultipartRequest(Consts.SERVER_URL, Method.POST, params, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.i(TAG + ":response=" + response);
                if (response.optInt("result") == 1) {
                    // The first path is taken as is, so the joined string never starts with a
                    // comma.
                    if (TextUtils.isEmpty(picUrls)) {
                        picUrls = response.optString("path");
                    } else
                        picUrls = picUrls + "," + response.optString("path");
                    if (index + 1 < choosePics.size()) {
                        sendPic(index + 1);
                    } else {
                        sendText();
                    }
                } else {
                    // A non-1 result stops the chain. Paths already gathered stay in picUrls until
                    // the next tap resets them.
                    mProgressDialog.dismiss();
                    rightBtn.setEnabled(true);
                    StatusUtils.handleStatus(response, DynamicWriterImageActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                mProgressDialog.dismiss();
                rightBtn.setEnabled(true);
                StatusUtils.handleError(arg0, DynamicWriterImageActivity.this);
            }
        });
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker and review results are handled whatever resultCode is, and rely only on the
        // returned data. The camera and edit results need RESULT_OK.
        switch (requestCode) {
        // The review screen gives back the pictures left after its deletions.
        case REQUEST_PIC:
            // The review screen returns the pictures left after deletions. isLoad is true, so
            // addData appends to the list just cleared instead of clearing again. An empty
            // returned list leaves the grid empty, because addData skips empty lists but still
            // refreshes.
            if (data != null && data.getStringArrayListExtra("res") != null) {
                ArrayList<String> left = new ArrayList<String>(data.getStringArrayListExtra("res"));
                choosePics.clear();
                imgsAdapter.addData(left, true);
            }
            break;
        case REQUEST_ADD_PIC:
            // A null intent, such as after backing out of the picker, leaves the current pictures
            // untouched.
            if (data != null) {
                Bundle bundle = data.getExtras();
                ArrayList<String> rawPics = bundle.getStringArrayList("pic_result");

                LogUtils.e("pic add 1, rawPics size=" + rawPics.size());
                // An empty picker result clears every picture. addData gets the now-empty list
                // only so that it calls notifyDataSetChanged.
                if (rawPics.size() < 1) {
                    choosePics.clear();
                    imgsAdapter.addData(choosePics, false);
                    return;
                }
                LogUtils.e("pic add, 2, choosePics=" + choosePics);
                // Picked paths are not added directly; the task processes them off the UI thread
                // and appends the results to the existing pictures.
                new HandleLocalBitmapTask(rawPics).execute();

            }
            break;
        // The camera result is not used directly; it is first sent to the edit screen, whose
        // result comes back under 1007.
        case 1005:
            if (resultCode == Activity.RESULT_OK) {
                onTakePhotoSucced(data);
            }
            break;
        case 1007:
            if (resultCode == Activity.RESULT_OK) {
                onEditImageSucced(data);
            }
            break;
        default:
            break;
        }
    }

    /**
     * 选择图片的方式
     */
    private void getPhoto() {
        // Nine is the same cap used by the grid adapter, which stops showing the add cell at nine
        // pictures.
        if (choosePics.size() >= 9) {
            Toast.makeText(this, R.string.max_photo, Toast.LENGTH_LONG).show();
        } else {
            choosePicDialog = new CustomDialog(this, true);
            choosePicDialog.setCustomView(R.layout.pic_select_dlg);
            Window window = choosePicDialog.getDialog().getWindow();
            window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // 宽度全屏

            LinearLayout lyDlg = (LinearLayout) choosePicDialog.findViewById(com.ralsarex.ui.R.id.dialog_layout);
            lyDlg.setPadding(0, 0, 0, 0);

            Button btnTakePhoto = (Button) choosePicDialog.findViewById(R.id.btnTakePhoto);
            Button btnAlbum = (Button) choosePicDialog.findViewById(R.id.btnAlbum);
            Button btnCancel = (Button) choosePicDialog.findViewById(R.id.btnCancel);

            btnTakePhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    choosePicDialog.dismiss();
                    ActivityUtils.startTakePhotoActivity(DynamicWriterImageActivity.this, 1005);

                }
            });
            btnAlbum.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    choosePicDialog.dismiss();
                    Intent picIntent = new Intent(DynamicWriterImageActivity.this, ImgFileListActivity1.class);
                    // The picker is told how many pictures are already chosen.
                    picIntent.putExtra("choose_pic_total", choosePics.size());
                    startActivityForResult(picIntent, REQUEST_ADD_PIC);

                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    choosePicDialog.dismiss();
                }
            });
            choosePicDialog.setCancelable(true);
            choosePicDialog.show();

        }
    }
    /**
     * Backs the picture grid with choosePics directly, so any change to that list shows only after
     * notifyDataSetChanged. One extra cell at index choosePics.size() serves as the add button
     * while fewer than nine pictures are chosen.
     */
    private class AttachmentPicGridDynamicAdapter extends BaseAdapter {
        private Context context;
        private Utils util;

        /**
         * With isLoad false the list replaces the current pictures; with true it is appended. A
         * null or empty list changes nothing but still refreshes the grid.
         */
        public void addData(List<String> list, boolean isLoad) {

            if (list != null && list.size() > 0) {
                if (!isLoad)
                    choosePics.clear();
                choosePics.addAll(list);
            }
            notifyDataSetChanged();
        }

        /**
         * Index choosePics.size() is the add cell, so a delete tap reaching it is ignored.
         */
        public void removeData(int i) {
            if (i == choosePics.size())
                return;
            choosePics.remove(i);
            notifyDataSetChanged();
        }

        public AttachmentPicGridDynamicAdapter(Context context) {
            this.context = context;
            util = new Utils(context);
        }

        /**
         * Cell count is pictures plus one add cell, capped at nine. Zero pictures gives 1, three
         * give 4, eight give 9, and nine give 9 with no add cell.
         */
        @Override
        public int getCount() {
            int count = 9;
            if (choosePics == null || choosePics.size() == 0)
                count = 1;
            else {
                if (choosePics.size() < 9) {
                    count = choosePics.size() + 1;
                }
            }

            return count;
        }

        /**
         * With one cell, that cell is the add cell, so an empty string is returned instead of
         * indexing the empty list.
         */
        @Override
        public String getItem(int arg0) {
            if (getCount() == 1) {
                return "";
            }
            return choosePics.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder = null;

            // A recycled view without a Holder tag is inflated again rather than cast.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_attachment_dic_pic_grid, parent, false);
                holder = new Holder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.delete = (ImageView) convertView.findViewById(R.id.delete_view);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            try {
                // Any position other than choosePics.size() is a picture, decoded from its file as
                // a 230 by 172 thumbnail on the UI thread. A missing file is logged, and the cell
                // keeps whatever image it already had.
                if (position != choosePics.size()) {
                    holder.delete.setVisibility(View.VISIBLE);
                    Bitmap bitmap = util.getPathBitmap(Uri.fromFile(new File(getItem(position))), 230, 172);
                    if (bitmap != null)
                        holder.imageView.setImageBitmap(bitmap);
                } else {
                    holder.delete.setVisibility(View.GONE);
                    holder.imageView.setImageDrawable(null);
                    holder.imageView.setBackgroundResource(R.drawable.jxhd_pic_add);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            holder.delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeData(position);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The add cell opens the source dialog; a picture cell opens the review screen
                    // on the full list, starting at that picture, and the result comes back as
                    // REQUEST_PIC.
                    if (choosePics.size() < 9 && position == choosePics.size()) {
                        getPhoto();// 打开 "选择图片方式"选择对话框
                    } else {
                        Intent intent = new Intent(DynamicWriterImageActivity.this, PictureReviewActivity.class);
                        intent.putStringArrayListExtra("res", choosePics);
                        intent.putExtra("position", position);
                        startActivityForResult(intent, REQUEST_PIC);
                    }
                }
            });
            return convertView;
        }

        class Holder {
            ImageView imageView;
            ImageView delete;
        }
    }


    /**
     * The camera is expected to have written to the application's upload output file. That file,
     * not the returned intent, is passed to the edit screen.
     */
    private void onTakePhotoSucced(Intent data) {
        LogUtils.d("onTakePhotoSucced:" + data);
        String filePath = mApp.getUploadImageOutputFile().toString();
        LogUtils.d("filePath:" + filePath);
        startActivityForResult(BrowseImageActivity.getEditIntent(this, Uri.fromFile(new File(filePath))), 1007);
    }

    /**
     * Copies the edited image into the workspace folder under a name built from the current time
     * to the second, for example 14 digits followed by ".jpeg". It then runs that single path
     * through the same processing task as album picks. An IOException logs the error and drops the
     * picture.
     */
    private void onEditImageSucced(Intent data) {
        LogUtils.d("onEditImageSucced:" + data);
        if (data != null) {
            Uri uri = data.getData();
            String ly_time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
            String filePath = mApp.getWorkspaceImage().toString() + "/" + ly_time + ".jpeg";
            try {
                ImageUtils.savePictoFile(uri, filePath);
                ArrayList<String> rawPics = new ArrayList<String>();
                rawPics.add(filePath);

                new HandleLocalBitmapTask(rawPics).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Turns raw picture paths into processed copies on a background thread. Results are gathered
     * in mDonePics and added to choosePics only in onPostExecute, so the adapter's list is changed
     * only on the UI thread.
     */
    private class HandleLocalBitmapTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<String> mRawPics;
        // The processed paths, handed to choosePics on the UI thread in onPostExecute.
        private ArrayList<String> mDonePics = new ArrayList<String>();
        /**
         * Same workspace image folder that onEditImageSucced saves into; every processed copy is
         * written here.
         */
        private String tempDirPath = BaseApplication.getInstance().getWorkspaceImage().getAbsolutePath();

        public HandleLocalBitmapTask(ArrayList<String> rawpics) {
            mRawPics = rawpics;
            LogUtils.e("pic add 3, tempDirPath = " + tempDirPath + " mRawPics =" + mRawPics);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogUtils.showProgressDialog("图片处理中", DynamicWriterImageActivity.this);
            LogUtils.e("pic add 4, onPreExecute");
        }

        /**
         * Paths whose processing gives null or an empty string are dropped, so a failed picture
         * simply does not appear. The others keep their input order.
         */
        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < mRawPics.size(); i++) {
                String temp = pressPic(mRawPics.get(i));
                if (!TextUtils.isEmpty(temp))
                    mDonePics.add(temp);
                LogUtils.e("pic add 9, mDonePics =" + mDonePics);

            }
            return null;
        }

        /**
         * Returns the path of a usable copy, or null on failure. BitmapUtils first produces a
         * result path; one ending in ".png" or ".jpg" is decoded fully and written again as a new
         * ".jpg". Any other ending is returned unchanged, with no decode.
         */
        private String pressPic(String path) {
            String resultFileName = BitmapUtils.handleLocalBitmapFile(path, tempDirPath);
            LogUtils.e("pic add 5, resultFileName =" + resultFileName);

            String fileName = "";
            if (resultFileName.endsWith(".png") || resultFileName.endsWith(".jpg")) {
                LogUtils.e("pic add 6");
                FileInputStream fileInputStream = null;
                Bitmap bitmap = null;
                try {
                    fileInputStream = new FileInputStream(resultFileName);
                    FileDescriptor fd = fileInputStream.getFD();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    // Decodes the full pixel data, not just the bounds, because the bitmap is
                    // written out again below.
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A null bitmap means the file could not be read or decoded, so null is returned.
                if (bitmap != null) {
                    fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
                    // The random UUID after the second-resolution timestamp keeps names distinct
                    // when several pictures are processed within the same second.
                    fileName += UUID.randomUUID() + ".jpg";
                    File aimFile = new File(tempDirPath, fileName);
                    String aimPath = aimFile.getAbsolutePath();
                    boolean isSucceed = BitmapUtils.writeImageFile(aimPath, bitmap);
                    if (isSucceed) {
                        return aimPath;
                    }
                    return null;
                }
                return null;
            } else {
                LogUtils.e("pic add 7, resultFileName =" + resultFileName);
                return resultFileName;
            }
        }

        /**
         * Runs on the UI thread after every path is processed. It closes the shared progress bar
         * and appends the results to any pictures already chosen.
         */
        @Override
        protected void onPostExecute(Void result) {
            ProgressDialogUtils.dismissProgressBar();
            choosePics.addAll(mDonePics);
            imgsAdapter.notifyDataSetChanged();
        }
    }
}
