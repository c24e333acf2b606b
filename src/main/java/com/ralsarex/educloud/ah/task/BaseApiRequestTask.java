/*
 * Base for API tasks that POST to one endpoint and check a shared JSON result envelope.
 * getHttpPost builds the body from four things: the subclass's command type, the application's
 * origin, an encrypted extend field and the Bundle parameters. The body is a URL-encoded form, or
 * a multipart body carrying a file when the Bundle holds a fileupload path. handleResponse rejects
 * failed or token-expired results before handing the JSON to the subclass's onHandleResponse. The
 * access token, origin and encryption all come from the BaseApplication singleton.
 */
package com.ralsarex.educloud.ah.task;

import android.os.Bundle;
import android.text.TextUtils;

import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.Utilities;
import com.ralsarex.lib.exception.SchoolException;
import com.ralsarex.lib.exception.TokenExpiresException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public abstract class BaseApiRequestTask<T> extends AbstractAsyncRequestTask<T> {

    private static final int MAX_UPLOAD_IMAGE_SIZE = 400;
    /**
     * Result value that marks success. Any other value, in a response without remoteId, throws.
     */
    private static final int RESULT_OK = 1;
    /**
     * Result code for an expired access token. It raises TokenExpiresException instead of
     * SchoolException.
     */
    private static final int TOKEN_EXPIRES = -10000;
    
    /**
     * Extra request fields, each read with getString. The fileupload key holds a local file path,
     * not a field value. It may be null.
     */
    private Bundle mParams;
    
    /**
     * Default endpoint, with authentication required.
     */
    public BaseApiRequestTask(Bundle param) {
        this("http://edu.example:8801/classSpace/module/terminalTYPT/terminalTYPT", param);
    }
    
    /**
     * Default endpoint, with the caller choosing whether a token is required.
     */
    public BaseApiRequestTask(boolean isNeedAuth, Bundle param) {
        this("http://edu.example:8801/classSpace/module/terminalTYPT/terminalTYPT", isNeedAuth, param);
    }
    
    public BaseApiRequestTask(String url, Bundle param) {
        this(url, true, param);
    }
    
    /**
     * Every constructor ends here, so the method is always POST.
     */
    public BaseApiRequestTask(String url, boolean isNeedAuth, Bundle param) {
        super(url, isNeedAuth, RequestMethod.POST);
        this.mParams = param;
    }

    /**
     * No GET is ever built, because every request from this class is a POST.
     */
    @Override
    protected HttpGet getHttpGet() throws Exception {
        return null;
    }

    @Override
    protected HttpPost getHttpPost() throws Exception {
        HttpPost post = new HttpPost(mRequestUrl);
        //create Post request parameter
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        
        // A blank command type fails before any body is built.
        String cmdType = getCommandType();
        if (cmdType == null || cmdType.trim().length() == 0) {
            throw new IllegalStateException("command type can't be null");
        }
        pairs.add(new BasicNameValuePair("commandtype", cmdType));
        
        String origin = BaseApplication.getInstance().getRequestParamOrigin();
        pairs.add(new BasicNameValuePair("origin", origin));
        
        // The plaintext is token, time and random number joined by commas, e.g. "tok,<now>,<n>".
        // Without auth it starts with the comma, so the other fields keep their positions.
        StringBuilder sb = new StringBuilder();
        if (mNeedAuth) {
            String accessToken = BaseApplication.getInstance().getAccessToken();
            // When auth is required, an empty token throws instead of sending an unsigned request.
            if (TextUtils.isEmpty(accessToken)) {
                throw new IllegalStateException("need an accessToken, but now is null");
            }
            sb.append(accessToken);
        }
        sb.append(",");
        sb.append(Utilities.formatNow(null));
        sb.append(",");
        sb.append(Utilities.randomInt());
        
        pairs.add(new BasicNameValuePair("extend", BaseApplication.getInstance().encrypt(sb.toString())));
        
        // With null mParams only the common fields built above are sent, as a form.
        if (this.mParams != null) {
        	//如果传入了FILE_KEY,那就去上传文件
            if (this.mParams.containsKey(FILE_KEY)) {
                //上传文件时使用 multipart 编码请求
                post.setHeader("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY);
                // The whole multipart body, including the file, is buffered in memory.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Bundle fields come first as text parts. The file key is skipped here and written
                // last as the file part.
                for (String key : this.mParams.keySet()) {
                    if (FILE_KEY.equals(key)) {
                        continue;
                    }
                    StringBuilder tmpBuilder = new StringBuilder();
                    tmpBuilder.append(MP_BOUNDARY).append("\r\n");
                    tmpBuilder.append("content-disposition: form-data; name=\"")
                            .append(key).append("\"");
                    tmpBuilder.append("\r\n\r\n");
                    tmpBuilder.append(this.mParams.getString(key)).append("\r\n");
                    out.write(tmpBuilder.toString().getBytes());
                }
                
                // The common fields (commandtype, origin, extend) follow as text parts.
                for (NameValuePair pair : pairs) {
                    StringBuilder tmpBuilder = new StringBuilder();
                    tmpBuilder.append(MP_BOUNDARY).append("\r\n");
                    tmpBuilder.append("content-disposition: form-data; name=\"")
                            .append(pair.getName()).append("\"");
                    tmpBuilder.append("\r\n\r\n");
                    tmpBuilder.append(pair.getValue()).append("\r\n");
                    out.write(tmpBuilder.toString().getBytes());
                }
                //开始处理文件参数
                String filePath = this.mParams.getString(FILE_KEY);
                //设置文件名称
                StringBuilder fileHeader = new StringBuilder();
                fileHeader.append(MP_BOUNDARY).append("\r\n");
                // The file part takes the name fileupload, and its filename is the last segment of
                // the path.
                fileHeader.append("Content-Disposition: form-data; name=\"fileupload\"; filename=\"")
                        .append(new File(filePath).getName()).append("\"\r\n");
                fileHeader.append("Content-Type: ").append("application/octet-stream;")
                        .append("\r\n\r\n");
                out.write(fileHeader.toString().getBytes());
                //转换文件为byte array
                InputStream is = new FileInputStream(new File(filePath));
                // The file is copied in 5 KB chunks until read returns -1.
                byte[] buffer = new byte[1024 * 5];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                is.close();
                // The file bytes are followed by a CRLF and then the closing boundary.
                out.write(("\r\n" + END_MP_BOUNDARY).getBytes());
                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(out.toByteArray());
                L.e(this, " out bytes = " + out.toByteArray().length);
                post.setEntity(byteArrayEntity);
                out.close();
            } else {
                // With no file, the Bundle fields are appended after the common fields in the same
                // form.
                post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                for (String key : this.mParams.keySet()) {
                    pairs.add(new BasicNameValuePair(key, this.mParams.getString(key)));
                }
                // Names and values are encoded as UTF-8.
                UrlEncodedFormEntity params = new UrlEncodedFormEntity(pairs, "UTF-8");
                L.e(this, " out bytes = " + pairs.toString().getBytes().length);
                post.setEntity(params);
            }
            return post;
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        return post;
    }

    @Override
    protected T handleResponse(JSONObject response) throws Exception {
    	// org.json's getString throws when remoteId is absent, so the result check in the catch
    	// runs only for responses without it. A missing result field makes getInt throw out of
    	// this method.
    	try {
			//响应中带有 remoteId 字段时不检查 result
			response.getString("remoteId");
		} catch (Exception e) {
			//这个是最基本的响应结果标记，可据此判断请求结果的正常与否
			int result =  response.getInt("result");
			//处理认证过期
	        if (result == TOKEN_EXPIRES) {
	            // For example, result -10000 throws TokenExpiresException, 0 throws
	            // SchoolException carrying desc, and 1 falls through to the subclass.
	            throw new TokenExpiresException();
	        } else if (result != RESULT_OK) {
	            //请求失败时通过 desc 字段返回失败原因
	        	throw new SchoolException(response.getString("desc"));
	        }
		}
		
    	L.e(this, "response bytes = " + response.toString().getBytes().length);
        // Reached only when remoteId is present or result equals 1.
        return onHandleResponse(response);
    }
    
    /**
     * 业务逻辑各自执行处理
     */
    protected abstract T onHandleResponse(JSONObject response) throws Exception;
    
    /**
     * Sent as commandtype. It must not be blank, or getHttpPost throws IllegalStateException.
     */
    protected abstract String getCommandType();

    /**
     * Separator for the multipart parts. Each part opens with "--" plus this value, and the body
     * closes with the same value followed by "--".
     */
    private static final String BOUNDARY = "7cd4a6d158c";
    private static final String MP_BOUNDARY = "--" + BOUNDARY;
    private static final String END_MP_BOUNDARY = "--" + BOUNDARY +"--";
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    /**
     * Serves both as the Bundle key holding the file path and as the form field name of the file
     * part.
     */
    private static final String FILE_KEY = "fileupload";

}
