package com.baidu.wangmeng;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The host app's activity: it creates the remote activity named by the intent extra
 * remote_activity and hands it the activity's calls.
 */
public class AppActivity extends Activity {
	private com.baidu.wangmeng.remote.AppActivity remote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			remote = (com.baidu.wangmeng.remote.AppActivity) Class
					.forName(getIntent().getStringExtra("remote_activity"))
					.getConstructor(Activity.class).newInstance(this);
		} catch (Exception e) {
			finish();
			return;
		}
		remote.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		remote.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return remote.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return remote.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return remote.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (remote != null) {
			remote.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		if (remote != null) {
			remote.onDestroy();
		}
		super.onDestroy();
	}
}
