/*
 * Downloads a file behind an ad link and then opens it. A hidden WebView loads the link, and its
 * download callback hands the final URL to one of three paths: the AdSdkHelper downloader (tunnel
 * 3), the system DownloadManager reached through reflection, or an in-process HttpURLConnection
 * task. A static map keyed by fileKey tracks each file: no entry means unknown, false means in
 * progress and true means finished, so repeated requests become hints or an install prompt.
 * recordProgress keeps per-package state codes as JSON in shared preferences, and failures from
 * both non-tunnel-3 paths end in onDownloadFailed.
 */
package com.baidu.wangmeng.remote;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.baidu.wangmeng.remote.download.AdSdkHelper;
import com.baidu.wangmeng.remote.util.CommonUtil;
import com.baidu.wangmeng.remote.util.Logger;

class DownloaderTask
{
  /**
   * Shared by every instance and read or changed only through the synchronized static helpers. The
   * key is fileKey, so two URLs that map to the same key count as the same download.
   */
  static Map<String, Boolean> downloadStatus = new HashMap<String, Boolean>();

  public String downloadDir;
  private String title = "";
  protected String fileKey = "";
  String originUrl = "";
  String filePath = "";
  /**
   * Holds -1 for a duplicate request, 0 for a new one, -2 when storage is missing, and later the
   * percent counter from writeStream or the result code from handleResult.
   */
  int progress = -1;
  private String mimeType = "application/vnd.android.package-archive";
  protected String extension = "";
  String packageName = "";
  private boolean autoOpen = false;
  private boolean popNotif = false;
  protected Context context;
  int state = 0;
  private int adId = -1;
  /**
   * Tunnel 3 selects the AdSdkHelper downloader and 1 forces the in-process downloader. Any other
   * value uses the system DownloadManager on API 9 or later. onDownloadStart may reset 3 to 0.
   */
  int dlTunnel = 0;
  private boolean notWifiTargeted = false;
  /**
   * Set from the WebView download callback and saved by recordProgress. It stays -1 until that
   * callback runs.
   */
  long contentLength = -1L;

  Class<?> downloadManagerClass = null;
  Class<?> queryClass = null;
  /**
   * The DownloadManager service object, fetched lazily by both enqueueSystemDownload and
   * queryDownloadStatus.
   */
  Object downloadService = null;
  /**
   * Serves both as the lock and as the source of increasing notification ids across instances.
   */
  private static NotifIdCounter notifCounter = new NotifIdCounter();
  WebView webView = null;
  private FileDownloadTask downloadTask = null;

  private Notification notification = null;
  private NotificationManager notificationManager = null;
  private PendingIntent pendingIntent = null;
  /**
   * On the in-process path this is the counter-based notification id. enqueueSystemDownload
   * overwrites it with the DownloadManager id, which queryDownloadStatus then uses as its filter.
   */
  int notifId = -1;

  /**
   * Returns true only when getApplicationInfo resolves exactly this name. A null or empty name
   * returns false without a lookup, and NameNotFoundException is logged and also gives false.
   */
  boolean isPackageInstalled(String packagename)
  {
    boolean isInstalled = false;
    if ((packagename != null) && (!packagename.equals("")))
    {
      try
      {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = pm.getApplicationInfo(packagename, 0);
        if ((appInfo != null) && (packagename.equals(appInfo.packageName)))
          isInstalled = true;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        Logger.log(e);
      }
    }
    return isInstalled;
  }

