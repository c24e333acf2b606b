/*
 * Builds the HTTP requests for class-work server tasks and hands the raw response text to a
 * subclass for parsing. A constructor fixes the base URL, whether a token is added, the method,
 * and either a Bundle of parameters or a raw JSON string. getHttpPost or getHttpGet first appends
 * the subclass's getRequestPath to mRequestUrl, then encodes the Bundle: POST as a multipart,
 * form-encoded or JSON body, GET as a query string. When needsig is set, a digest of the sorted
 * parameters is added as sig before encoding. handleResponse logs the body and delegates to
 * onHandleResponse.
 */
package com.ralsarex.educloud.ah.task.clazzwork;

import android.os.Bundle;
import android.text.TextUtils;

import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.task.AbstractAsyncRequestTask;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.Utilities;
import com.ralsarex.lib.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public abstract class BaseClazzWorkRequestTask<T> extends AbstractAsyncRequestTask<T> {

    private static final String BOUNDARY = "7cd4a6d158c";

    private static final String MULTIPART_FORM_DATA = "multipart/form-data";

    private static final String MP_BOUNDARY = "--" + BOUNDARY;

    private static final String END_MP_BOUNDARY = "--" + BOUNDARY + "--";

    private static final String ERROR_ACCESS_DENIED = "access_denied";

    private static final String ERROR_EXPIRED_TOKEN = "expired_token";

    private static final int MAX_UPLOAD_IMAGE_SIZE = 400;

    private static final String UPLOAD_FILE_KEY = "file";

    /*
     * 属性以及构造函数********************************************
     */
    protected String mUploadFileKey = "file";

    /**
     * Raw JSON body from the string constructor; it is sent only when mParams is null and no token
     * is required.
     */
    private String data;

    /**
     * The builders change this bundle in place: they remove the upload key and add token and sig,
     * so one bundle should not serve two tasks.
     */
    private Bundle mParams;

    /**
     * needAuth is false and mParams stays null here, so getHttpPost takes its last branch and
     * posts the string as application/json.
     */
    public BaseClazzWorkRequestTask(RequestMethod method, String params)
    {
        super(serverUrl(), false, method);
        data = params;
    }

    /**
     * Uses the default server with needAuth true, so each builder adds a token to the bundle.
     */
    public BaseClazzWorkRequestTask(Bundle bundle, RequestMethod method)
    {
        this(serverUrl(), method, bundle);
        L.d("",
                "BaseSheQuApiRequestTask===========");
       
    }

    public BaseClazzWorkRequestTask(boolean needAuth, RequestMethod method,
            Bundle bundle)
    {
        this(serverUrl(), needAuth, method, bundle);
    }

    public BaseClazzWorkRequestTask(String baseUrl, RequestMethod method,
            Bundle bundle)
    {
        this(baseUrl, true, method, bundle);
    }

    public BaseClazzWorkRequestTask(String baseUrl, boolean needAuth,
            RequestMethod method, Bundle bundle)
    {
        super(baseUrl, needAuth, method);
        mParams = bundle;
	}

    /**
     * The class-work server; the system property educloud.clazzwork.url, read on each use,
     * points it elsewhere (runs and tests on one machine).
     */
    private static String serverUrl() {
        return System.getProperty("educloud.clazzwork.url", "http://203.0.113.10:8009");
    }

    protected abstract String getRequestPath();
    /**
     * Appends the subclass path to mRequestUrl with exactly one slash between them: a base ending
     * in "/" gets the path directly, otherwise "/" is inserted; an empty path leaves the URL as
     * is. Each builder calls this once, before using the URL.
     */
    private void handleRequestUrl() {
        String path = getRequestPath();
        if (!TextUtils.isEmpty(path)) {
            if (mRequestUrl.endsWith("/")) {
                mRequestUrl += path;
            } else {
                mRequestUrl += "/" + path;
            }
        }
    }
    public void setUploadFileKey(String fileKey) {
        this.mUploadFileKey = fileKey;
    }

    @Override
    protected abstract T onHandleResponse(String result) throws Exception;

    /**
     * Subclasses set this in their constructor to have the builders add an MD5 "sig" parameter; it
     * has effect only when mNeedAuth is true.
     */
    protected boolean needsig=false;
    @Override
    protected HttpPost getHttpPost() throws Exception {
        handleRequestUrl();
        HttpPost httpPost = new HttpPost(mRequestUrl);
        L.w(this, "============================================");
        String filePath = "";
        // The file path travels in the bundle under mUploadFileKey and is removed, so it is never
        // sent as a text field; only the authenticated branch attaches the file itself.
        if (mParams != null) {
            filePath = mParams.getString(mUploadFileKey);
            mParams.remove(mUploadFileKey);
        }
        if (mNeedAuth) {
            // POST takes the class token, while getHttpGet takes the access token.
            mParams.putString("token", BaseApplication.getInstance().getClassToken());
            if(needsig){
            StringBuilder sb = new StringBuilder();
            // Keys are sorted and concatenated as key=value with no separator: token=t, b=2, a=1
            // give "a=1b=2token=t", whose MD5 becomes sig. The token is already in the bundle, so
            // it is part of the digest.
            TreeSet<String> sortSet = new TreeSet<String>(mParams.keySet());
            Iterator<String> iter = sortSet.iterator();
            while(iter.hasNext()){ 
                String key = iter.next();
                if (!mUploadFileKey.equals(key)) {
                    sb.append(key + "=" + mParams.getString(key));
                }
            }
           mParams.putString("sig",Utilities.md5(sb.toString()));
            }
            // A file path switches the body to multipart: every remaining bundle value becomes a
            // UTF-8 text part, and the file follows under the upload key.
            if (!TextUtils.isEmpty(filePath)) {
                MultipartEntity entity = new MultipartEntity();
                for (String key : mParams.keySet()) {
                    entity.addPart(key, new StringBody(mParams.getString(key), Charset.forName("UTF-8")));
                }
               
                entity.addPart(mUploadFileKey, new FileBody(new File(filePath)));
                httpPost.setEntity(entity);
                return httpPost;
            }
            httpPost.setHeader("Content-Type",
            "application/x-www-form-urlencoded");
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (String key : mParams.keySet()) {
                // Every key except attachments maps to one form pair; attachments expands into
                // several pairs that share that name.
                if (!key.equalsIgnoreCase("attachments")) {
                    nameValuePairs.add(new BasicNameValuePair(key,mParams.getString(key)));
                } else {
                    String st = mParams.getString("attachments");
                    if ("".equalsIgnoreCase(st)) {
                        continue;
                    }
                    // the attachment list ends with a trailing separator
                    st=st.substring(0, st.length() - 1);
                    // For "a,b," the last character is dropped, giving "a,b", which splits into
                    // two attachments pairs, "a" and "b"; an empty string adds no pair.
                    String[] str = st.split(",");
                   
                    for (int i = 0; i < str.length; i++) {
                        L.d("",  "BaseSheQuApiRequestTask=========:=="+str[i]);
                        nameValuePairs
                                .add(new BasicNameValuePair("attachments", str[i]));
                    }
                }
        }
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                    nameValuePairs, "UTF-8");
            httpPost.setEntity(entity);
            return httpPost;
        }else if(mParams!= null){
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            httpPost.setHeader("Content-Type",
                    "application/x-www-form-urlencoded");
            for (String key : mParams.keySet()) {
                nameValuePairs.add(new BasicNameValuePair(key,mParams.getString(key)));
            }
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                    nameValuePairs, "UTF-8");
            httpPost.setEntity(entity);
            return httpPost;
        }else {
            // Reached only when mParams is null, which holds for the string constructor.
            httpPost.addHeader("Content-Type", "application/json");
            StringEntity se = new StringEntity(data, "UTF-8");
            httpPost.setEntity(se);
            return httpPost;
        }

    }

    @Override
    protected HttpGet getHttpGet() throws Exception {
        handleRequestUrl();
        if(mNeedAuth){
            // The token, and sig if requested, must be in the bundle before the query string below
            // is built from it.
            mParams.putString("token", BaseApplication.getInstance().getAccessToken());
            if(needsig){
            StringBuilder sb = new StringBuilder();
            // Unlike POST, no key is excluded here, so sig covers every parameter including the
            // token.
            TreeSet<String> sortSet = new TreeSet<String>(mParams.keySet());
            Iterator<String> iter = sortSet.iterator();
            while(iter.hasNext()){ 
                String key = iter.next();
                sb.append(key + "=" + mParams.getString(key));
            }
           mParams.putString("sig",Utilities.md5(sb.toString()));
            }
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;
            // Pairs follow the bundle's own key order, not the sorted order used for sig; values
            // are URL-encoded with UTF-8 but keys are not.
            for (String key : mParams.keySet()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append("&");
                }
                sb.append(key + "=" + URLEncoder.encode(mParams.getString(key), "UTF-8"));
            }
            mRequestUrl += "?" + sb.toString();
        }else{
            if(mParams!=null){
                boolean isFirst = true;
                StringBuilder sb = new StringBuilder();
                for (String key : mParams.keySet()) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sb.append("&");
                    }
                    sb.append(key + "=" + URLEncoder.encode(mParams.getString(key), "UTF-8"));
                }
                mRequestUrl += "?" + sb.toString();
            }
        }
      // the URL carries the token when authenticated, so it is only logged otherwise
      if (!mNeedAuth) {
          LogUtils.i( "*********url********"+mRequestUrl);
      }
      HttpGet httpGet = new HttpGet(mRequestUrl);
      // The Referer header repeats the full URL, query string included.
      httpGet.setHeader("Referer", mRequestUrl);
          return httpGet;
    }

    @Override
    protected T handleResponse(String result) throws Exception {
        L.d(this, "handleResponse**********:"+result);
        // Parsing is left to the subclass, so any exception it throws propagates to the caller of
        // this method.
        return onHandleResponse(result);
    }

    @Override
    protected void handleServerException(int httpCode, String errorResponse)
            throws Exception {
        super.handleServerException(httpCode, errorResponse);
    }
    protected void HandleFile(ByteArrayOutputStream out, String filePath) throws IOException {
        StringBuilder sb = new StringBuilder();
       
        sb.append(MP_BOUNDARY).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                .append("file").append("\"\r\n");

        sb.append("\r\n\r\n");
        out.write(sb.toString().getBytes());
       
        out.write(("\r\n\r\n" + END_MP_BOUNDARY).getBytes());
    }
}
