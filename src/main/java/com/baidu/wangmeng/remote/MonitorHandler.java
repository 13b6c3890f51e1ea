/*
 * Sends one monitoring report per message on the looper it was built with, which AppActivity runs
 * on its own HandlerThread. Each message holds a JSONObject with obj, ts and order. These are
 * merged with the owner's monitorData, sorted by key, encoded into a query string that starts with
 * type=msg.what, and signed into vd from the values in key order plus a fixed trailing token. The
 * request goes out over HttpURLConnection, and only the response code is logged.
 */
package com.baidu.wangmeng.remote;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.wangmeng.remote.util.CommonUtil;
import com.baidu.wangmeng.remote.util.Logger;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

class MonitorHandler extends Handler {

  AppActivity owner;

  MonitorHandler(Looper looper, AppActivity owner) {
    super(looper);
    this.owner = owner;
  }

  @Override
  public void handleMessage(Message msg) {
    //抽取body part
    Logger.log("AppActivity.handleMessage threadid:"+Thread.currentThread().getId());
    // msg.obj must be a JSONObject, otherwise the cast throws outside any catch. A missing order
    // becomes "-1".
    JSONObject jsonObject = (JSONObject) msg.obj;
    String msgContext = jsonObject.optString("obj");
    String ts = jsonObject.optString("ts");
    String eventOrder = jsonObject.optString("order", "-1");
    
    StringBuilder headerParts = new StringBuilder("type=" + msg.what + "&");
    // The TreeMap sorts keys, so query and signature order is fixed. For monitorData {b:"2",
    // a:"1"}, keys go a, b, obj, order, ts, and the signed string is 1,2,obj,order,ts, then the
    // token.
    Map<String, String> allValue = new TreeMap<String, String>();
    //TreeMap按照key的字母顺序, 因此监控参数按字母顺序, 而签名是将参数的value
    StringBuilder signedValues = new StringBuilder();
    try {
      Iterator<String> keys = owner.monitorData.keys();
      while (keys.hasNext()) {
        try {
          String key = keys.next();
          if (key != null && !key.equals("")) {
            allValue.put(key, owner.monitorData.optString(key));
          }
        } catch (Exception e) {
          Logger.log(e);
        }
      }
    } catch (Exception e) {
      Logger.log(e);
    }
    // Written after monitorData, so these event fields replace any monitorData keys of the same
    // name.
    allValue.put("obj", msgContext);
    allValue.put("ts", ts);
    allValue.put("order", eventOrder);
    for (String key : allValue.keySet()) {
      String value = allValue.get(key);
      // Null values are left out of both the query and the signed string, so the two stay in step.
      if (key != null && value != null) {
        key = CommonUtil.encodeValue(key);
        value = CommonUtil.encodeValue(value);
        
        headerParts.append(key + "=" + value + "&");
        signedValues.append(value + ",");
      }
    }
    signedValues.append("mobads,");
    String vd = CommonUtil.computeSign(signedValues.toString());
    //header结束
    Logger.log("AppActivity.handleMessage.allValue:"+signedValues);
    headerParts.append("vd=" + vd + "&");
    
    
    try {
      String request = "http://monitor-logs.example/dz.zb?" + headerParts.toString();
      Logger.log("AppActivity.handleMessage.request:"+request);
      // Any failure, including timeouts, is only logged; the event is dropped without a retry.
      HttpURLConnection connection = CommonUtil.openConnection(owner.activity, request, 40000, 60000);
      connection.connect();
      Logger.log("AppActivity.handleMessage.get.response:" + connection.getResponseCode());
      connection.disconnect();
    } catch (Exception e) {
      Logger.log("AppActivity.handleMessage:", e);
    }
  }
}