  /**
   * All of the work starts here: it parses extra, picks a branch by dlTunnel and the status map,
   * and starts the WebView load. Each getInt or getString throws on a missing key, so later fields
   * keep their defaults. For example, without "adid" the values originUrl, dlTunnel and autoOpen
   * stay "", 0 and false.
   */
  public DownloaderTask(Context context, String url, String title, String pkgname, String extra)
  {
    try 
    {
      this.context = context;
      this.title = title;

      Logger.log("DownloaderTask", "the Url is:", url);
      this.fileKey = CommonUtil.toFileKey(url);
      this.packageName = pkgname;
      // 获取额外信息
      try {
        JSONObject json = new JSONObject(extra);
        adId = json.getInt("adid");
        originUrl = json.getString("originUrl");
        Logger.log("DownloaderTask originUrl:" + originUrl);

        // When originUrl is present the key follows it instead of the loaded url, so every status
        // lookup and file name below uses the originUrl-based key.
        if (originUrl != null && !originUrl.equals("")) {	// 使用originUrl给key赋值
      	  fileKey = CommonUtil.toFileKey(originUrl);
        }
        dlTunnel = json.getInt("dlTunnel");
        autoOpen = json.optBoolean("autoOpen",false);
        // Registers the package with InstallReceiver only when autoOpen is set and a package name
        // was given.
        if(autoOpen && this.packageName!=null){
      	  InstallReceiver.getInstance(context).addPackMap(this.packageName);
        }
        popNotif = json.optBoolean("popNotif",false);
        notWifiTargeted=json.optBoolean("notWifiTargeted",false);
      } catch (Exception e) {
    	  Logger.log("DownloaderTask", e);
      }

      // This branch checks for duplicates in both the map and AdSdkHelper but adds no map entry
      // itself. onDownloadStart adds one only if it falls back from tunnel 3.
      if (dlTunnel == 3) {
			if (getDownloadStatus(fileKey)!=null) {
				Toast.makeText(this.context, "应用正在下载", Toast.LENGTH_SHORT).show();
				return;
			} else if (AdSdkHelper.isDownloading(this.packageName)) {
				Toast.makeText(this.context, "应用正在下载~~", Toast.LENGTH_SHORT).show();
				return;
			}

			// This is only a notice. The WebView load below still goes ahead.
			if(notWifiTargeted && (!AdManager.getActiveType(context).equals("wifi"))){
				Toast.makeText(this.context, "为了节省您的流量，应用将会在wifi环境下开始下载！", Toast.LENGTH_LONG).show();
			}

			// The WebView is never attached to a layout. It only follows the link until a download
			// callback fires.
			webView = new WebView(this.context);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					Logger.log("wrong URL:" + url);
					return false;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Logger.log("wrong errorCode=" + errorCode + ", url"
							+ failingUrl + ", description=" + description);
				}
			});
			webView.setDownloadListener(new WebViewDownloadListener());
			loadUrl(webView, url);
			Logger.log("DownloaderTask loadUrl", url);
			// After 60 seconds, if no map entry exists for the key, any leftover is cleared and -1
			// is recorded. Handler() binds to the calling thread's Looper, so the constructor must
			// run on a Looper thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getDownloadStatus(fileKey) == null) {
						removeDownloadStatus(fileKey);
						recordProgress(-1);
					}
				}
			}, 60000);
		} else {
			
			// The status is null for a new request, false while a download is in progress, and
			// true once it has finished.
			Boolean downloading = getDownloadStatus(fileKey);
			if (downloading == null) {
				Logger.log("DownloaderTask getDownloadStatus =null");
				// it's a new one
				Logger.log("DownloaderTask",
						" add to download list");
				this.progress = 0;
				setDownloadStatus(fileKey, false);
				synchronized (DownloaderTask.notifCounter) 
				{
					// The increment happens under the counter's lock so that concurrent
					// constructions never share a notification id.
					notifId = DownloaderTask.notifCounter.count++;
				}
				Logger.log("DownloaderTask", " add to download list,and notifId is:",
						this.notifId);
				Toast.makeText(this.context, "开始下载 ", Toast.LENGTH_SHORT).show();

				webView = new WebView(this.context);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						Logger.log("wrong URL:" + url);
						return false;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						Logger.log("wrong errorCode=" + errorCode + ", url"
								+ failingUrl + ", description=" + description);

					}
				});
				webView.setDownloadListener(new WebViewDownloadListener());
				loadUrl(webView, url);
				// This check also fires if onDownloadFailed removed the entry within the 60
				// seconds, and in that case -1 replaces the recorded 4.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {

						if (getDownloadStatus(fileKey) == null) {
							removeDownloadStatus(fileKey);
							recordProgress(-1);

						}
					}
				}, 60000);
			
			
			}else {
				Logger.log("DownloaderTask getDownloadStatus =" + downloading);
				progress = -1;
				// Or i'm downloading            
				Logger.log("DownloaderTask",
						" duplicate download");
				// Looks only for /bddownload/<fileKey>.apk. The installer opens when that file
				// exists and the package is not installed, and in every other case a toast is
				// shown.
				if (downloading) { //downloaded
					String downloadPath = Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/bddownload/" + fileKey + ".apk";
					File file = new File(downloadPath);
					if (file.exists()&& !isPackageInstalled(this.packageName)) {
	                   Intent intent = createInstallIntent(file);
	                   this.context.startActivity(intent);
					} else {
						Toast.makeText(this.context, "此应用已经下载", Toast.LENGTH_SHORT).show();
					}

				} else { //downloading
					// just hint
					Toast.makeText(this.context, "此应用正在下载", Toast.LENGTH_SHORT).show();
				}
			}
	  }
    }catch (Exception e) {
			Logger.log("DownloaderTask", e);
		}
  }

  /**
   * Exceptions from loadUrl are logged and dropped, so a failed load only shows up through the
   * 60-second watchdog.
   */
  private void loadUrl(WebView wv, String url) {
		if (wv != null) {
			try {
				wv.loadUrl(url);
			} catch (Exception e) {
				Logger.log("DownloaderTask",
						"DownloaderTask:error in loadUrl");
			}
		}
	}

  // Uses the system DownloadManager through reflection; falls back to the own downloader if that fails
  private void enqueueSystemDownload(final String url, int sdkVersion)
  {
      // The extension falls back to the one for mimeType when the URL gave none. mimeType is the
      // APK type unless onDownloadStart replaced it.
      if ((extension == null) || (extension.equals("")))
      {
        extension = getExtensionForMime(mimeType);
      }

      downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bddownload";
      File downloadDirFile = new File(downloadDir);
      if (!downloadDirFile.exists())
        downloadDirFile.mkdir();

      Class requestClass=null;
	  try {
		if(downloadManagerClass==null)downloadManagerClass = Class.forName("android.app.DownloadManager");
		 requestClass = Class.forName("android.app.DownloadManager$Request");

        if (downloadService == null) {
			downloadService = context.getSystemService("download");
		}
        // Any file already at the target is deleted first, because queryDownloadStatus treats
        // ERROR_FILE_ALREADY_EXISTS as a failure.
        filePath = downloadDir + "/" + fileKey + extension;
        Logger.log("DownloaderTask", "fileName=" + filePath);
        File oldApk = new File(filePath);
        if (oldApk.exists()) {
			oldApk.delete();
		}
        Uri resource = Uri.parse(url);
        Uri destinationUri = Uri.parse("file://" + filePath);
		Constructor requestConstructor = requestClass
				.getConstructor(Uri.class);        
        Object request = requestConstructor.newInstance(resource);
        requestClass.getDeclaredMethod("setTitle", CharSequence.class).invoke(request, title);
		// The visibility setter is invoked only on API 11 or later, where that method exists.
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			requestClass.getDeclaredMethod(
					"setNotificationVisibility",
					Integer.TYPE).invoke(request,
					DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
        
        requestClass.getDeclaredMethod("setDestinationUri", Uri.class).invoke(request, destinationUri);

        Logger.log("DownloaderTask", "invoke setDestinationUri ok");
        // The request's MIME type is always the APK type, whatever mimeType holds.
        requestClass.getDeclaredMethod("setMimeType", String.class).invoke(request, "application/vnd.android.package-archive");
          
        Method downloadMtd = downloadManagerClass.getMethod("enqueue", requestClass);                 
        // The enqueue id is narrowed to int and stored in notifId. queryDownloadStatus puts it
        // back into a long[] filter.
        notifId=((Long)downloadMtd.invoke(downloadService,request)).intValue();

        Logger.log("DownloaderTask", "invoke enqueue ok");
        // Polling runs off the main thread and onPostExecute runs on it. Only "ok" completes the
        // download; any other result, including "", goes to onDownloadFailed.
        new AsyncTask<Void, Void, String>() {	
			@Override
			protected String doInBackground(Void... params) {
				return waitForDownload(url);
			}

			@Override
			protected void onPostExecute(String result) {
				if ("ok".equals(result)) {
					completeDownload();
				} else {
					onDownloadFailed(result);
				}
			}
        }.execute();
	} catch (Exception e) {
		Logger.log("DownloaderTask", "God! no class? e=", e);
		startSelfDownload(url);
	}  
   }

  /**
   * Synchronized on the class, like the get and remove helpers, so all three exclude each other.
   */
  static synchronized void setDownloadStatus(String fileKey,Boolean status){
	  downloadStatus.put(fileKey, status);
  }
   
  /**
   * Returns "ok" on success and "" while the download is pending, running or paused. It returns a
   * non-empty failure message when the download failed, the row is gone or any reflection or query
   * call throws.
   */
  private String queryDownloadStatus()
  {
	String backValue = "";
	Cursor c=null;

    try
    {
      Logger.log("DownloaderTask", "come into check status");

      if (this.downloadManagerClass == null) {
        this.downloadManagerClass = Class.forName("android.app.DownloadManager");
      } 
      if(this.queryClass == null){
    	  this.queryClass = Class.forName("android.app.DownloadManager$Query");
      }
      Constructor queryConstructor = this.queryClass.getConstructor();
      Object query = queryConstructor.newInstance();

      long[] ids = new long[1];
      ids[0] = this.notifId;
      Method setFilterMethod = this.queryClass.getDeclaredMethod("setFilterById", long[].class);
      setFilterMethod.invoke(query, ids);

      if (this.downloadService == null) {
        this.downloadService = context.getSystemService("download");
      }

      Method queryMethod = this.downloadManagerClass.getDeclaredMethod("query", this.queryClass);
      c = (Cursor) queryMethod.invoke(this.downloadService, query);

    	// The filter holds a single id, so only the first row is read. No row at all means the
    	// download was removed.
    	if (c.moveToNext()) {
    	int columnStatus=c.getColumnIndex("status");
    	int status=c.getInt(columnStatus);
    	 
    	if (DownloadManager.STATUS_SUCCESSFUL == status) {
          Logger.log("DownloaderTask", "success!");
          backValue="ok";
        } else if (DownloadManager.STATUS_FAILED == status){
          Logger.log("DownloaderTask", "failed");
            
          int iColumnReason = c.getColumnIndex("reason");
          int reason=c.getInt(iColumnReason);
          // A name collision gets the generic failure text. Other reasons choose a message through
          // the switch.
          if(DownloadManager.ERROR_FILE_ALREADY_EXISTS == reason){
	         Logger.log("DownloaderTask", "filename duplicate");
	         backValue="下载失败";
          }else{
	         Logger.log("DownloaderTask", "下载失败，原因代号：" + reason);
	         switch(reason){
		     case DownloadManager.ERROR_DEVICE_NOT_FOUND:
			 backValue="下载失败，存储卡状态异常";
			 break;
		     case DownloadManager.ERROR_FILE_ERROR:
			 backValue="下载文件有误";
			 break;
		     case DownloadManager.ERROR_HTTP_DATA_ERROR:
			 backValue="下载失败，网络异常";
			 break;
		     case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			 backValue="下载失败，存储卡空间不足";
			 break;
		     case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
			 backValue="下载失败";
			 break;
		     case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
		 	 backValue="下载失败";
			 break;
		     case DownloadManager.ERROR_UNKNOWN:
		 	 backValue="下载失败";
			 break;
		     case DownloadManager.ERROR_CANNOT_RESUME:
			 backValue="下载失败,1008";
			 break;
		     default:
			 backValue="下载失败";
			 break;
		     }  
          }
        } else {
          Logger.log("DownloaderTask", "checkStatus:paused or something");
          backValue="";
        }
        } else {
          Logger.log("DownloaderTask", "download removed");
          backValue="下载失败";
        }
       c.close();
      
    }
    catch (Exception e)
    {
      Logger.log("DownloaderTask", e);
      if(c!=null) c.close();
      backValue="下载失败";
    }
    Logger.log("DownloaderTask", "check status over");
    return backValue;
  }

  /**
   * Turns a MIME type into a dotted extension. A type that MimeTypeMap maps to "apk" gives ".apk",
   * and an unknown or null mapping gives "".
   */
  public static String getExtensionForMime(String mime)
  {
    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    if (ext == null) {
      ext = "";
    }
    return ext.length() == 0 ? ext : "." + ext;
  }

  /**
   * Called on the main thread after the system download succeeds. It marks the key finished,
   * records 3, strips any ".tmfile" suffix and then opens or announces the file. The system path's
   * filePath never ends in ".tmfile", so the rename block is skipped there.
   */
  final void completeDownload() 
  {	  
    setDownloadStatus(fileKey,true);
    recordProgress(3);
    if (filePath.endsWith(".tmfile")) 
    {
      File sourceFile = new File(filePath);
      filePath = filePath.substring(0, filePath.length() - ".tmfile".length());
      File renameFile = new File(filePath);

      if ((sourceFile != null) && (sourceFile.exists())) 
      {
        if (sourceFile.renameTo(renameFile))
        {
          Logger.log("DownloaderTask", "rename success");
        }
        else
        {
          Logger.log("DownloaderTask", "rename failed");
        }
      }
      else Logger.log("DownloaderTask", "tmFile not exists");

    }

    Logger.log("DownloaderTask", "startToInstall fileFullname is:",
    filePath, ";mimeType is:", this.mimeType);
    // Files are opened with a VIEW intent for the APK extension or type and for video or image
    // types. Any other type only gets a toast with the saved path.
    if ((this.extension.equals(".apk")) || (this.mimeType.equals("application/vnd.android.package-archive")) || (this.mimeType.contains("video")) ||(this.mimeType.contains("image"))) {
      Intent intent = createInstallIntent(new File(filePath));
      context.startActivity(intent);
    } else {
      Toast.makeText(context, "文件已存储到：" + filePath, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Builds the same /bddownload/<key>.apk path that the constructor's finished-file check uses, so
   * it assumes the APK extension.
   */
  public static String getDownloadPath(String url)
  {
    String filename = CommonUtil.toFileKey(url);

    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/bddownload/" + filename + ".apk";
  }

  /**
   * Posts an initial 0% notification under notifId, then runs FileDownloadTask. The notification
   * fields are kept because writeStream updates them. The task should be started from the main
   * thread.
   */
  private void startSelfDownload(final String url)
  {
    try {
        notificationManager = (NotificationManager) context.getSystemService("notification");
        notification = new Notification();

        CharSequence contentTitle = title;
        CharSequence contentText = "正在下载  0%";
        Intent notificationIntent = new Intent();
        pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.icon = android.R.drawable.stat_sys_download;
        notification.tickerText=title;
        notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);

        notificationManager.notify(notifId, notification);

        downloadTask= new FileDownloadTask();
        downloadTask.execute(new String[] { url });
    } 
    catch (Exception e) 
    {
            Logger.log("DownloaderTask", e);
    }
  }

  // Polls the system download every 3 seconds until it has finished or failed
  final String waitForDownload(String url) {
	String backValue="";
    try {
  	
	while(true){
	  backValue = queryDownloadStatus();
        Logger.log("DownloaderTask", "checkStatus backValue:[", backValue, "]");

		// An empty value means still running. The loop has no exit other than a non-empty status,
		// and an interrupt is only logged before the next poll.
		if (backValue != null && !backValue.equals("")) {
			return backValue;
		}
		Logger.log("DownloaderTask", "download is still running");
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			Logger.log("DownloaderTask", e);
		}
	}
    } catch (Exception e) {	
    	Logger.log("DownloaderTask", e);
    	backValue="";
    }
	return backValue;
  }
  
  /**
   * A null result means no entry, which callers treat as a new or failed download.
   */
  private static synchronized Boolean getDownloadStatus(String fileKey){
	 return downloadStatus.get(fileKey);
  }

  private static synchronized void removeDownloadStatus(String fileKey){
	  downloadStatus.remove(fileKey);
  }
  
  /**
   * Uses the current mimeType, so a video opens in a player rather than the installer.
   * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
   */
  public Intent createInstallIntent(File file) 
  {
    Uri uri = Uri.fromFile(file);
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setDataAndType(uri, this.mimeType);
    return intent;
  }

  /**
   * Does nothing without a package name or when adId stayed -1. For example, state 1 for package
   * "a.b" stores {"a.b":{"dl":1,"is":0,"adid":…,…}} under key "pkgs" in prefs "__sdk_remote_dl".
   * The "is" field is reset to 0 on every write.
   */
  public void recordProgress(int downloadState)
  {
    if ((this.packageName==null) || ("").equals(packageName) || this.adId==-1)
    {
      return;
    }

    try {
      SharedPreferences pref = context.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE);
      String pkgsStr = pref.getString("pkgs", "{}");
      JSONObject pkgs = new JSONObject(pkgsStr);
      JSONObject pkg;
      if (pkgs.has(packageName)) {
        pkg = pkgs.getJSONObject(packageName);
        pkg.put("dl", downloadState);
        pkg.put("is", 0);
        pkg.put("adid", this.adId);
        pkg.put("dlTunnel", this.dlTunnel);
        pkg.put("name", this.fileKey + ".apk");
        pkg.put("title", this.title);
        pkg.put("contentLength", this.contentLength);
      } else {
        pkg = new JSONObject();
        pkg.put("dl", downloadState);
        pkg.put("is", 0);
        pkg.put("adid", this.adId);
        // Putting pkg into pkgs before filling it is harmless, because the map holds the same
        // object that the following puts change.
        pkgs.put(packageName, pkg);
        pkg.put("dlTunnel", this.dlTunnel);
        pkg.put("name", this.fileKey + ".apk");
        pkg.put("title", this.title);
        pkg.put("contentLength", this.contentLength);
      }

      SharedPreferences.Editor editor = pref.edit();
      editor.putString("pkgs", pkgs.toString());
      editor.commit();
    } catch (Exception e) {
      Logger.log("DownloaderTask", e);
    }
  }

  /**
   * Receives the final download URL from the hidden WebView and routes it to the matching
   * downloader.
   */
  private class WebViewDownloadListener
    implements DownloadListener
  {
    private WebViewDownloadListener()
    {
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
    {
      Logger.log("MyWebViewDownloadListener.threadid:" + Thread.currentThread());

      Logger.log("DownloaderTask", "Come into onDownloadStart", url, userAgent, mimetype, contentLength);
      // Stored before any branch so that every later recordProgress call includes the server's
      // length.
      DownloaderTask.this.contentLength = contentLength;
      try
      {	
        // Storage that is not mounted fails the request at once, with progress -2.
        boolean success = Environment.getExternalStorageState().equals("mounted");
        if (!success) {
          DownloaderTask.this.progress = -2;
          DownloaderTask.this.onDownloadFailed("外存储卡不可读写");

        }else{

	    	  // without a known length the resumable downloader is not used
	    	  if (DownloaderTask.this.dlTunnel == 3 && contentLength<=0) {
				// it's a new one
				Logger.log("DownloaderTask",
						" add to download list");
				DownloaderTask.this.progress = 0;
				setDownloadStatus(fileKey, false);
				synchronized (DownloaderTask.notifCounter) {
					notifId = DownloaderTask.notifCounter.count++;
				}
				Logger.log("DownloaderTask",
						" add to download list,and notifId is:",
						notifId);
				Toast.makeText(context, "开始下载 ", Toast.LENGTH_SHORT).show();
				Logger.log("change Downloader dlTunnel to 0");
		    	DownloaderTask.this.dlTunnel = 0;
			}
        	
          // The server's type replaces the APK default and drives both the extension fallback and
          // the viewer intent.
          DownloaderTask.this.mimeType = mimetype;
          
          // 取url里?之前的部分
		String trunkUrl = url;
		int j = url.indexOf("?");
		if (j > 0) {
			trunkUrl = url.substring(0, j);
			Logger.log("DownloaderTask", "trunk url to:", trunkUrl);
		}
          	
          
          int i = trunkUrl.lastIndexOf(".");
          if ((i > 0) && (i < trunkUrl.length() - 1)){
            String tmpExt = trunkUrl.substring(i, trunkUrl.length());  
            Logger.log("DownloaderTask", "trunk url to:", tmpExt );
			if (!tmpExt.contains("/") && !tmpExt.contains("\\")
					&& tmpExt.length() < 5) {
				DownloaderTask.this.extension = tmpExt;
			}
          }
          
          // Tunnel 3 returns here without recording state 1. Off wifi it downloads originUrl when
          // one is set.
          if (DownloaderTask.this.dlTunnel == 3){
            Logger.log("use ResumeBroken Downloader");
            if (AdSdkHelper.findDownload(url) != null) {
				Toast.makeText(DownloaderTask.this.context, "应用正在下载~~", Toast.LENGTH_SHORT).show();
			} else {
				Logger.log("DownloaderTask dlTunnel为3时，"+AdManager.getActiveType(context)+" 下载url="+url);
				String downloaderUrl = url;
				if(!AdManager.getActiveType(context).equals("wifi")){
					Logger.log("DownloaderTask dlTunnel=3时， downloadUrl="
							+ DownloaderTask.this.originUrl);
					downloaderUrl = (DownloaderTask.this.originUrl.equals("") ? url
							: DownloaderTask.this.originUrl);
				}
				AdSdkHelper.startDownload(context, contentLength, 
						downloaderUrl, 
						DownloaderTask.this.fileKey+ ".apk", DownloaderTask.this.title, DownloaderTask.this.packageName, DownloaderTask.this.adId, DownloaderTask.this.autoOpen, 
						DownloaderTask.this.popNotif, DownloaderTask.this.notWifiTargeted, 0);
			}
            return;
          }

          DownloaderTask.this.recordProgress(1);
          int sdkVersion = 0;
          try {
            // If Build.VERSION.SDK cannot be parsed, sdkVersion is 0 and the in-process downloader
            // is used.
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
          }
          catch (Exception e) {
            Logger.log("DownloaderTask", e);
            sdkVersion = 0;
          }

          // The system downloader is used for API 9 and up unless the tunnel is 1. For example,
          // API 8 or tunnel 1 uses startSelfDownload.
          if ((sdkVersion >= Build.VERSION_CODES.GINGERBREAD) && (1 != DownloaderTask.this.dlTunnel)) {
            Logger.log("use system Downloader");
            enqueueSystemDownload(url, sdkVersion);
          } else {
            Logger.log("use myself Downloader");
            startSelfDownload(url);
          }
        }
      }
      catch (Exception e) {
        Logger.log("DownloaderTask", e);
      }
    }
  }
  /**
   * Holds the shared notification id counter and is also the lock that guards it.
   */
  private static class NotifIdCounter 
  {
	    public int count;
  }

  /**
   * Cancels the notification only if startSelfDownload created a manager. It records 4 and removes
   * the map entry so that a later request starts fresh.
   */
  protected void onDownloadFailed(String error)
  {
	Toast.makeText(this.context, error , Toast.LENGTH_SHORT).show();
	
	if( notificationManager != null )
    {
       notificationManager.cancel(notifId);
    }
	recordProgress(4);
	removeDownloadStatus(fileKey);
  }

  /**
   * doInBackground runs downloadFile, which writes through writeStream. onPostExecute passes the
   * result code to handleResult on the main thread.
   */
  class FileDownloadTask  extends AsyncTask<String,Integer,Integer>
  {

	protected Integer downloadFile(String...params) {

		int result =0;
		String url =params[0];
		HttpURLConnection connection = null;
        try {
        			
			if ((extension == null) || (extension.equals(""))) 
	        {
	          extension = getExtensionForMime(mimeType);
	        }

	        // The path is built in steps. Key "k" with ".apk" becomes
	        // ".../bddownload/k.apk.tmfile", and handleResult later renames it to drop the suffix.
	        filePath = fileKey + extension;
	        Logger.log("DownloaderTask", "fileName=" + filePath);

	        downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bddownload";

	        File downloadDirFile = new File(downloadDir);
	        if (!downloadDirFile.exists())  downloadDirFile.mkdir();
	        filePath = downloadDir + "/" + filePath + ".tmfile";
	        Logger.log("DownloaderTask", "fileName=" + filePath);
	        File tmFile = new File(filePath);
	        if (tmFile.exists())
	          tmFile.delete();
			// The inline note marks 40000 as a 40-second timeout for the CommonUtil connection.
			connection=CommonUtil.openConnection(context, url, 40000/*40s*/, 0);
	        connection.connect();

	        InputStream inputStream = connection.getInputStream();
	        String storageState = Environment.getExternalStorageState();
			boolean bSuccess = storageState.equals("mounted");
	        if(!bSuccess){
	        	Logger.log("DownloaderTask","SD Card Error");
	            result=-2; 
	        } else {
	        	// The codes are -2 for missing storage, -4 for a write failure, -3 for any
	        	// exception and 100 for success.
	        	long contentLength = connection.getContentLength();
	        	Logger.log("DownloaderTask","the response contentlength is:" + contentLength);
	        	boolean success = writeStream(filePath, inputStream,contentLength);
	        	if (!success) {
		          Logger.log("DownloaderTask", "SD Card Error");          		          
	              result = -4;
	            } else {
	              // The progress notification is cancelled as soon as the bytes are written.
	              notificationManager.cancel(notifId);
	              result = 100;
	            } 
	        }
	        	
	      	inputStream.close();
	      	connection.disconnect();  		          

        } catch (Exception e) {
			Logger.log("DownloaderTask", e);
			if (connection != null) connection.disconnect();
			result = -3;
		}
        return result;
	  }

	
	 /**
	  * Copies the code into progress and maps failure codes to messages. Code 100 repeats
	  * completeDownload's steps and also cancels the notification.
	  */
	 protected void handleResult(Integer result) {
		super.onPostExecute(result);
		 Logger.log("DownloaderTask", "onPostExecute, result=", result);
	      if (result != null) {

	    	progress = result.intValue();
	        switch (progress) {
	          case -2:
	            onDownloadFailed("外存储卡不可读写");
	            break;
	          case -3:
	        	onDownloadFailed("下载失败");
	            break;
	          case -4:
		        onDownloadFailed("外存储卡读写出错");
		        break;
	          case 100:
	            try {
	              
	        	  	setDownloadStatus(fileKey,true);
	        	  	recordProgress(3);
	        	  	notificationManager.cancel(notifId);
	        	  	          	  	
	        	  	// This suffix is always present on this path because downloadFile appends it.
	        	  	if (filePath.endsWith(".tmfile")) {
					File sourceFile = new File(filePath);
					filePath = filePath.substring(0, filePath.length() - ".tmfile".length());
					File renameFile = new File(filePath);
	  
					if ((sourceFile != null) && sourceFile.exists()) {
				          if (sourceFile.renameTo(renameFile)) {
				            Logger.log("DownloaderTask", "rename success");
				          } else {
				            Logger.log("DownloaderTask", "rename failed");
				          }
					} else Logger.log("DownloaderTask", "tmFile not exists");
					}

					Logger.log("DownloaderTask", "fileFullname is:", filePath,
							";mimeType is:", mimeType); 

				if ((extension.equals(".apk"))
						|| (mimeType.equals("application/vnd.android.package-archive"))
						|| (mimeType.contains("video"))||(mimeType.contains("image"))) {
					File file = new File(filePath);
					Intent intent = createInstallIntent(file);
					context.startActivity(intent);
				} else {
                	Toast.makeText(context, "文件已存储到：" + filePath, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Logger.logError("DownloaderTask", e);
			}
			break;
	          default:
	            break;
		}
	}   
	  
  }
  
  /**
   * Copies the stream into filePath and returns true only after a full copy. A failure to open or
   * write the file returns false.
   */
  public boolean writeStream(String filePath, InputStream inputStream, long contentLength) 
  {
    boolean result = false;
    
    File file = new File(filePath);
	try (FileOutputStream outputStream = new FileOutputStream(file)) {

	byte[] buffer = new byte[2048];
	int length = 0;
	long downloadProgress = 0L;
	    
	while ((length = inputStream.read(buffer)) != -1)
	{
	  outputStream.write(buffer, 0, length);

	  downloadProgress += length;
	  // For example, with a 10240-byte body the first 2048-byte chunk gives 20. Since 20 is above
	  // progress 0, progress becomes 1 and the notification shows 20%, so nearly every chunk
	  // refreshes the notification.
	  int currentProgress = (int)(downloadProgress * 100L / contentLength);
	  if (currentProgress > progress)
	  {
	     progress=progress+1;
	     notification.setLatestEventInfo(context, title,"正在下载  " + currentProgress + "%", pendingIntent);
	     notificationManager.notify(notifId, notification);
	  }
	       
	}
	    
	    outputStream.flush();
	    outputStream.close();
	    return true;
	} catch (FileNotFoundException e) {
		Logger.log("DownloaderTask", e);
	}catch (IOException e) {
		Logger.log("DownloaderTask", e);
	}

    
    return result;
  }  

	/**
	 * Runs the blocking download off the main thread.
	 */
	@Override
	protected Integer doInBackground(String... params) {
		return downloadFile(params);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * Runs on the main thread, so handleResult can show toasts and start activities.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		handleResult(result);
	}
  }
}
