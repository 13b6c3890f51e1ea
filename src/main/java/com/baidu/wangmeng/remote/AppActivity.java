/*
 * Shows an ad landing page in a full-screen web view for a host Activity, which passes its
 * lifecycle, key and menu callbacks to the matching methods here. onCreate sets up, in order, the
 * location client, optional monitoring, the progress dialog and the web view with an optional
 * close button. It then opens the "curl" extra, which is either loaded in place or handed to
 * another app. Page script calls native code through the JsInterface registered as "WangmengSdk";
 * those calls post work to mainHandler and reply through window.natFireEvent. When the "monitor"
 * extra holds JSON, page start, page finish and destroy each post a timestamped, ordered event to
 * a MonitorHandler running on its own thread.
 */
package com.baidu.wangmeng.remote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationChangedListener;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;
import com.baidu.wangmeng.remote.util.BaseWebViewClient;
import com.baidu.wangmeng.remote.util.CommonUtil;
import com.baidu.wangmeng.remote.util.Logger;
import com.baidu.wangmeng.remote.util.SafeWebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity {
  final static String TAG = AppActivity.class.getSimpleName();
  public static AdView bannerAV;
  
  /**
   * Created in onCreate, so updateProgressDialog and cancelProgressDialog only work after it;
   * before that their posted runnables throw and only log.
   */
  ProgressDialog progressDialog;
  /**
   * Bound to the looper of the thread that builds this object. Script-interface calls and Timer
   * callbacks post web view and location work here so it runs on that thread.
   */
  Handler mainHandler = new Handler();
  AtomicBoolean loadingFlag = new AtomicBoolean(false);
  /**
   * Started only when the monitor extra parses; its looper then backs monitorHandler.
   */
  HandlerThread handlerThread = new HandlerThread("handler_thread");
  /**
   * Stays null when there is no monitor data, and each send site checks it first.
   */
  Handler monitorHandler;
  private boolean hasMonitorData = false;
  /**
   * Its keys and values are copied into every monitoring request by MonitorHandler. onCreate
   * replaces it with the parsed "monitor" extra.
   */
  JSONObject monitorData = new JSONObject();
  /**
   * Set by cancelProgressDialog. From then on updateProgressDialog does nothing, so queued show
   * requests cannot bring the dialog back.
   */
  boolean finished = false;
  /**
   * Stays "0" unless the close button sets "1"; onDestroy sends it as the obj of its type 39
   * event.
   */
  String closeReason = "0";
  /**
   * Incremented once per monitoring event, so the first event carries order 0, the next 1, and so
   * on.
   */
  int eventOrder = 0;
  private String[] slotValues = new String[5];
  private boolean[] slotFlags = new boolean[5];
  private int slotCount = 0;
  int errorCount = 0;
  final Activity activity;
  SafeWebView webView;
  public LocationClient locationClient;
  private final int stateIdle = 0;
  private final int stateLoading = 0;
  private final int stateReady = 1;
  private final int stateError = 2;
  
  /**
   * Its methods are reached from page script through the "WangmengSdk" name. Results go back as
   * named events through fireEvent.
   */
  class JsInterface {
    private JsInterface() {}

    /**
     * Builds {timestamp, coords:{accuracy, longitude, latitude}} from location JSON. For example,
     * {"content":{"radius":30,"point":{"x":116.4,"y":39.9}}} gives accuracy 30, longitude 116.4
     * and latitude 39.9. Missing numbers become 0, but a missing content or point object throws
     * JSONException.
     */
    final JSONObject genGeoPosition(String location) throws JSONException {
      JSONObject geolocation = new JSONObject();
      Logger.log("genGeoPosition", location);
      JSONObject locationResult = new JSONObject(location);

      JSONObject coords = new JSONObject();
      geolocation.put("timestamp", System.currentTimeMillis());
      geolocation.put("coords", coords);
      coords.put("accuracy", locationResult.getJSONObject("content").optDouble("radius", 0));
      JSONObject pointJson = locationResult.getJSONObject("content").getJSONObject("point");
      coords.put("longitude", pointJson.optDouble("x", 0));
      coords.put("latitude", pointJson.optDouble("y", 0));
      return geolocation;
    }

    /**
     * Stops the client first so the new settings apply when the caller restarts it. Options must
     * be valid JSON, or the JSONException reaches the caller's catch, which fires the error event.
     */
    final void configLocationClient(String successEvent, String errorEvent, String options,
        boolean isWatchPosition) throws JSONException {
      JSONObject jsonOptions = new JSONObject(options);
      locationClient.stop();
      if (!isWatchPosition) {
        locationClient.setServiceMode(LocServiceMode.Immediat);
      } else {
        locationClient.setServiceMode(LocServiceMode.Background);
      }
      
      // GPS is turned on only when the page asks for high accuracy and the app holds fine-location
      // permission; otherwise it is turned off.
      if (jsonOptions.optBoolean("enableHighAccuracy", false)
          && CommonUtil.hasPermission(activity, "android.permission.ACCESS_FINE_LOCATION")) {
        locationClient.openGPS();
      } else {
        locationClient.closeGPS();
      }
      locationClient.setProdName(jsonOptions.optString("prodName", "wangmeng"));
      locationClient.setCoorType(jsonOptions.optString("coorType", "bd09ll"));
      // maximumAge from the page becomes the client's time span, 5000 when absent.
      locationClient.setTimeSpan(jsonOptions.optInt("maximumAge", 5000));
    }

    /**
     * Null data becomes empty, and quotes are escaped so the data fits inside the single-quoted
     * script argument: it's becomes it\'s. The post sits in finally so the event is still sent if
     * escaping throws.
     */
    protected void fireEvent(final String eventName, String data) {
      try {
        Logger.log(TAG, "fireEvent", eventName, data);
        if (data == null) {
          data = "";
        }
        if (data != "") {
          data = data.replace("'", "\\'");
          data = data.replace("\"", "\\\"");
        }
      } catch (Exception e) {
        Logger.log(TAG, e);
      } finally {
        final String dataCopy = data;
        mainHandler.post(new Runnable() {
          public void run() {
            loadUrl(webView, String.format("javascript:(function(){window.natFireEvent('%s', '%s')})()", eventName, dataCopy));
          }
        });
      }
    }

    /**
     * Gives one position. It starts the client with a receive listener, and 2000 ms later asks
     * getLocation on the main thread. The listener stops the client and drops receive listeners
     * after its first callback, whether success or failure, so later fixes fire nothing.
     */
    public void getCurrentPosition(final String successEvent, final String errorEvent,
        final String options) {
      Logger.log("getCurrentPosition");
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          try {
            if (!AdManager.hasSupportedApps(activity, AdManager.CAN_SHOW_MAP)) {
              fireEvent(errorEvent, "no permission");
            }
            configLocationClient(successEvent, errorEvent, options, false);
            locationClient.addRecerveListener(new ReceiveListener() {
              @Override
              public void onReceive(String location) {
                try {
                  Logger.log("getCurrentPosition onReceive", location);
                  fireEvent(successEvent, (genGeoPosition(location).toString()));
                } catch (Exception e) {
                  Logger.log(e);
                  fireEvent(errorEvent, "");
                } finally {
                  try {
                    locationClient.stop();
                    locationClient.removeReceiveListeners();
                  } catch (Exception ze) {
                    Logger.log(ze);
                  }
                }
              }
            });
            locationClient.start();
            // The task cancels its own Timer, so the timer thread ends after this single run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
              
              @Override
              public void run() {
                timer.cancel();
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    int result = locationClient.getLocation();
                    Logger.log("getLocation", result);
                    // A positive code from getLocation is reported as failure, with the code as
                    // text: 2 becomes "2".
                    if (result > 0) {
                      fireEvent(errorEvent, "" + result);
                    }
                  }
                });
              }
            }, 2000);
          } catch (Exception e) {
            Logger.log(e);
            fireEvent(errorEvent, "");
          }
        }
      });
    }

    /**
     * Keeps reporting until clearWatch. Each onReceive fires the success event. Each location
     * change queries getLocation and reports positive codes as errors. The listeners are not
     * removed here.
     */
    public void watchPosition(final String successEvent, final String errorEvent, final String options) {
      Logger.log("watchPosition");
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          try {
            if (!AdManager.hasSupportedApps(activity, AdManager.CAN_SHOW_MAP)) {
              fireEvent(errorEvent, "no permission");
            }
            configLocationClient(successEvent, errorEvent, options, true);
            locationClient.addRecerveListener(new ReceiveListener() {
              @Override
              public void onReceive(String location) {
                try {
                  Logger.log("watchPosition onReceive", location);
                  fireEvent(successEvent, (genGeoPosition(location).toString()));
                } catch (Exception e) {
                  Logger.log(e);
                  fireEvent(errorEvent, "");
                }
              }
            });

            locationClient.addLocationChangedlistener(new LocationChangedListener() {
              @Override
              public void onLocationChanged() {
                Logger.log("onLocationChanged");
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    int result = locationClient.getLocation();
                    Logger.log("getLocation", result);
                    if (result > 0) {
                      fireEvent(errorEvent, "" + result);
                    }
                  }
                });
              }
            });
            locationClient.start();
          } catch (Exception e) {
            Logger.log(e);
            fireEvent(errorEvent, "");
          }
        }
      });
    }

    /**
     * Called by the page once it is loaded. It hides the progress dialog through a post, so
     * calling from a non-UI thread is fine.
     */
    public void onLoaded() {
      try {
        Logger.log(TAG, "onLoaded");
        updateProgressDialog(false);
      } catch (Exception e) {
        Logger.log(e);
      }
    }

    public void backPressed() {
      activity.finish();
    }

    /**
     * Undoes watchPosition by stopping the client and removing both kinds of listener, posted to
     * the main thread like the setup.
     */
    public void clearWatch() {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          try {
            locationClient.stop();
            locationClient.removeLocationChangedLiteners();
            locationClient.removeReceiveListeners();
          } catch (Exception e) {
            Logger.log(e);
          }
        }
      });
    }

    /**
     * Hands the method name "sendActivation" and the string "{activity}|||" plus sdkContext to
     * CommonUtil.invokeExtra for the named class.
     */
    private void sendActivation(String sdkContext) {
      CommonUtil.invokeExtra(activity, "com.baidu.wangmeng.patch.ExtraQuery",
          "sendActivation", "{activity}|||" + sdkContext.toString());
    }

    /**
     * The context JSON needs act, url and inapp; if any is missing the get call throws, the error
     * is logged, and nothing opens. title and close are optional.
     */
    public void setActionUrl(String context, String sdkContext) {
      Logger.log("JsInterface " + context);
      try {
        final Context applicationContext = webView.getContext();
        JSONObject jsonContext = new JSONObject(context);
        // The action code picks the branch below. For a download marked in-app, it sends
        // activation and starts a download; mail, phone and SMS codes always go through openLink.
        final ClickAction clickAction = ClickAction.fromCode(jsonContext.getInt("act"));
        final String url = jsonContext.getString("url");
        boolean isInner = jsonContext.getBoolean("inapp");
        final String title = jsonContext.optString("title");
        final boolean enableClose = jsonContext.optBoolean("close", false);
        Logger.log("JsInterface.setActionUrl:" + clickAction + " url:" + url);
        Logger.log(CommonUtil.buildLogParams("click", "" + clickAction));
        switch (clickAction) {
        case DL:
          if (isInner) {//当下载类广告中嵌入浏览器
            sendActivation(sdkContext);
            String downloadPackageName;
            try { 
              downloadPackageName = jsonContext.getString("pk");
            } catch (Exception e) {
              Logger.log("pk is missed");
              // A missing pk leaves the package name empty rather than failing the whole click.
              downloadPackageName = "";
            }
            final String packageName = downloadPackageName;
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                // Only the constructor is called here, and no reference to the task is kept.
                new DownloaderTask(applicationContext, url, title, packageName, context);
              }
            });
          } else {
            CommonUtil.openLink(applicationContext, url);
          }
          break;
        case MAIL:
        case PHONE:        
        case SMS:
          CommonUtil.openLink(applicationContext, url);
          break;
        default:
          // Any other action opens the URL in a new instance of the named host activity.
          // remote_activity makes that instance delegate to this class, curl gives the page, and
          // close is read back by onCreate to decide on the close button.
          if (isInner && CommonUtil.supportsInAppBrowser(applicationContext)) {
            Intent intent = new Intent();
            intent.setClassName(applicationContext, "com.baidu.wangmeng.AppActivity");
            intent.putExtra("remote_activity", AppActivity.class.getName());
            intent.putExtra("curl", url);
            intent.putExtra("action_type", 0);
            intent.putExtra("iframe", true);
            intent.putExtra("close", enableClose);
            applicationContext.startActivity(intent);
          } else {
            CommonUtil.openLink(applicationContext, url);
          }
        }
      } catch (Exception e) {
        Logger.log(e);
      }
    }
  }

  public AppActivity(Activity activity) {
    this.activity = activity;
  }
  
  /**
   * A null web view is skipped and any exception is only logged, so late calls from posted
   * runnables need no checks of their own.
   */
  final void loadUrl(WebView webView, String url) {
    try {
      if (webView != null) {
        webView.loadUrl(url);
      }
    } catch (Exception e) {
      Logger.log("AppActivity:error in loadUrl");
    }
  }
  
  final void openUrl(WebView webView, String url, Runnable inRunnable, Runnable outRunnable) {
    try {
      if (SafeWebView.isExternalLink(url)) {
        Logger.log(TAG, "AppActivity.browser external");
        if (SafeWebView.isAudioUrl(url)) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(Uri.parse(url), "audio/*");
          webView.getContext().startActivity(intent);
        } else if (SafeWebView.isVideoUrl(url)) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(Uri.parse(url), "video/*");
          webView.getContext().startActivity(intent);
        } else {
          CommonUtil.openLink(webView.getContext(), url);
        }
        if (inRunnable != null) {
          inRunnable.run();
        }
      } else {
        Logger.log(TAG, "AppActivity.browser internal");
        if (outRunnable != null) {
          outRunnable.run();
        }
      }
    } catch (Exception e) {
      Logger.log(TAG, e);
    }
  }

  /**
   * Scales the close bitmap by window width over 480: on a 720-wide window a 48 px bitmap gives
   * ratio 1.5 and a 72 by 72 button at the top right. If the resource is missing, decodeStream
   * returns null and only a log line is written.
   */
  private void addCloseButton(RelativeLayout rootView) throws IOException {
    int windowWidth = AdManager.getWindowWidth(activity);
    int windowHeight = AdManager.getWindowHeight(activity);
    int targetWindowWidth = 480;
    int targetWindowHeight = 800;
    float whiRatio = (float) windowWidth / targetWindowWidth;
    float whiRatioHeight = (float) windowHeight / targetWindowHeight;
    // 关闭按钮
    Bitmap bmpClose;
    InputStream inputStream = AppActivity.class.getResourceAsStream("/res/__videosdk_close_btn");
  
    if ((bmpClose = BitmapFactory.decodeStream(inputStream)) == null) {
      Logger.log("AppActivity closeBtn not exist");
    } else {
      ImageView imageView = new ImageView(activity);
      imageView.setImageBitmap(bmpClose);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          (int) (bmpClose.getWidth() * whiRatio), (int) (whiRatio * bmpClose.getWidth()));
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      rootView.addView(imageView, params);
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // closeReason is set before finish so onDestroy can report that the close button was
          // used.
          closeReason = "1";
          activity.finish();
          Logger.log(CommonUtil.buildLogParams("close", "true"));
        }
      });
    }
    // An IOException from close propagates to onCreate, which logs it and carries on without
    // failing.
    if (inputStream != null) {
      inputStream.close();
    }
  }

  /**
   * Posted so the page's onLoaded, called off the UI thread, can use it. Hide rather than dismiss
   * keeps the dialog ready to show again on the next page start.
   */
  private void updateProgressDialog(final boolean isShow) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          if (finished) {
            Logger.log(TAG, "finished, not to show dialog");
          } else {
            if (isShow) {
              progressDialog.show();
            } else {
              progressDialog.hide();
            }
          }
        } catch (Exception e) {
          Logger.log(TAG, e);
        }
      }
    });
  }

  /**
   * finished is set before dismissing so any show request already queued is ignored.
   */
  final void cancelProgressDialog() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          finished = true;
          progressDialog.dismiss();
        } catch (Exception e) {
          Logger.log(TAG, e);
        }
      }
    });
  }

  private static Map<String, DownloaderTask> downloadTasks = new HashMap<String, DownloaderTask>();

  /**
   * Static cache from archive path to package name, shared by every instance. Only successful
   * lookups are stored, so unreadable paths are parsed again on each call.
   */
  private static Map<String, String> packageNames = new HashMap<String, String>();
  /**
   * 查看某应用是否已安装
   * @param appLoc 应用所在位置或包名
   * @param isPackageName 当前传入的是否包名
   */
  public boolean checkApkInstalled(Context context, String appLoc, boolean isPackageName) {
    // A null or empty package name, or an archive that cannot be read, gives false.
    // GET_UNINSTALLED_PACKAGES also counts apps that were removed but kept their data.
    String packageName = null;
    if (isPackageName) {
      packageName = appLoc;
    } else {
      packageName = packageNames.get(appLoc);
      if (packageName == null) {
        PackageInfo info = null;
        try {
          info = activity.getPackageManager().getPackageArchiveInfo(appLoc, 0);
        } catch (Exception e) {}
        if (info != null) {
          packageName = info.packageName;
          packageNames.put(appLoc, packageName);
        }
      }
    }
    
    boolean installed = false;
    if (packageName != null && !"".equals(packageName)) {
      try {
        context.getPackageManager().getApplicationInfo(packageName,
                PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        } catch(PackageManager.NameNotFoundException e) {
            installed = false;
        }
    }
    return installed;
  }

  public void onCreate(Bundle savedInstanceState) {
    Logger.log(TAG, "onCreate");
    try {// 各种定位环境初始化
      // Prefers the location class loaded through AdView's proxy loader. If that fails, it falls
      // back to the class bundled here.
      locationClient = (LocationClient) AdView.getProxyLoader().loadClass("com.baidu.location.LocationClient")
          .getConstructor(Context.class).newInstance(activity.getApplication());
    } catch (Exception e) {
      Logger.log("AppActivity:宿主app没有嵌入百度地图定位api");
      locationClient = new LocationClient(activity.getApplication());
    }
    try {
      // A missing or malformed extra throws, leaving hasMonitorData false and monitorHandler null,
      // so no events are sent.
      monitorData = new JSONObject(activity.getIntent().getStringExtra("monitor"));
      hasMonitorData = true;
      handlerThread.start();
      monitorHandler = new MonitorHandler(handlerThread.getLooper(), this);
    } catch (Exception e) {
      hasMonitorData = false;
    }

    // progress dialog setup
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // Must come before setContentView below, which Android requires for window features.
    activity.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);// 取消默认标题
    // progress dialog
    progressDialog = new ProgressDialog(activity);
    progressDialog.setMessage("按返回键退出");
    // Back pressed while the dialog is up, on key down only, dismisses it for good and closes the
    // activity; every other key passes through.
    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        try {
          Logger.log(TAG, "ProcessDialog", progressDialog.isShowing(), event.getAction(), webView
              .canGoBack(), keyCode, "/", KeyEvent.KEYCODE_BACK);
          if (KeyEvent.KEYCODE_BACK == keyCode && progressDialog.isShowing()
              && event.getAction() == KeyEvent.ACTION_DOWN) {
            Logger.log(TAG, "ProcessDialog BACK");
            cancelProgressDialog();
            activity.finish();
            return true;
          }
        } catch (Exception e) {
          Logger.log(TAG, e);
        }
        return false;
      }
    });
    // 浏览器view
    webView = new SafeWebView(activity, false, true);
    RelativeLayout rootView = new RelativeLayout(activity);
    rootView.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // The close button is shown unless the intent explicitly passes close=false.
    if (activity.getIntent().getBooleanExtra("close", true)) {
      try {
        addCloseButton(rootView);
      } catch (Exception e) {
        Logger.log(e);
      }
    }
    activity.setContentView(rootView);

    activity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // 使浏览器窗口充满屏幕
    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    try {
      // The SDK level comes from AdManager as a string; if it cannot be parsed, the error is
      // logged and hardware acceleration is skipped.
      if (Integer.parseInt(AdManager.getPhoneOSBuildVersionSdk()) >= Build.VERSION_CODES.HONEYCOMB) {
        activity.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
      }
    } catch (Exception e) {
      Logger.log(e);
    }

    // 添加js接口
    webView.addJavascriptInterface(new JsInterface(), "WangmengSdk");

    webView.setWebViewClient(new BaseWebViewClient() {
      @Override
      public void onLoadResource(WebView view, String url) {
        try {
          WebView.HitTestResult result = view.getHitTestResult();
          Logger.log(TAG, "onLoadResource", result, url);
          // A hit-test type above 0 means a touched element triggered this load. If such a
          // resource is external, it is handed off and the page stops loading; otherwise nothing
          // happens.
          if (result != null && result.getType() > 0) {
            openUrl(view, url,
              new Runnable() {
                public void run() {
                  webView.stopLoading();
                }
              },
              new Runnable() {
                public void run() {
                }
              });
          }
        } catch (Exception e) {
          Logger.log(TAG, e);
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        try {
          Logger.log(TAG, "shouldOverrideUrlLoading " + url);
          openUrl(view, url, null,
              new Runnable() {
                public void run() {
                  updateProgressDialog(true);
                  loadUrl(webView, url);
                }
              });
        } catch (Exception e) {
          Logger.log(TAG, e);
        }
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap bitmap) {
        super.onPageStarted(view, url, bitmap);
        // Page start is reported as message type 37, with the URL, the time in milliseconds as
        // text and the next order number.
        if (monitorHandler != null) {
          try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("obj", url);
            jsonObject.put("ts", ""+System.currentTimeMillis());
            jsonObject.put("order", eventOrder ++);
            Message message = Message.obtain();
            message.what = 37;
            message.obj = jsonObject;
            monitorHandler.sendMessage(message);
          } catch (Exception e) {
          }
        }
        try {
          Logger.log(TAG, "onPageStarted");
          updateProgressDialog(true);
        } catch (Exception e) {
          Logger.log(TAG, e);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Page finish is reported the same way as type 38.
        if (monitorHandler != null) {
          try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("obj", url);
            jsonObject.put("ts", ""+System.currentTimeMillis());
            jsonObject.put("order", eventOrder ++);
            Message message = Message.obtain();
            message.what = 38;
            message.obj = jsonObject;
            monitorHandler.sendMessage(message);
          } catch (Exception e) {
          }
        }
        try {
          Logger.log(TAG, "onPageFinished url:" + url);
          updateProgressDialog(false);
        } catch (Exception e) {
          Logger.log(TAG, e);
        }
        super.onPageFinished(view, url);
      }
    });

    // If the start URL is external, the activity finishes once it has been handed off, since there
    // is nothing to show.
    String curl = activity.getIntent().getStringExtra("curl");
    openUrl(webView, curl,
      new Runnable() {
        public void run() {
          activity.finish();
        }
      },
      new Runnable() {
        public void run() {
          updateProgressDialog(true);
          loadUrl(webView, curl);
        }
      });
  }

  /**
   * The item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected: reload, forward and
   * quit.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    // Add Menu button to go
    menu.addSubMenu(0, 0, 0, "刷新");
    menu.addSubMenu(0, 1, 0, "前进");
    menu.addSubMenu(0, 2, 0, "退出");
    return false;
  }

  /**
   * Tears down the web view and location client first, then reports type 39 with closeReason: "1"
   * after the close button, "0" otherwise.
   */
  public void onDestroy() {
    try {
      webView.setVisibility(View.GONE);
      Logger.log(TAG, "onDestroy");
      locationClient.stop();
      webView.stopLoading();
      webView.destroy();
    } catch (Exception e) {
      Logger.log(TAG, e);
    }
    if (monitorHandler != null) {
      try {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("obj", closeReason);
        jsonObject.put("ts", ""+System.currentTimeMillis());
        jsonObject.put("order", eventOrder ++);
        Message message = Message.obtain();
        message.what = 39;
        message.obj = jsonObject;
        monitorHandler.sendMessage(message);
      } catch (Exception e) {
        Logger.log(TAG, e);
      }
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    try {
      Logger.log(TAG, keyCode + "|" + event, webView.canGoBack());
      // Back walks the web view history first and closes the activity only when there is nothing
      // to go back to; both cases consume the key.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (webView.canGoBack()) {
          webView.goBack();
          return true;
        } else {
          activity.finish();
          return true;
        }
      } else if (keyCode == KeyEvent.KEYCODE_R) {
        webView.reload();
        return true;
      }
    } catch (Exception e) {
      Logger.log(TAG, e);
    }
    return false;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    try {
      switch (item.getItemId()) {
      case 0:
        webView.reload();
        break;
      case 1:
        if (webView.canGoForward()) webView.goForward();
        break;
      case 2:
        activity.finish();
          break;
      }
    } catch (Exception e) {
      Logger.log(TAG, e);
    }
    return false;
  }

  public void onPause() {
    try {
      Logger.log(TAG, "onPause");
      // Dismissing here does not set finished, so a later page start can still show the dialog.
      progressDialog.dismiss();
    } catch (Exception e) {
      Logger.log(TAG, e);
    }
  }

  public boolean onPrepareOptionsMenu(Menu menu) {
    // see if can go forward?
    menu.getItem(1).setEnabled(webView.canGoForward());
    return true;
  }
}
