/*
 * Tests DownloaderTask on the download routes chosen by dlTunnel in its extra JSON: 0 queues on
 * the system DownloadManager, 1 fetches the file itself and 3 uses the resumable helper, all
 * against a LocalServer serving a 50000-byte body. Each route keeps a per-package state "dl" in
 * the "__sdk_remote_dl" preferences under the "pkgs" JSON, which the tests see as 1 once queued, 3
 * on success and 4 on failure or removal. Completion is detected by the installer intent that
 * awaitStartedActivity waits for, a helper ResumableDownloadTest also uses.
 */
package com.baidu.wangmeng.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.DownloadListener;

import com.baidu.wangmeng.remote.util.CommonUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTaskTest {
	static final String APK = "application/vnd.android.package-archive";
	/**
	 * Filled by setUp with a repeating 0..255 ramp, so a copy that starts at the wrong offset
	 * differs from it unless the shift is a multiple of 256.
	 */
	final byte[] body = new byte[50000];
	Application app;
	LocalServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Files go under external storage's bddownload folder, so storage is reported mounted
		// before any task is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) i;
		}
		server = new LocalServer(body);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Creates the task as a download ad's click does and calls its download listener as the WebView would. */
	DownloaderTask click(String url, int dlTunnel, long contentLength) throws Exception {
		// adid 7 and an empty originUrl, with dlTunnel choosing the route under test.
		String extra = new JSONObject().put("adid", 7).put("originUrl", "").put("dlTunnel", dlTunnel).toString();
		DownloaderTask task = new DownloaderTask(app, url, "Game", "com.game", extra);
		DownloadListener listener = shadowOf(task.webView).getDownloadListener();
		// Reports the URL as an APK download with the given length, as the WebView would once it
		// met the download.
		listener.onDownloadStart(url, "agent", "", APK, contentLength);
		return task;
	}

	/** Idles the main looper until an activity is started, as the installer is. */
	public static Intent awaitStartedActivity(Context context) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 s, idling the main looper each round so work posted
		// back from download threads runs; the intent is read from the application's shadow, where
		// starts through the application context are recorded.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no activity started");
	}

	static JSONObject recorded(Context context, String packageName) throws Exception {
		// getJSONObject throws JSONException when the package has no record yet.
		return new JSONObject(context.getSharedPreferences("__sdk_remote_dl", 0).getString("pkgs", "{}"))
				.getJSONObject(packageName);
	}

	@Test
	public void systemRouteQueuesTheFileAndOpensTheInstallerOnSuccess() throws Exception {
		String url = server.url("/system.apk");
		click(url, 0, body.length);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/bddownload/"
				+ CommonUtil.toFileKey(url) + ".apk", shadowOf(request).getDestination().getPath());
		assertEquals(1, recorded(app, "com.game").getInt("dl"));

		// Marking the queued request successful is what leads the task to start the installer and
		// move the state from 1 to 3.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Intent install = awaitStartedActivity(app);
		assertEquals(APK, install.getType());
		assertTrue(install.getData().getPath().endsWith(CommonUtil.toFileKey(url) + ".apk"));
		assertEquals(3, recorded(app, "com.game").getInt("dl"));
	}

	@Test
	public void systemRouteFailureOrRemovalShowsItsReasonAndRecordsState4() throws Exception {
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Both paths share the com.game record, so each round waits for dl 4 again; task.notifId
		// is the DownloadManager id of that round's request.
		for (String path : new String[] { "/failing.apk", "/removed.apk" }) {
			DownloaderTask task = click(server.url(path), 0, body.length);
			if (path.equals("/failing.apk")) {
				shadowOf(shadowOf(dm).getRequest(task.notifId)).setStatus(DownloadManager.STATUS_FAILED);
			} else {
				dm.remove(task.notifId);
			}
			// Polls up to 200 times at 50 ms until the state reaches 4, idling the main looper so
			// the failure handling can run.
			for (int i = 0; i < 200 && recorded(app, "com.game").getInt("dl") != 4; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			assertEquals(path, 4, recorded(app, "com.game").getInt("dl"));
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
		}
	}

	@Test
	public void ownRouteFetchesAUrlWithNoExtensionAsApkAndARepeatedClickOpensIt() throws Exception {
		String url = server.url("/own/get?id=9");
		click(url, 1, body.length);
		Intent install = awaitStartedActivity(app);
		File file = new File(install.getData().getPath());
		// The URL has no extension, yet the saved file still gets toFileKey(url) plus ".apk", with
		// the exact body bytes.
		assertEquals(CommonUtil.toFileKey(url) + ".apk", file.getName());
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertEquals(3, recorded(app, "com.game").getInt("dl"));

		new DownloaderTask(app, url, "Game", "com.game", "{\"dlTunnel\":1}");
		// A second task for an already downloaded URL starts the installer at once, without
		// awaiting or idling.
		assertEquals(file.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void resumableRouteDownloadsThroughTheHelperAndOpensTheInstaller() throws Exception {
		String url = server.url("/resumable.apk");
		File file = new File("/mnt/sdcard/bddownload/" + CommonUtil.toFileKey(url) + ".apk");
		// The resumable route writes to this fixed path, so any file left by an earlier run is
		// removed first and again in finally.
		file.delete();
		try {
			click(url, 3, body.length);
			Intent install = awaitStartedActivity(app);
			assertEquals(file.getPath(), install.getData().getPath());
			assertArrayEquals(body, Files.readAllBytes(file.toPath()));
			assertEquals(3, recorded(app, "com.game").getInt("dl"));
		} finally {
			file.delete();
		}
	}

	@Test
	public void repeatedClickSaysItIsDownloadingThenOpensTheFinishedFile() throws Exception {
		String url = server.url("/repeat.apk");
		new DownloaderTask(app, url, "Game", "com.game", "{\"dlTunnel\":0}");
		new DownloaderTask(app, url, "Game", "com.game", "{\"dlTunnel\":0}");
		// A second click on the same URL while the first system download is pending shows the
		// "downloading" toast instead of queueing again.
		assertEquals("此应用正在下载", ShadowToast.getTextOfLatestToast());

		String fileKey = CommonUtil.toFileKey(url);
		File file = new File(Environment.getExternalStorageDirectory(), "bddownload/" + fileKey + ".apk");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
		// With the file on disk and its key marked finished, the third click opens the installer
		// for that file straight away.
		DownloaderTask.setDownloadStatus(fileKey, true);
		new DownloaderTask(app, url, "Game", "com.game", "{\"dlTunnel\":0}");
		assertEquals(file.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
	}
}
