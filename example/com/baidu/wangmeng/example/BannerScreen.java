package com.baidu.wangmeng.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.wangmeng.remote.AdSize;
import com.baidu.wangmeng.remote.AdView;

/**
 * A host screen with a 20:3 banner at the top of its layout.
 */
public class BannerScreen extends Activity {
	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		adView = new AdView(this, null, AdSize.SIZE_20x3.getValue(), "example-banner");
		adView.setListener(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Log.i("BannerScreen", "ad message " + msg.what + ": " + msg.obj);
				return true;
			}
		});
		layout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		TextView content = new TextView(this);
		content.setText("The host app's content");
		layout.addView(content);
		setContentView(layout);
	}
}
