/*
 * Tests AdSdkHelper.startDownload's resumable downloads into one fixed file under
 * /mnt/sdcard/bddownload, served by a LocalServer with a 40000-byte body. It checks resuming from
 * bytes already on disk, restarting when the server ignores Range, opening an already finished
 * file without a fetch, and replacing a stalled task. Completion is seen as the installer intent
 * that DownloaderTaskTest.awaitStartedActivity waits for, and state is read back from the
 * "__sdk_remote_dl" preferences.
 */
package com.baidu.wangmeng.remote.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.baidu.wangmeng.remote.LocalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.baidu.wangmeng.remote.DownloaderTaskTest.awaitStartedActivity;

@RunWith(RobolectricTestRunner.class)
public class ResumableDownloadTest {
	final byte[] body = new byte[40000];
	final File file = new File("/mnt/sdcard/bddownload/resume-test.apk");
	Application app;
	LocalServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < body.length; i++) {
			// Bytes i * 7, a pattern distinct from a zero-filled file, so a stale prefix on disk
			// fails the comparison.
			body[i] = (byte) (i * 7);
		}
		server = new LocalServer(body);
		file.getParentFile().mkdirs();
		file.delete();
	}

	@After
	public void tearDown() {
		server.stop();
		file.delete();
	}

	void start(String url) {
		// Passes only the file name with the body's full length; the installer path asserted later
		// shows the file lands at the fixed path.
		AdSdkHelper.startDownload(app, body.length, url, file.getName(), "Game", "com.resume", 9,
				false, true, false, 0);
	}

	@Test
	public void resumesAStoppedDownloadFromItsBytesOnDiskAndRecordsTheState() throws Exception {
		String url = server.url("/partial.apk");
		Files.write(file.toPath(), Arrays.copyOf(body, 15000));
		JSONObject stopped = new JSONObject().put("dl", 1).put("url", url).put("pkg", "com.resume")
				.put("name", file.getName());
		app.getSharedPreferences("__sdk_remote_dl", 0).edit()
				.putString("pkgs", new JSONObject().put("com.resume", stopped).toString()).commit();
		start(url);
		assertEquals(file.getPath(), awaitStartedActivity(app).getData().getPath());
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		// The resume asks for the bytes after those on disk, and the finished file must match the
		// body exactly.
		assertTrue(server.requests.contains("GET /partial.apk bytes=15000-"));

		JSONObject recorded = DownloadHelper.getDownloadInfo(app, "com.resume");
		// Success rewrites the record to dl 3 and keeps its url, pkg and name.
		assertEquals(3, recorded.getInt("dl"));
		assertEquals(url, recorded.getString("url"));
		assertEquals("com.resume", recorded.getString("pkg"));
		assertEquals(file.getName(), recorded.getString("name"));
	}

	@Test
	public void startsAgainFromZeroWhenTheServerIgnoresRange() throws Exception {
		server.honourRange = false;
		// The server answers the ranged request with the whole body and a 200, so the 15000 zero
		// bytes must be discarded rather than appended to.
		Files.write(file.toPath(), new byte[15000]);
		start(server.url("/norange.apk"));
		awaitStartedActivity(app);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aFinishedFileFoundAgainOpensTheInstallerWithoutFetching() throws Exception {
		String url = server.url("/finished.apk");
		start(url);
		awaitStartedActivity(app);
		server.requests.clear();
		start(url);
		Intent install = awaitStartedActivity(app);
		assertEquals(file.getPath(), install.getData().getPath());
		// The second start finds the finished file and opens the installer without any request to
		// the server.
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void aStalledTaskIsResetAndLoadedAgain() throws Exception {
		String url = server.url("/stalled.apk");
		AdSdkHelper.init(app);
		CountDownLatch never = new CountDownLatch(1);
		ExecutorService blocked = Executors.newSingleThreadExecutor();
		// Occupies the executor's only thread until the end of the test, so the task begun on it
		// never runs.
		blocked.execute(() -> {
			try {
				never.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		DownloadState stalled = new DownloadState(url, body.length, file.getPath(), blocked, app,
				AdSdkHelper.handler);
		stalled.begin();
		// Sets the last progress time 61 s back, so the task looks idle for over a minute.
		stalled.lastTime = System.currentTimeMillis() - 61000;
		AdSdkHelper.tasks.put(url, stalled);
		AdSdkHelper.packageNames.put(url, "com.resume");
		AdSdkHelper.fileNames.put(url, file.getName());
		// The stalled state is registered in the helper's tables as a real download would be, so
		// startDownload meets it as the running task for this URL.
		AdSdkHelper.updateProgress(0, stalled, url);

		start(url);
		awaitStartedActivity(app);
		// The stalled state must be replaced by a new task that completes the file and clears the
		// package's downloading flag.
		assertNotSame(stalled, AdSdkHelper.tasks.get(url));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertFalse(AdSdkHelper.isDownloading("com.resume"));
		// Releases the blocked thread so the executor can shut down.
		never.countDown();
		blocked.shutdown();
	}
}
