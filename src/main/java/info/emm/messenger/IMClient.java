/*
 * Acts as the single entry point of the messaging client: it wires the application context into
 * shared helpers, logs in over HTTP, keeps the session in preferences and starts a background
 * service whose binder publishes packed messages. Outgoing messages are stored locally, packed
 * with MessagePack and published to a topic; images and documents are uploaded first and held in a
 * pending map until an upload notification arrives. Incoming payloads are unpacked on the stage
 * queue, turned into messages and handed to listeners on the UI thread. init must run before
 * login, and the service starts only once the stored session is activated.
 */
package info.emm.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.SparseArray;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import info.emm.messenger.MQ.NormalFileMessageBody;
import info.emm.messenger.MQ.VYMessage;
import info.emm.messenger.MQ.VYMessage.Direct;
import info.emm.messenger.MQ.VYMessage.Status;
import info.emm.messenger.MQ.cmdMessageBody;
import info.emm.messenger.MQ.imageMessageBody;
import info.emm.messenger.MQ.textMessageBody;
import info.emm.messenger.MQ.voiceMessageBody;
import info.emm.messenger.NotificationCenter.NotificationCenterDelegate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.unpacker.Unpacker;

/**
 * Implements the notification delegate so the upload and download notifications registered in init
 * reach didReceivedNotification.
 */
public class IMClient implements NotificationCenterDelegate{

	
	/**
	 * Receives send acknowledgements and arrivals; loops over it go by index and skip null
	 * entries.
	 */
	private ArrayList<VYEventListener> _messageListeners = new ArrayList<VYEventListener>();
	
	/**
	 * Set by login and read when the HTTP login answer is parsed; while it is null loginCallback
	 * does nothing at all, not even marking the client activated.
	 */
	private VYCallBack _loginCbk = null;
	/**
	 * Only one connection listener is held; each addConnectionListener call replaces the previous
	 * one.
	 */
	private VYConnectionListener _connectionCbk = null;
		
	/**
	 * Written as the first element of every outgoing packet; the receiving path reads this slot
	 * and discards it.
	 */
	private int _version = 1;
	private String _account = "";
	private String _password = "";
	private String _nickname = "";
	private String _identification = "";
	/**
	 * Prepended to user ids when building topics; restored and saved with the session.
	 */
	private String _prefix = "";
	private String _tokenId = "";
	private String _httpServerAddress = "";
	/**
	 * Overwritten by init with the server address passed to it.
	 */
	private String _host = "app.im-service.example";
	private int _port = 443;
	
	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile IMClient _Instance = null;
	
	/**
	 * Cleared by disConnect whatever the binder state.
	 */
	private boolean _isStarted = false;
	private boolean _isScreenOn = false;
	private boolean connected = false;
	private boolean isLogging = false;
	
	private volatile static Context _applicationContext = null;
	private volatile static Handler _applicationHandler = null;
	/**
	 * Lock shared by loadSession and saveSession so a read of the preferences never interleaves
	 * with a rewrite.
	 */
	private static final Integer sync = 1;
	
	/**
	 * Maps the id returned by publishMessage to the message awaiting acknowledgement; only ids
	 * above zero are stored and onPublishACK removes them.
	 */
	private SparseArray<MQ.VYMessage> msgMap = new SparseArray<MQ.VYMessage>();
	/**
	 * Image and document messages waiting for their upload, keyed by local file path; filled by
	 * putToDelayedMessages and emptied by the upload and download handlers.
	 */
	private HashMap<String, MQ.VYMessage> delayedMessages = new HashMap<String, MQ.VYMessage>();
	/**
	 * Overwritten by onDisConnect with 0 when a mobile or Wi-Fi network is up and 1 when none is.
	 */
	private volatile int connectionState = 2;
	
	/**
	 * Arrivals received while no listener was registered; replayed ahead of the next arrival and
	 * then cleared.
	 */
	private ArrayList<VYMessage> _delayMsgList = new ArrayList<VYMessage>(); 

	private IMClient() {}
	
    /**
     * The local copy saves a second volatile read on the fast path, and the re-check inside the
     * lock stops two racing threads from each building an instance.
     */
    public static IMClient getInstance() {
    	IMClient localInstace = _Instance;
        if (localInstace == null) {
            synchronized (IMClient.class) {
            	localInstace = _Instance;
                if (localInstace == null) {
                    _Instance = localInstace = new IMClient();
                }
            }
        }
        return localInstace;
    }
	    
	/**
	 * Cleared by logOut.
	 */
	public static volatile boolean mqStarted = false;
	public VYService.MQtoolsBinder mqBinder;
	
	/**
	 * Until this runs mqBinder is null, and send methods still pack a packet but skip publishing
	 * it.
	 */
	void onVYServiceStarted(VYService.MQtoolsBinder  service)
	{
		mqBinder = service;
	}
	
	private boolean _appInit = false;
	/**
	 * Only the first call with a non-null context takes effect; later calls return at once, so the
	 * server address, host and port cannot be changed by calling init again.
	 */
	public void init(Context context, String mediaServerIP, int mediaServerport,  String httpServerAddress) {
		if (context == null) {
			FileLog.d("emm", "imclient init context is null" );
			return;
		}
	
		if (_appInit) {
			FileLog.d("emm", "imclient already init" );
			return;
		}
		_appInit = true;
		_applicationContext = context;
		// A handler bound to the main looper, shared with the helper classes set up below.
		_applicationHandler = new Handler(_applicationContext.getMainLooper());
		Utilities.setApplicationContext(_applicationContext);
		Utilities.setApplicationHandler(_applicationHandler);
		FileLog.setApplicationContext(_applicationContext);
		FileLog.setApplicationHandler(_applicationHandler);
		MediaController.setApplicationContext(_applicationContext);
		MediaController.setApplicationHandler(_applicationHandler);
		FileLoader.setApplicationContext(_applicationContext);
		FileLog.d("emm", "context value=" + context.toString());
		// Registers for the ids that didReceivedNotification routes; this has to be in place
		// before an upload starts or its completion would never reach uploadFileComplete.
		NotificationCenter.getInstance().addObserver(this, 10006);
		NotificationCenter.getInstance().addObserver(this, 10007);
		NotificationCenter.getInstance().addObserver(this, 10008);
		NotificationCenter.getInstance().addObserver(this, 100010);
		NotificationCenter.getInstance().addObserver(this, 100011);
		NotificationCenter.getInstance().addObserver(this, 10009);
		// The cookie store lives across restarts and is attached to the static HTTP client shared
		// by login and gettime.
		myCookieStore =new PersistentCookieStore(_applicationContext);
		if (myCookieStore != null) {
	    	client.setCookieStore(myCookieStore);
	    }
		// The session must be loaded before setHttpServerAddress, because that call saves every
		// session field; saving first would write the empty defaults over the stored account,
		// token and prefix.
		loadSession();
		// An activated stored session opens the database right away, so after a restart stored
		// messages are readable without logging in again.
		if (isLoggedIn()) {
			MessagesStorage.setApplicationContext(getContext());
			MessagesStorage.getInstance().openDatabase();
		}
		setHttpServerAddress(httpServerAddress);
		_host = mediaServerIP;
		_port = mediaServerport;		
		FileLog.d("emm", "imclient init,version=1.0.16");
		// Starts the service only for an activated session; otherwise loginCallback starts it
		// after a successful login.
		startService();
	}
	
