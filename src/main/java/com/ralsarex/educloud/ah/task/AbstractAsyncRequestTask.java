/*
 * Runs one HTTP request through a single shared, pooled HttpClient, either on a MyAsyncTask pool
 * thread through execute or on the caller's thread through syncExecute. doRequest wraps request
 * and turns anything thrown into mException with mSucceed false, so the MyAsyncTask machinery
 * never sees an exception. A RequestManager, if set, holds the task until onPostExecute or
 * onCancelled removes it. stop aborts the live request before cancelling.
 */
package com.ralsarex.educloud.ah.task;

import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.lib.exception.NetworkNotAvaiableException;
import com.ralsarex.lib.exception.ServerException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * One HTTP request, run off the main thread. The subclass builds the request (getHttpGet or
 * getHttpPost, by the RequestMethod) and parses the body; the outcome arrives on the main thread
 * through onSucceed or onFailed. No network, an HTTP error status and any exception thrown while
 * building, sending or parsing all end in onFailed.
 *
 * The body goes to handleResponse(String), which by default parses it as a JSONObject for
 * handleResponse(JSONObject). Subclasses that read the raw body override handleResponse(String)
 * and hand it to onHandleResponse(String).
 */
public abstract class AbstractAsyncRequestTask<T> extends MyAsyncTask<Void, Void, T>
        implements IManageableTask {

    public enum RequestMethod {
        GET, POST
    }

    /**
     * Milliseconds: 15 s to set up a connection, and 30 s without data while reading before the
     * socket times out.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int SOCKET_TIMEOUT = 30 * 1000;

    /**
     * Built once by getHttpClient and shared by every task.
     */
    private static HttpClient sHttpClient;

    protected String mRequestUrl;

    protected boolean mNeedAuth;

    private RequestMethod mMethod;

    private RequestManager mRequestManager;

    /**
     * Set on the worker thread while the request runs and read by stop on another thread, hence
     * volatile; it is null outside a request.
     */
    private volatile HttpRequestBase mRequest;

    /**
     * mException and mSucceed are written by doRequest and read afterwards in onPostExecute or
     * syncExecute.
     */
    private Exception mException;

    private boolean mSucceed;

    public AbstractAsyncRequestTask(String url, boolean needAuth, RequestMethod method) {
        mRequestUrl = url;
        mNeedAuth = needAuth;
        mMethod = method;
    }

    protected abstract HttpGet getHttpGet() throws Exception;

    protected abstract HttpPost getHttpPost() throws Exception;

    protected T handleResponse(String response) throws Exception {
        // Example: an empty body, such as a 204 with no entity, makes new JSONObject("") throw,
        // and the task ends in onFailed.
        return handleResponse(new JSONObject(response));
    }

    protected T handleResponse(JSONObject response) throws Exception {
        throw new UnsupportedOperationException(getClass().getName()
                + " does not handle JSON responses");
    }

    protected T onHandleResponse(String response) throws Exception {
        throw new UnsupportedOperationException(getClass().getName()
                + " does not handle raw responses");
    }

    /**
     * Called for a status other than 2xx. Throws by default; if an override returns, the body is
     * handled as a normal reply.
     */
    protected void handleServerException(int httpCode, String errorResponse) throws Exception {
        throw new ServerException("HTTP " + httpCode + ": " + errorResponse);
    }

    /** Main thread, on success. */
    protected void onSucceed(T result) {
    }

    /** Main thread, on failure. Not called when the task was stopped. */
    protected void onFailed(Exception e) {
    }

    public boolean isSucceed() {
        return mSucceed;
    }

    /**
     * Runs the request on the calling thread and calls onSucceed or onFailed there too. Returns
     * the result, or null on failure.
     */
    public T syncExecute() {
        // Skips MyAsyncTask and the RequestManager bookkeeping; leaveManager is not called on this
        // path.
        T result = doRequest();
        if (mSucceed) {
            onSucceed(result);
        } else {
            onFailed(mException);
        }
        return result;
    }

    public void execute() {
        // Runs on the MyAsyncTask pool with no params; MyAsyncTask allows only one run, so a
        // second call throws IllegalStateException.
        super.execute();
    }

    @Override
    protected T doInBackground(Void... params) {
        return doRequest();
    }

    @Override
    protected void onPostExecute(T result) {
        // Leaves the manager first, so a stopTask or stopAll called during onSucceed or onFailed
        // no longer finds this task.
        leaveManager();
        if (mSucceed) {
            onSucceed(result);
        } else {
            onFailed(mException);
        }
    }

    @Override
    protected void onCancelled() {
        // Only cleanup: the worker's result and error are discarded, so a cancelled task reports
        // neither onSucceed nor onFailed.
        leaveManager();
    }

    public boolean stop(boolean immediately) {
        if (immediately) {
            // also drop the connection, so the worker thread returns at once
            HttpRequestBase request = mRequest;
            if (request != null) {
                // Aborting makes the blocking execute or body read in request throw, and doRequest
                // catches that.
                request.abort();
            }
        }
        // cancel(true) also interrupts the worker; it returns false if the task had already
        // finished or been cancelled.
        return cancel(immediately);
    }

    public void setRequestManager(RequestManager mgr) {
        mRequestManager = mgr;
    }

    private void leaveManager() {
        // The field is cleared after removal, so the task is removed at most once through this
        // path.
        if (mRequestManager != null) {
            mRequestManager.removeTask(this);
            mRequestManager = null;
        }
    }

    private T doRequest() {
        // Reset on every run so that a second syncExecute does not report the previous outcome.
        mSucceed = false;
        mException = null;
        try {
            T result = request();
            mSucceed = true;
            return result;
        } catch (Throwable t) {
            // errors too (say a clash with the platform's old org.apache.http classes), so the
            // caller always hears back
            Exception e = t instanceof Exception ? (Exception) t : new Exception(t);
            // Logged, stored for onFailed, and the result is null.
            L.e(this, e);
            mException = e;
            return null;
        } finally {
            // Cleared in every outcome so that a later stop does not abort a request that has
            // already finished.
            mRequest = null;
        }
    }

    private T request() throws Exception {
        // Checked before anything is built, so with no network getHttpGet and getHttpPost are
        // never called.
        if (!BaseApplication.getInstance().isNetworkAvailable()) {
            throw new NetworkNotAvaiableException();
        }
        HttpRequestBase request = mMethod == RequestMethod.GET ? getHttpGet() : getHttpPost();
        // Published before execute blocks, so stop can abort the request while it is in flight.
        mRequest = request;
        HttpResponse response = getHttpClient().execute(request);
        int code = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // The body is read before the status check so that handleServerException receives the
        // error text; no entity gives "".
        String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
        // Example: 200 and 299 go straight to handleResponse; 304 or 500 go through
        // handleServerException first.
        if (code < 200 || code >= 300) {
            handleServerException(code, body);
        }
        return handleResponse(body);
    }

    /**
     * Synchronized so that concurrent first requests build only one client.
     */
    private static synchronized HttpClient getHttpClient() {
        if (sHttpClient == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT)
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .build();
            // plain http only: the app's servers are all http, and httpclient's SSL socket
            // factory does not load next to the platform's old org.apache.http.conn.ssl classes
            Registry<ConnectionSocketFactory> registry = RegistryBuilder
                    .<ConnectionSocketFactory> create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .build();
            // Only the http scheme is registered, so a request to an https URL fails and ends in
            // onFailed.
            PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                    registry);
            // At most 20 open connections in all and 10 per route, shared by every task; further
            // parallel requests wait for a free connection.
            manager.setMaxTotal(20);
            manager.setDefaultMaxPerRoute(10);
            sHttpClient = HttpClientBuilder.create()
                    .setConnectionManager(manager)
                    .setDefaultRequestConfig(config)
                    .build();
        }
        return sHttpClient;
    }
}