	boolean isInit()
	{
		return _appInit;
	}
	
	private void startService() 
	{
		// Runs on the UI thread; isLoggedIn reloads the preferences, so the check follows the
		// persisted activation flag.
		Utilities.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				
				FileLog.d("emm", "startservice 1*********************");
		    	if (isLoggedIn()) 
		    	{
		    		FileLog.d("emm", "startservice 2*********************");
		    		Intent svc = new Intent(IMClient.getInstance().getContext(), VYService.class);
					IMClient.getInstance().getContext().startService(svc);
		    	}
				
			}
		});

	}
	
	public String getServiceStartBroadcastAction()
	{
		return "IMSDKServiceStarted";
	}
	
	private void setHttpServerAddress(String httpServerAddress)
	{
		if (httpServerAddress.startsWith("http://") || httpServerAddress.startsWith("https://")) {
			_httpServerAddress = httpServerAddress;
		}
		else {
			_httpServerAddress = "http://" + httpServerAddress;
		}
		saveSession();
		gettime();
	}
	
	/**
	 * Missing keys yield an empty string or false; on any exception the fields keep whatever
	 * values they already held.
	 */
	public void loadSession()
	{
		synchronized (sync) {

			try{
			    FileLog.d("emm", "loadSession begin");
			    SharedPreferences preferences = getContext().getSharedPreferences("globalconfig", Activity.MODE_PRIVATE);
				Utilities.timeDifference = preferences.getInt("timeDifference", 0);
				Utilities.clientActivated = preferences.getBoolean("clientActivated", false);
				if (Utilities.clientActivated) {
					FileLog.d("emm", "loadSession clientActivated true");
				}
				else {
					FileLog.d("emm", "loadSession clientActivated false");
				}
				_httpServerAddress = preferences.getString("httpserveraddress", "");
				_account = preferences.getString("account", "");	
				_tokenId = preferences.getString("tokenid", "");	
				_prefix = preferences.getString("prefix", "");
				_identification = preferences.getString("identification", "");
			 }
			 catch (Exception e)
			 {
				 FileLog.d("emm", "loadSession exception");
			 }
		}
	}
	
	/**
	 * commit writes synchronously; any failure is swallowed, leaving the stored session as it was.
	 */
	private void saveSession()
	{
		synchronized (sync) {
			try	{
				SharedPreferences preferences = getContext().getSharedPreferences("globalconfig", Activity.MODE_PRIVATE);
		        SharedPreferences.Editor editor = preferences.edit();
		        editor.putInt("timeDifference", Utilities.timeDifference);
		        if (Utilities.clientActivated) {
		        	FileLog.d("emm", "saveSession clientActivated true");
		        }
		        else {
		        	FileLog.d("emm", "saveSession clientActivated false");
		        }
		        editor.putBoolean("clientActivated", Utilities.clientActivated);
		        editor.putString("httpserveraddress", _httpServerAddress);
		        editor.putString("account", _account);
		        editor.putString("identification", _identification);
		        editor.putString("tokenid", _tokenId);
		        editor.putString("prefix", _prefix);
		        editor.commit();
			}
			catch (Exception e){}
		}
	}
	
	/**
	 * Answers gettime; the JSON is parsed on the stage queue rather than on the HTTP callback
	 * thread.
	 */
	class getTimeAsyncHandler extends AsyncHttpResponseHandler {
	    @Override
	    public void onSuccess(String response) {
	         final String s = response;
	         Utilities.stageQueue.postRunnable(new Runnable() {
				 @Override
				 public void run() {
					 try {
				    		JSONTokener jsonParser = new JSONTokener(s); 
							JSONObject jo = (JSONObject) jsonParser.nextValue();
							if (jo.has("result")) {
								   int ret = jo.getInt("result");
								   // A result of -2 or a missing time leaves timeDifference
								   // unchanged. Example: server time 1000 and local clock 990
								   // seconds give timeDifference 10, meaning the server is 10
								   // seconds ahead.
								   if (ret != -2 && jo.has("time")) {
									   long timeMessage = jo.getLong("time");
									   long currentTime = System.currentTimeMillis() / 1000;
									   Utilities.timeDifference = (int)(timeMessage - currentTime);
									   saveSession();
								   }
							}
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
						
				 }
	         });
	    }
	    @Override
	    public void onFailure(Throwable error, String content) {
	    	error.printStackTrace();
	    }
	}
	
	private void gettime()
	{
		// Skipped when neither mobile nor Wi-Fi is connected; nothing retries it later.
		if (isNetworkOnline() == false) {
			return;
		}
		try {
			getTimeAsyncHandler handler = new getTimeAsyncHandler();
	    	String gettime = _httpServerAddress + "/ClientAPI/" + "gettime";
	        client.get(gettime,  handler);
		}
		catch (Exception e) {e.printStackTrace();}
	}

	Context getContext() {
		return _applicationContext;
	}

    String getHost()
	{
		return _host;
	}
	
    int getPort()
	{
		return _port;
	}

    void setScreenOn(boolean screenOn)
	{
		this._isScreenOn = screenOn;
	}
	
    boolean isScreenOn()
	{
		return _isScreenOn;
	}
    
    boolean isNetWorkStart()
	{
		return _isStarted;
	}
    
    void setNetWorkStart(boolean start)
	{
		this._isStarted = start; 
	}
	
    String getTokenId() {
    	return _tokenId;
    }

	/**
	 * Returns false when init has not run or a login is already in flight, otherwise true at once
	 * with the outcome delivered later through the callback. isLogging stays set until
	 * loginCallback reports an error, onConnect runs, or logOut is called.
	 */
	public boolean login(String account, String password, VYCallBack callback ) 
	{
		FileLog.d("emm", "imclient login*********************");
		if (!_appInit) {
			FileLog.d("emm", "you haven't init imclient********-----1.0.15");
			return false;
		}
			    
		if (isLogging)
		{
			
			return false;
		}
		isLogging = true;
		// The server receives MD5(MD5(password) + MD5(lowercased account)), so the case of the
		// account does not change the hash but the case of the password does.
		String encPwd = Utilities.MD5(password);
		String encAccount = Utilities.MD5(account.toLowerCase());
		String newPwd = Utilities.MD5(encPwd + encAccount);

		_loginCbk = callback;
		_account = account;
		_password = newPwd;
		FileLog.d("emm", "imclient login step 1*********************");
	    loginInternal(_account, _password);
		return true;
	}
	
	/**
	 * Reloads the session on every call, so besides answering it also overwrites the in-memory
	 * account, token, prefix and identification with the stored values.
	 */
	public boolean isLoggedIn() 
	{
		FileLog.d("emm", "isLoggedIn:" + Utilities.clientActivated);
		loadSession();
		return  Utilities.clientActivated;
	}

	/**
	 * When the client is not activated only isLogging is cleared. Otherwise the cleared flag is
	 * persisted before disconnecting, so a restart at any later point still sees a logged-out
	 * session.
	 */
	public void logOut() 
	{
		isLogging = false;
		if (Utilities.clientActivated)
		{
			FileLog.d("emm", "loginout*******************");
			Utilities.clientActivated = false;
			saveSession();
			disConnect();
			ChatManager.getInstance().clear();
			mqStarted = false;
			MessagesStorage.getInstance().cleanUp();	
		}
	}
		
	String getUploadFileAddress()
	{
		return _httpServerAddress + "/ClientAPI/" + "uploadfile";
	}
	
	private void setAccount(String identification) {
		_account = identification;
	}
	
	public String getAccount() {
		return _account;
	}
	
	private void setUserid(int userid) {
		_userid = userid;
	}
	
    int getUserid() {
		return _userid;
	}
    
	private void setPrefix(String prefix) {
		_prefix = prefix;
	}

	String getPrefix() 
	{
		return _prefix;
	}

	public void addConnectionListener(VYConnectionListener listener) 
	{
		_connectionCbk= listener;
	}
	
	public void registerEventListener(VYEventListener listener) 
	{
		// MainActivity registers the same listener each time it is created: keep it once
		if (!_messageListeners.contains(listener)) {
			_messageListeners.add(listener);
		}
		FileLog.d("emm", "registerEventListener");
	}

	public void removeEventListener(VYEventListener listener) 
	{
		_messageListeners.remove(listener);
		FileLog.d("emm", "removeEventListener");
	}
	
	/**
	 * disconnectServ is called whenever a binder exists, whether or not connected is set; with no
	 * binder the connected flag is left as it was.
	 */
	public void disConnect()
	{
		if (mqBinder == null)
		{
			FileLog.d("emm","disconnect no binder");
		}
		
		if (connected == false)
		{
			FileLog.d("emm","connect is false");
		}
		
		if (mqBinder != null && connected) {
			FileLog.d("emm","disconnect server 1");
			mqBinder.disconnectServ();
		    connected = false;
		}
		else if (mqBinder != null)
		{
			FileLog.d("emm","disconnect server 2");
			mqBinder.disconnectServ();
			connected = false;
		}
		_isStarted = false;
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	/**
	 * Runs on the stage queue; the message is stored in memory and the database before any send
	 * step, so it shows in its conversation even if publishing never happens. Text and command
	 * messages are published directly, voice carries its file inline, and image and document wait
	 * for an upload; other types are only stored.
	 */
	public void SendMessage(final MQ.VYMessage MSG)
	{
		Utilities.stageQueue.postRunnable(new Runnable() {
			@Override
			public void run() {
			    if (MSG != null) {
			        updateMemoryAndDB(MSG);
			    	if (MSG.getType() == MQ.VYMessage.Type.TEXT) {
			    		sendTextMessage(MSG);
			    	}
			    	else if (MSG.getType() == MQ.VYMessage.Type.VOICE) {
			    		sendVoiceMessage(MSG);
			    	}
			    	else if (MSG.getType() == MQ.VYMessage.Type.IMAGE){
			    		sendImageMessage(MSG);
			    	}
			    	else if (MSG.getType() == MQ.VYMessage.Type.DOCUMENT) {
			    		sendDocumentMessage(MSG);
			    	}
			    	else if (MSG.getType() == MQ.VYMessage.Type.CMD) {
			    		sendCmdMessage(MSG);
			    	}
			    	if (MSG.getChatType() == MQ.VYMessage.ChatType.CHATTYPE_SINGLE) 
			    	{
			    	}	

			    }
			}			
		});

	}
	
	/**
	 * Packs a seven-element array: version, type ordinal, chat type ordinal, from, to, the UTF-8
	 * bytes of the action and the message time. Nothing is packed or sent when the action is null.
	 */
	private void sendCmdMessage(VYMessage MSG)
	{
		MQ.cmdMessageBody body = (MQ.cmdMessageBody)MSG.getBody();
		String message = body.action;
		MessagePack msgPack = new MessagePack();
		ByteArrayOutputStream byteOutPutSream=new ByteArrayOutputStream(); 
		Packer packer  = msgPack.createPacker(byteOutPutSream);		
		try {
			if (message != null) {
				packer.writeArrayBegin(7);
				packer.write(_version);
				packer.write(MSG.getType().ordinal());
				packer.write(MSG.getChatType().ordinal());
				packer.write(MSG.getFrom());
				packer.write(MSG.getTo());
				packer.write(message.getBytes("UTF-8"));
				packer.write(MSG.getMsgTime());
				packer.writeArrayEnd();
				byte[] bytes = byteOutPutSream.toByteArray();
				String topic;
				// Group topics are "g/m/<to>/<prefix><from>" and single ones
				// "u/m/<prefix><to>/<prefix><from>"; with prefix "p", to "42" and from "7" a
				// single message goes to "u/m/p42/p7". The group id itself is not prefixed.
				if (MSG.getChatType() == MQ.VYMessage.ChatType.CHATTYPE_GROUP) {
					topic = "g" + "/m/" + MSG.getTo() + "/" + IMClient.getInstance().getPrefix() + MSG.getFrom();
				}
				else {
					topic = "u" + "/m/" + IMClient.getInstance().getPrefix() + MSG.getTo() + "/" + IMClient.getInstance().getPrefix() + MSG.getFrom();
				}
				if (mqBinder != null)
				{
					// A returned id above zero is kept for onPublishACK; with any other id the
					// message never receives a success acknowledgement.
					int networkMsgID = mqBinder.publishMessage(bytes, topic);
					if (networkMsgID > 0) 
					{
						msgMap.put(networkMsgID, MSG);
					}
				}
				
				}
		    } catch (IOException  e) {
		      FileLog.e("emm", e);
		      e.printStackTrace();
		}
	
	}
	
	/**
	 * Same seven-element layout as command packets with the text in the sixth slot; on arrival
	 * type 0 is read as text and unpacking stops after the seventh element.
	 */
	private void sendTextMessage(VYMessage MSG)
	{
		MQ.textMessageBody body = (MQ.textMessageBody)MSG.getBody();
		String message = body.getMessage();
		MessagePack msgPack = new MessagePack();
		ByteArrayOutputStream byteOutPutSream=new ByteArrayOutputStream(); 
		Packer packer  = msgPack.createPacker(byteOutPutSream);		
		try {
			if (message != null) {
				packer.writeArrayBegin(7);
				packer.write(_version);
				packer.write(MSG.getType().ordinal());
				packer.write(MSG.getChatType().ordinal());
				packer.write(MSG.getFrom());
				packer.write(MSG.getTo());
				packer.write(message.getBytes("UTF-8"));
				packer.write(MSG.getMsgTime());
				packer.writeArrayEnd();
				byte[] bytes = byteOutPutSream.toByteArray();
				String topic;
				if (MSG.getChatType() == MQ.VYMessage.ChatType.CHATTYPE_GROUP) {
					topic = "g" + "/m/" + MSG.getTo() + "/" + IMClient.getInstance().getPrefix() + MSG.getFrom();
				}
				else {
					topic = "u" + "/m/" + IMClient.getInstance().getPrefix() + MSG.getTo() + "/" + IMClient.getInstance().getPrefix() + MSG.getFrom();
				}
				if (mqBinder != null)
				{
					int networkMsgID = mqBinder.publishMessage(bytes, topic);
					if (networkMsgID > 0) 
					{
						msgMap.put(networkMsgID, MSG);
					}
				}
				
				}
		    } catch (IOException  e) {
		      FileLog.e("emm", e);
		      e.printStackTrace();
		}
	}
	
	/**
	 * Eight elements: the sixth slot is empty bytes and the eighth is a nested [duration, audio
	 * bytes], so the whole recording travels inside the packet and the receiver writes it to a new
	 * file.
	 */
	private void sendVoiceMessage(VYMessage MSG)
	{
		MQ.voiceMessageBody body = (MQ.voiceMessageBody)MSG.getBody();
		MessagePack msgPack = new MessagePack();
		ByteArrayOutputStream byteOutPutSream=new ByteArrayOutputStream(); 
		Packer packer  = msgPack.createPacker(byteOutPutSream);		
		try {
			packer.writeArrayBegin(8);
			packer.write(_version);
			packer.write(MSG.getType().ordinal());
			packer.write(MSG.getChatType().ordinal());
			packer.write(MSG.getFrom());
			packer.write(MSG.getTo());
			packer.write("".getBytes("UTF-8"));
			packer.write(MSG.getMsgTime());
			packer.writeArrayBegin(2);
			packer.write(body.getDuration());
			packer.write(Utilities.readFileBytesPath(body.getFullPath()));
			packer.writeArrayEnd();
			packer.writeArrayEnd();
			byte[] bytes = byteOutPutSream.toByteArray();
			String topic;
			if (MSG.getChatType() == MQ.VYMessage.ChatType.CHATTYPE_GROUP) {
				topic = "g" + "/m/" + MSG.getTo() + "/" + IMClient.getInstance().getPrefix() + MSG.getFrom();
			}
			else {
				topic = "u" + "/m/" + IMClient.getInstance().getPrefix() + MSG.getTo() + "/" + IMClient.getInstance().getPrefix() + MSG.getFrom();
			}
			if (mqBinder != null)
			{
				int networkMsgID = mqBinder.publishMessage(bytes, topic);
				if (networkMsgID > 0) 
				{
					msgMap.put(networkMsgID, MSG);
				}
			}
			
			}
	 catch (IOException  e) {
	      FileLog.e("emm", e);
	      e.printStackTrace();
	}
	}
	
	/**
	 * Documents are not published here: the message is parked under its local path and the upload
	 * started, and uploadFileComplete later fills the remote URL and calls
	 * sendDelayDocumentMessage.
	 */
	private void sendDocumentMessage(VYMessage MSG)
	{
		MQ.NormalFileMessageBody body = (MQ.NormalFileMessageBody)MSG.getBody();
		putToDelayedMessages(body.getLocalUrl(), MSG);
		FileLoader.getInstance().uploadFile(body.getLocalUrl());
	}
	
	/**
	 * The nested array is [file name, remote URL, size]; the remote URL is only set once an upload
	 * has completed, which is when this runs.
	 */
	private void sendDelayDocumentMessage(VYMessage MSG)
	{
	    MQ.NormalFileMessageBody body = (MQ.NormalFileMessageBody)MSG.getBody();
		MessagePack msgPack = new MessagePack();
		ByteArrayOutputStream byteOutPutSream=new ByteArrayOutputStream(); 
		Packer packer  = msgPack.createPacker(byteOutPutSream);		
		try {
			packer.writeArrayBegin(8);
			packer.write(_version);
			packer.write(MSG.getType().ordinal());
			packer.write(MSG.getChatType().ordinal());
			packer.write(MSG.getFrom());
			packer.write(MSG.getTo());
			packer.write("".getBytes("UTF-8"));
			packer.write(MSG.getMsgTime());
			packer.writeArrayBegin(3);
			packer.write(body.getFileName().getBytes("UTF-8"));
			packer.write(body.getRemoteUrl().getBytes("UTF-8"));
			packer.write(body.getFileSize());
			packer.writeArrayEnd();
			packer.writeArrayEnd();
			byte[] bytes = byteOutPutSream.toByteArray();
			String topic;
			if (MSG.getChatType() == MQ.VYMessage.ChatType.CHATTYPE_GROUP) {
				topic = "g" + "/m/" + MSG.getTo() + "/" + IMClient.getInstance().getPrefix() + MSG.getFrom();
			}
			else {
				topic = "u" + "/m/" + IMClient.getInstance().getPrefix() + MSG.getTo() + "/" + IMClient.getInstance().getPrefix() + MSG.getFrom();
			}
			if (mqBinder != null)
			{
				int networkMsgID = mqBinder.publishMessage(bytes, topic);
				if (networkMsgID > 0) 
				{
					msgMap.put(networkMsgID, MSG);
				}
			}
			
			}
	 catch (IOException  e) {
	      FileLog.e("emm", e);
	      e.printStackTrace();
	}
	}
	
	
	/**
	 * The first message stored for a path wins; a later message with the same path is not kept, so
	 * the upload result for that path reaches only the first one.
	 */
	private void putToDelayedMessages(String location, VYMessage message) {
		VYMessage MSG = delayedMessages.get(location);
		if (MSG == null) {
		    delayedMessages.put(location, message);
		}
	}


	
	/**
	 * generatePhotoSizes must run first: it replaces the local path with the scaled copy, and that
	 * new path is both what gets uploaded and the pending-map key uploadFileComplete looks up.
	 */
	private void sendImageMessage(VYMessage MSG)
	{
		MQ.imageMessageBody body = (MQ.imageMessageBody)MSG.getBody();
		generatePhotoSizes(body);
		putToDelayedMessages(body.getLocalUrl(), MSG);
		FileLoader.getInstance().uploadFile(body.getLocalUrl());
	}
	
	
	/**
	 * The nested seven elements are thumbnail width, height and bytes, full width and height,
	 * remote URL and size; the thumbnail travels inline while the full image is referenced only by
	 * URL.
	 */
	private void sendDelayImageMessage(VYMessage MSG)
	{
		MQ.imageMessageBody body = (MQ.imageMessageBody)MSG.getBody();
		MessagePack msgPack = new MessagePack();
		ByteArrayOutputStream byteOutPutSream=new ByteArrayOutputStream(); 
		Packer packer  = msgPack.createPacker(byteOutPutSream);		
		try {
			packer.writeArrayBegin(8);
			packer.write(_version);
			packer.write(MSG.getType().ordinal());
			packer.write(MSG.getChatType().ordinal());
			packer.write(MSG.getFrom());
			packer.write(MSG.getTo());
			packer.write("".getBytes("UTF-8"));
			packer.write(MSG.getMsgTime());
			packer.writeArrayBegin(7);
			packer.write(body.getThumbnailWidth());
			packer.write(body.getThumbnailHeight());
			byte[] b = Utilities.readFileBytesPath(body.getThumbnailUrl());
			packer.write(b);
			packer.write(body.getWidth());
			packer.write(body.getHeight());
			packer.write(body.getRemoteUrl().getBytes("UTF-8"));
			packer.write(body.getFileSize());
			packer.writeArrayEnd();
			packer.writeArrayEnd();
			byte[] bytes = byteOutPutSream.toByteArray();
			String topic;
			if (MSG.getChatType() == MQ.VYMessage.ChatType.CHATTYPE_GROUP) {
				topic = "g" + "/m/" + MSG.getTo() + "/" + IMClient.getInstance().getPrefix() + MSG.getFrom();
			}
			else {
				topic = "u" + "/m/" + IMClient.getInstance().getPrefix() + MSG.getTo() + "/" + IMClient.getInstance().getPrefix() + MSG.getFrom();
			}
			if (mqBinder != null)
			{
				int networkMsgID = mqBinder.publishMessage(bytes, topic);
				if (networkMsgID > 0) 
				{
					msgMap.put(networkMsgID, MSG);
				}
			}
			
			}
	 catch (IOException  e) {
	      FileLog.e("emm", e);
	      e.printStackTrace();
	}
	}
	
	/**
	 * Files larger than 100 * 1024 = 102400 bytes are loaded with scaling, smaller ones without.
	 * From one bitmap bounded at 800x800, two copies are saved at quality 87: a 320x320 thumbnail
	 * and an 800x800 image. A null result leaves the body fields it would have set unchanged.
	 */
	private void generatePhotoSizes(MQ.imageMessageBody body) {
	    boolean bScale = true;
	    if (body.getFileSize() > 100 * 1024) {
	    	bScale = true;
	    }
	    else {
	    	bScale = false;
	    }
	    String path = body.getLocalUrl();
	    Bitmap bitmap = Utilities.loadBitmap(path, 800, 800, bScale);
	    MQ.PhotoSize size = Utilities.scaleAndSaveImage(bitmap, 320, 320, 87, true);
	    if (size != null) {
	    	body.setThumbnailFileName(size.filename);
	    	body.setThumbnailUrl(size.localurl);
	    	body.setThumbnailFileSize(size.size);
	    	body.setThumbnailWidth((int)size.w);
	    	body.setThumbnailHeight((int)size.h);
	    }
	    size = Utilities.scaleAndSaveImage(bitmap, 800, 800, 87, false);
	    if (size != null) {
	    	body.setFileName(size.filename);
	    	body.setLocalUrl(size.localurl);
	    	body.setFileSize(size.size);
	    	body.setWidth((int)size.w);
	    	body.setHeight((int)size.h);
	    }

	    // The bitmap is recycled by hand only below API 11; on newer versions it is left to the
	    // garbage collector.
	    if (Build.VERSION.SDK_INT < 11) {
	    	if (bitmap != null)	{
	    		bitmap.recycle();
	    		FileLog.d("emm", "recycle bitmap");
	    	}    	
	    }	
	}
	 
	///For Service In MQ

	void onConnect(final int rc)
	{
		// Runs on the UI thread. Any nonzero code is shifted by 10, so rc 4 becomes 14, which
		// reports disconnect reason 2 and logs out instead of calling onConnected. Only rc 0 marks
		// the client connected. isLogging is cleared in every case.
		Utilities.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				int ret = rc;
				FileLog.d("emm", "onConnect rc=" + rc);
				if (rc != 0) {
					ret = rc + 10;
				}
				else if (ret == 110) { ret = 1; }
				else if (ret == 15) { ret = 2; }
				
				if(ret == 14)
				{
					if(_connectionCbk != null)
					{
						FileLog.d("emm", "have same account login,you have been kicked" );
						_connectionCbk.onDisconnected(2);
					}
					IMClient.getInstance().logOut();
				}
				else
				{
					if(ret == 0)
					{
						connected = true;
						FileLog.d("emm", "connect server success*****************" );
					}
					if(_connectionCbk != null)
					{
						_connectionCbk.onConnected(ret);
					}
				}
				isLogging = false;
			}
		});
	}

	void onDisConnect(final int rc)
	{
		// The network check runs on the stage queue and the listener is called on the UI thread
		// with a snapshot: 0 when a network is up, 1 when none is. Reason 2 comes only from the
		// path in onConnect.
		Utilities.stageQueue.postRunnable(new Runnable() {
			@Override
			public void run() {
			    if (isNetworkOnline()) {
			        connectionState = 0;
			    }
			    else {
			    	connectionState = 1;
			    }
				final int stateCopy = connectionState;
				FileLog.d("emm", "onDisConnect rc=" + stateCopy );
				Utilities.RunOnUIThread(new Runnable() {
					@Override
					public void run() {
						if(_connectionCbk != null)
						{
							_connectionCbk.onDisconnected(stateCopy);
						}
					}
				});
			}	
		});
	}


	/**
	 * The conversation is looked up by peer: the recipient for sent messages, the sender for
	 * received ones. Status is set and the message re-stored before any listener is told.
	 */
	private void onSendMessageResponse(final MQ.VYMessage MSG)
	{
		VYConversation conversation = null;
		if (MSG.getDirect() == Direct.SEND) {
		    conversation = ChatManager.getInstance().getConversation(MSG.getTo(), MSG.getChatType());
		}
		else {
			conversation = ChatManager.getInstance().getConversation(MSG.getFrom(), MSG.getChatType());
		}
		MSG.setStatus(VYMessage.Status.SUCCESS);
		updateMemoryAndDB(MSG);
		conversation.updateMessageSendState(MSG.getMsgId(), 1);
		for(int i = 0; i < _messageListeners.size(); i++)
		{
			VYEventListener cbk = _messageListeners.get(i);
			if(cbk != null)
			{
				cbk.onSendMessageResponse(MSG);
			}
		}
	}
	
	void onPublishACK(final int networkMsgID)
	{
		// An id that was never stored or has already been acknowledged is ignored; removing the
		// entry makes a repeated acknowledgement a no-op.
		Utilities.stageQueue.postRunnable(new Runnable() {
		@Override
		public void run() {
		    if (msgMap.get(networkMsgID) != null) {
		    	VYMessage MSG = msgMap.get(networkMsgID);
		        MSG.setStatus(VYMessage.Status.SUCCESS);
		        final VYMessage finRequest = MSG;
		        msgMap.remove(networkMsgID);
		        Utilities.RunOnUIThread(new Runnable() {
	                @Override
	                public void run() {
	                    onSendMessageResponse(finRequest);
	        }});
		    }
		}
		}); 
	}

	
	/**
	 * With listeners present the message is stored, then each listener gets every queued arrival
	 * in order followed by this one, and the queue is cleared. Queued messages were already stored
	 * on arrival, so the replay does not store them again. Registering a listener alone does not
	 * flush the queue; only a later arrival does.
	 */
	private void onMessageArrival(final VYMessage MSG)
	{
		FileLog.d("emm", "onMessageArrival");
		if(_messageListeners.size() != 0) 
		{
			if (MSG.getType() == VYMessage.Type.IMAGE) {
				imageMessageBody im = (imageMessageBody)MSG.getBody();
				FileLog.d("emm", "RemoteUrl=" + im.getRemoteUrl());
			}
			FileLog.d("emm", "receive msg");
			updateMemoryAndDB(MSG);
			for(int i = 0; i < _messageListeners.size(); i++)
			{
				VYEventListener cbk = _messageListeners.get(i);
				if(cbk != null) {
					for (int j = 0; j < _delayMsgList.size(); j ++) {
						VYMessage delayMsg = _delayMsgList.get(j);
						cbk.onMessageArrival(delayMsg);
					}

					cbk.onMessageArrival(MSG);
				}
			}
			_delayMsgList.clear();
		}
		else
		{
			FileLog.d("emm", "messagelist is empty");
			updateMemoryAndDB(MSG);
			// kept until a listener is registered
			_delayMsgList.add(MSG);
		}
	}


	
	void onMessageArrival(final String topic,final byte[] payload)
	{
		// Unpacks on the stage queue: seven common fields, then a nested array for voice, image
		// and document. The finished message goes to the UI thread. An unknown type is ignored,
		// and an IOException from a malformed payload drops the message after printing the trace.
		Utilities.stageQueue.postRunnable(new Runnable() {
			@Override
			public void run() {
			MessagePack msgPack = new MessagePack();
			ByteArrayInputStream in = new ByteArrayInputStream(payload);
			Unpacker unpacker = msgPack.createUnpacker(in);	
			try {
				unpacker.readArrayBegin();
				// protocol version
				unpacker.readInt();
				int type = unpacker.readInt();
				int chattype = unpacker.readInt();
				String from_id = unpacker.readString();
				String toid = unpacker.readString();
				byte[] contents = unpacker.readByteArray();
                long msgtime = unpacker.readLong();
				if (type == 0 ) {
					unpacker.readArrayEnd();
				    String content = new String(contents, "UTF-8");
				    textMessageBody body = new textMessageBody(content);
				    VYMessage MSG = VYMessage.createReceiveMessage(VYMessage.Type.TEXT);
				    MSG.addBody(body);
				    MSG.setFrom(from_id);
				    MSG.setTo(toid);
				    // Chat type 0 is single; any other value is treated as group.
				    if (chattype == 0) {
				        MSG.setChatType(VYMessage.ChatType.CHATTYPE_SINGLE);
				    }
				    else {
				    	MSG.setChatType(VYMessage.ChatType.CHATTYPE_GROUP);
				    }
				    MSG.setMsgTime(msgtime);
				    final VYMessage finalMessage = MSG;
					Utilities.RunOnUIThread(new Runnable() {
						@Override
						public void run() {
							onMessageArrival(finalMessage);
						}
				      });
				}
				else if (type == 1) {
					// The nested array is [duration, audio bytes]; the audio is written to the
					// system directory under a random UUID name ending in .m4a, and the body
					// records only that file name.
					unpacker.readArrayBegin();
					int duration = unpacker.readInt();
					byte[] audio_data = unpacker.readByteArray();
					unpacker.readArrayEnd();
					unpacker.readArrayEnd();
					String fileName = Utilities.getUUID()  +  ".m4a";
					Utilities.BytesWriteToFile(Utilities.getSystemDir().getAbsolutePath(), fileName, audio_data);
					voiceMessageBody body = new voiceMessageBody();
					body.setDuration(duration);
					body.setFileName(fileName);
					VYMessage MSG = VYMessage.createReceiveMessage(VYMessage.Type.VOICE);
					MSG.addBody(body);
					MSG.setFrom(from_id);
					MSG.setTo(toid);
					if (chattype == 0) {
						MSG.setChatType(VYMessage.ChatType.CHATTYPE_SINGLE);
					}
					else {
						MSG.setChatType(VYMessage.ChatType.CHATTYPE_GROUP);
					}
					MSG.setMsgTime(msgtime);
				    final VYMessage finalMessage = MSG;
					Utilities.RunOnUIThread(new Runnable() {
						@Override
						public void run() {
							onMessageArrival(finalMessage);
						}
				    });
				}
				else if (type == 2) {
					// Only the thumbnail bytes arrive; getFileFromBytes writes them to a local
					// file, while the full image is known only by remote URL and size until
					// downloaded.
					unpacker.readArrayBegin();
					int small_w = unpacker.readInt();
					int small_h = unpacker.readInt();
					byte[] image_data = unpacker.readByteArray();
					int big_w = unpacker.readInt();
					int big_h = unpacker.readInt();
					byte[] url = unpacker.readByteArray();
					String sUrl = new String(url, "UTF-8");
					long size = unpacker.readLong();
					unpacker.readArrayEnd();
					unpacker.readArrayEnd();
					imageMessageBody body = new imageMessageBody();
					File f = Utilities.getFileFromBytes(image_data);			
					body.setThumbnailFileName(f.getName());
					body.setThumbnailFileSize(f.length());
					body.setThumbnailWidth(small_w);
					body.setThumbnailHeight(small_h);
					body.setThumbnailUrl(f.getAbsolutePath());
					body.setHeight(big_h);
					body.setWidth(big_w);
					body.setRemoteUrl(sUrl);
					body.setFileSize(size);
					VYMessage MSG = VYMessage.createReceiveMessage(VYMessage.Type.IMAGE);
					MSG.addBody(body);
					MSG.setFrom(from_id);
					MSG.setTo(toid);
					if (chattype == 0) {
						MSG.setChatType(VYMessage.ChatType.CHATTYPE_SINGLE);
					}
					else {
						MSG.setChatType(VYMessage.ChatType.CHATTYPE_GROUP);
					}
					MSG.setMsgTime(msgtime);
				    final VYMessage finalMessage = MSG;
					Utilities.RunOnUIThread(new Runnable() {
						  @Override
						  public void run() {
								onMessageArrival(finalMessage);
						      }
						 });
				}
				else if (type == 3) {
					// Only name, remote URL and size arrive; no local file exists until download
					// is called.
					unpacker.readArrayBegin();
					byte[] filename = unpacker.readByteArray();
					String sOrgFileName = new String(filename, "UTF-8");
					byte[] remoteFileUrl = unpacker.readByteArray();
					String sRemoteFileUrl = new String(remoteFileUrl, "UTF-8");
					long fileSize = unpacker.readLong();
					unpacker.readArrayEnd();
					unpacker.readArrayEnd();
					NormalFileMessageBody body = new NormalFileMessageBody();
					body.setFileName(sOrgFileName);
					body.setRemoteUrl(sRemoteFileUrl);
					body.setFileSize(fileSize);
					VYMessage MSG = VYMessage.createReceiveMessage(VYMessage.Type.DOCUMENT);
					MSG.addBody(body);
					MSG.setFrom(from_id);
					MSG.setTo(toid);
					if (chattype == 0) {
						MSG.setChatType(VYMessage.ChatType.CHATTYPE_SINGLE);
					}
					else {
						MSG.setChatType(VYMessage.ChatType.CHATTYPE_GROUP);
					}
					MSG.setMsgTime(msgtime);
				    final VYMessage finalMessage = MSG;
					Utilities.RunOnUIThread(new Runnable() {
						  @Override
						  public void run() {
								onMessageArrival(finalMessage);
						      }
						 });
				}
				else if (type == 4 ) {
					// The sixth-slot bytes decoded as UTF-8 become the command action.
					String content = new String(contents, "UTF-8");
				    cmdMessageBody body = new cmdMessageBody(content);
				    VYMessage MSG = VYMessage.createReceiveMessage(VYMessage.Type.CMD);
				    MSG.addBody(body);
				    MSG.setFrom(from_id);
				    MSG.setTo(toid);
				    if (chattype == 0) {
				        MSG.setChatType(VYMessage.ChatType.CHATTYPE_SINGLE);
				    }
				    else {
				    	MSG.setChatType(VYMessage.ChatType.CHATTYPE_GROUP);
				    }
				    MSG.setMsgTime(msgtime);
				    final VYMessage finalMessage = MSG;
					Utilities.RunOnUIThread(new Runnable() {
						@Override
						public void run() {
							onMessageArrival(finalMessage);
						}
				      });
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
		});
	}
	
	void onLog(int type, String content)
	{ 
	}
    
    /**
     * Mobile is checked first, then Wi-Fi; any other transport counts as offline, and any
     * exception returns false.
     */
    boolean isNetworkOnline() {
      boolean status=false;
      try{
          ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
          if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
              status= true;
          }else {
              netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
              if(netInfo!= null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                  status= true;
             }
          }
      }catch(Exception e){
             return false;
      }
      return status;
   }

	
    void uploadFileComplete(String location, final String url) {
    	
    	final String fullUrl = this._httpServerAddress + url;
    	final String finalLocation = location;
    	Utilities.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(url.compareTo("0") != 0 && url.compareTo("-2") != 0) {
					VYMessage MSG = delayedMessages.get(finalLocation);
					if (MSG.getType() == VYMessage.Type.IMAGE) {
						MQ.imageMessageBody body = (imageMessageBody)MSG.getBody();
						body.setRemoteUrl(fullUrl);
						FileLog.d("emm", fullUrl);
						sendDelayImageMessage(MSG);
					}
					else if(MSG.getType() == VYMessage.Type.DOCUMENT) {
						MQ.NormalFileMessageBody body = (NormalFileMessageBody)MSG.getBody();
						body.setRemoteUrl(fullUrl);
						System.out.println("fullUrl=" + fullUrl);
						sendDelayDocumentMessage(MSG);
					}
					NotificationCenter.getInstance().postNotificationName(10000, finalLocation);
					delayedMessages.remove(finalLocation);
				}
				else {
					FileLog.d("emm", "failed upload file,actually web webserver can't write disk and return value=" + url);
					uploadFileFailed(finalLocation);
				}
			}
		});
      }
    
    /**
     * The message is marked failed, stored, removed and announced; an unknown path is ignored, so
     * a second failure report for the same path does nothing.
     */
    void uploadFileFailed(String location) {
    	final String finalLocation = location;
    	Utilities.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
		    	VYMessage MSG = delayedMessages.get(finalLocation);
		    	if (MSG != null) {
		    		MSG.setStatus(Status.FAILED); 
		    		updateMemoryAndDB(MSG);
		    		delayedMessages.remove(finalLocation);
		    		NotificationCenter.getInstance().postNotificationName(10001, finalLocation);
		    	}
			}
		});
    }
    
    /**
     * Progress is forwarded only while the path is still pending, so reports arriving after
     * completion or failure are dropped.
     */
    void uploadFileProgress(String location, final float progress) {
        final String finalLocation = location;
    	Utilities.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
		    	VYMessage MSG = delayedMessages.get(finalLocation);
		    	if (MSG != null) {
		    		NotificationCenter.getInstance().postNotificationName(10002, finalLocation, progress);
		    	}
			}
		});
    }
   
    /**
     * Download progress is forwarded for any path without checking the pending map.
     */
    void downFileProgress(String location, final float progress) {
        final String finalLocation = location;
    	Utilities.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
                NotificationCenter.getInstance().postNotificationName(10003, finalLocation, progress);
			}
		});
    }
    
    void downFileFailed(String location) {
        final String finalLocation = location;
    	Utilities.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
		    	// Removes any pending entry for the path before announcing the failure.
		    	delayedMessages.remove(finalLocation);
                NotificationCenter.getInstance().postNotificationName(10005, finalLocation);
			}
		});
    }
    
    void downFileComplete(String location) {
        final String finalLocation = location;
    	Utilities.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
		    	delayedMessages.remove(finalLocation);
                NotificationCenter.getInstance().postNotificationName(10004, finalLocation);
			}
		});
    }

    
    /**
     * Routes the ids registered in init. args[0] is always the path; args[1] is the URL string for
     * 10006 and a Float progress for 10008 and 10009. Mixing if and else-if changes nothing, since
     * each id matches one branch.
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {
    	
    	if (id == 10006) {
    		uploadFileComplete((String)args[0], (String)args[1]);
    	}
    	else if (id == 10007) {
    		uploadFileFailed((String)args[0]);
    	}
    	else if (id == 10008) {
    		uploadFileProgress((String)args[0], (Float)args[1]);
    	}
    	if (id == 10009) {
    		downFileProgress((String)args[0], (Float)args[1]);
    	}
    	if (id == 100010) {
    		downFileComplete((String)args[0]);
    	}
    	if (id == 100011) {
    		downFileFailed((String)args[0]);
    	}
    }
    
    private int _userid;
    
    /**
     * Posts account, hashed password, device id and device type "0" as form fields to checkuserpwd
     * under the server address.
     */
    private void loginInternal(String account, String password) {
    	String deviceID = Utilities.getDeviceID();
    	RequestParams params = new RequestParams();
    	params.put("account",account);
    	params.put("userpwd",password);
    	params.put("deviceno",deviceID);
    	params.put("devicetype",  "0");
    	FileLog.d("emm", "account=" + account);
    	String loginAddress = _httpServerAddress + "/ClientAPI/" + "checkuserpwd";
    	FileLog.d("emm", "imclient login step 2*********************" + loginAddress);
        sendLoginRequest(loginAddress, params);
    }
    
    private void loginCallback(final int rc) {
    		// Runs on the UI thread. Code 0 persists the activation flag, starts the service and
    		// calls onSuccess before opening the database; any other code clears isLogging and
    		// passes the code to onError.
    		Utilities.RunOnUIThread(new Runnable() {
	        @Override
	         public void run() {
	        	if(_loginCbk != null)
	        	{
	        		if(rc == 0)
	        		{
	        			Utilities.clientActivated = true;
	        			saveSession();
	        			startService();
	        			_loginCbk.onSuccess();
	        			MessagesStorage.setApplicationContext(getContext());
	        			MessagesStorage.getInstance().openDatabase();
	        			FileLog.d("emm", "imclient login step 7*********************");
	        		}
	        		else
	        		{
	        			FileLog.d("emm", "imclient login step 8*********************" + rc);
	        			isLogging = false;
	        			_loginCbk.onError(rc);
	        		}
	        	}
	        }
    	 });    	
    	}

	/**
	 * Static and shared by every request in this class; init attaches the cookie store.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	static PersistentCookieStore myCookieStore = null; 
   
    
    private void sendLoginRequest(final String httpUrl, final RequestParams params) {
    	
    	// The request is posted from the stage queue, and both success and failure hop back onto
    	// the stage queue before parsing.
    	Utilities.stageQueue.postRunnable(new Runnable() {
			@Override
			public void run() {
				FileLog.d("emm", "imclient login step 3*********************");
				if (client == null) {
				FileLog.d("emm", "imclient login step 4*********************");
				    return;
				}
				client.setTimeout(10);
				client.post(httpUrl, params, new AsyncHttpResponseHandler() {
			    @Override
			    public void onSuccess(String response) {
			    	FileLog.d("emm", "login response received");
			    	final String res = response;
			    	FileLog.d("emm", "imclient login step 5*********************");
			    	Utilities.stageQueue.postRunnable(new Runnable() {
			    		public void run() {
			    	    try{
			    	    	JSONTokener jsonParser = new JSONTokener(res);
			    			JSONObject ret = (JSONObject) jsonParser.nextValue();
			    			// Result -2 maps to -10001, and a missing result counts as 0. Other
			    			// codes map 6 to -10002, 5 to -10003, 1 to -10004, 2 to -10005, 7 to
			    			// -10006, 8 to -10007 and anything else to -10000; for example
			    			// {"result":5} ends in onError(-10003).
			    			if (ret.has("result") && ret.getInt("result") == -2)
			    			{
			    				loginCallback(-10001);
			    			}
			    			else
			    			{
			    				int bRet = 0;
			    				if (ret.has("result")) {
			    					bRet = ret.getInt("result");
			    				}
			    				if( bRet == 0)
			    				{
			    					// The server's identification replaces the account the user
			    					// typed, so getAccount returns the server's value afterwards.
			    					if (ret.has("identification"))
			    					{
			    					    String id = ret.getString("identification");
			    					    setAccount(id);
			    					}
			    					if (ret.has("userid")) {
			    						setUserid(ret.getInt("userid"));
			    					}
			    					if (ret.has("prefix"))
			    					{
			    					    setPrefix(ret.getString("prefix"));
			    					}
			    					// parseUserResult throws when firstname or sessionid is
			    					// missing; that lands in the catch below as -10000, though
			    					// account, user id and prefix were already set in memory.
			    					parseUserResult(ret);
			    			        loginCallback(0);
			    				}
			    				else if(bRet==6)
			    				{
			    					loginCallback(-10002);
			    				}
			    				else if(bRet==5)
			    				{
			    					loginCallback(-10003);
			    				}
			    				else if(bRet==1)
			    				{
			    					loginCallback(-10004);
			    				}
			    				else if(bRet==2)
			    				{
			    					loginCallback(-10005);
			    				}
			    				else if(bRet==7)
			    				{
			    					loginCallback(-10006);
			    				}
			    				else if(bRet==8)
			    				{
			    					loginCallback(-10007);
			    				}
			    				else
			    				{
			    					loginCallback(-10000);
			    				}
			    			}
			    			
			    	     } catch (Exception e) {
			    	    	 FileLog.d("emm", "imclient login step 6*********************");
			    	    	 e.printStackTrace();
			    	    	 loginCallback(-10000);
			    	    }
			    	  }
			    	});
			      }
			    @Override
			    public void onFailure(Throwable error, String content)
			       {
					 // Any transport failure, including a timeout, is reported as -10000.
					 Utilities.stageQueue.postRunnable(new Runnable() {
						 @Override
						 public void run() {
						    	FileLog.d("emm", "login failure");
						  	    loginCallback(-10000);
						 }
					 });
			    }
				});
			    }
		});
    }
    
    /**
     * getString throws JSONException for a missing key; the session token is persisted together
     * with the rest of the session.
     */
    private void parseUserResult(JSONObject jo)  throws JSONException
    {
    	_nickname = jo.getString("firstname");
    	_tokenId = jo.getString("sessionid");
    	FileLog.d("emm", "web return sessionid");
    	saveSession();
    }

	/**
	 * Returns the existing conversation or creates one, so callers get a conversation whenever
	 * createConversation returns one.
	 */
	private VYConversation getChat(String chatID, VYMessage.ChatType chatType) {
		VYConversation chat = ChatManager.getInstance().findConversation(chatID, chatType);
		if (chat == null) {
				chat = ChatManager.getInstance().createConversation(chatID, chatType);
		}
		return chat;
	}
	
	/**
	 * Conversations are keyed "g" plus the group id, or "u" plus the peer: the recipient for sent
	 * and the sender for received messages, so a single message received from "7" goes to "u7".
	 * Unread counts grow only for received messages, and the storage write happens even when no
	 * conversation was found.
	 */
	private void updateMemoryAndDB(VYMessage MSG) {
	    VYConversation dia = null;
	    if (MSG.getChatType() == VYMessage.ChatType.CHATTYPE_GROUP) {
	    	dia = getChat("g" +  MSG.getTo(), MSG.getChatType());
	    }
	    else {
	        if (MSG.getDirect() == VYMessage.Direct.SEND) {
	    	    dia = getChat("u" +  MSG.getTo(), MSG.getChatType());
	        }
	        else {
	    	    dia = getChat("u" +  MSG.getFrom(), MSG.getChatType());
	        }
	    }
		if (dia != null) {
			dia.setDate(MSG.getMsgTime());
			dia.setLastMid(MSG.getMsgId());
			dia.setMessage(MSG);
			dia.addMessage(MSG);
    	    if (MSG.getDirect() == VYMessage.Direct.RECEIVE) {
    	        dia.setUnReadCount(dia.getUnReadCount() + 1);
    	    }
		}
		MessagesStorage.getInstance().putDialogsAndMessages(MSG);
	}

	/**
	 * Blocks on network and disk, which is why download runs it on its own thread. The file goes
	 * into the "file" folder of external storage under the name from the message body.
	 */
	public void downloadInner(final VYMessage message) {
		NormalFileMessageBody body = (MQ.NormalFileMessageBody) message.getBody();
		String urlStr = body.getRemoteUrl();
		String path = "file";
		String fileName = body.getFileName();

		try {

			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			String SDCard = Environment.getExternalStorageDirectory() + "";// 获取SD卡路径；
			String pathName = SDCard + "/" + path + "/" + fileName;// 获取文件保存路径名

			File file = new File(pathName);
			String baseDir = new File(SDCard + "/" + path).getCanonicalPath();
			// The canonical path must start with the base folder plus a separator, so a name such
			// as "../x" that resolves outside the folder ends the download before anything is
			// written.
			if (!file.getCanonicalPath().startsWith(baseDir + File.separator)) {
				FileLog.d("emm", "download file name not within download folder");
				return;
			}
			// The local path is recorded before the transfer starts, so it is set even if reading
			// the stream fails.
			body.setLocalUrl(pathName);

			InputStream input = conn.getInputStream();
			long size = body.getFileSize();

			String dir = SDCard + "/" + path;
			File fileDir = new File(dir);
			// mkdir creates only the last folder level; the external storage root has to exist
			// already.
			fileDir.mkdir();
			file.createNewFile();// 新建文件

			OutputStream output = new FileOutputStream(file);// 写入流

			// 构建缓冲区
			byte buffer[] = new byte[1024];
			int len = 0;
			float prolen = 0f;
			System.out.println("size=" + size);
			while ((len = input.read(buffer)) != -1) {

				output.write(buffer, 0, len);
				prolen += len;
				output.flush();
				// Percent uses the size declared in the message, not the response length; with
				// size 2048, the first full 1024-byte read gives 50. One UI post is made per chunk
				// read.
				final float percent = prolen / size * 100;
				Utilities.RunOnUIThread(new Runnable() {
					public void run() {
						message.setProgress((int) percent);
						NotificationCenter.getInstance().postNotificationName(10003);
					}
				});
			}
			FileLog.d("emm", "download success");
			// Runs only after the stream reaches its end; the message is stored with its local
			// path and notification 10004 is posted.
			Utilities.RunOnUIThread(new Runnable() {
				public void run() {
					MessagesStorage.getInstance().putDialogsAndMessages(message);
					NotificationCenter.getInstance().postNotificationName(10004);
				}
			});

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new thread per call because downloadInner blocks; nothing limits how many downloads
	 * run at once.
	 */
	public void download(final MQ.VYMessage message) {
		new Thread(new Runnable() {
			public void run() {
		           downloadInner(message);
		          }
		}).start();
	}
}
