/*
 * Checks the app's update flow through APKDownLoader.checkVersion against the served world: the
 * offer dialog, the download, the install intent, the version_update preferences record, and the
 * failure toasts. world copies the world into the cache dir with one string replaced in world.json
 * and restarts the server, so a test can change the served version or package name. dialog waits
 * for an alert to show, click presses its positive button and idles, and started waits for the
 * file_downloaded flag and then pops the next started intent.
 */
package com.hf.rain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.hf.rain.apkdownload.APKDownLoader;
import com.hf.rain.apkdownload.MyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;
import standin.StandInServer;

public class UpdateTest extends WorldTest {

	/**
	 * A bare Activity, so only the checks this file starts take place.
	 */
	private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	private static SharedPreferences record() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("version_update", Context.MODE_PRIVATE);
	}

	/** The shown dialog's message, after settling until a dialog shows. */
	private static String dialog() {
		AppHost.settle(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void click() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The newest intent started, once a download is recorded. */
	private static Intent started(Activity a) {
		AppHost.settle(10, () -> record().getBoolean("file_downloaded", false));
		return shadowOf(a).getNextStartedActivity();
	}

	private String check() {
		new APKDownLoader(act).checkVersion(APKDownLoader.CheckType.MAIN);
		return dialog();
	}

	/** Restarts the server on a copy of the world with `from` replaced by `to` in world.json. */
	private File world(String from, String to) throws Exception {
		File w = new File(RuntimeEnvironment.getApplication().getCacheDir(), "world");
		// Each call copies over the previous copy, so only the latest replacement is served.
		FileUtils.copyDirectory(WORLD, w);
		File json = new File(w, "world.json");
		FileUtils.write(json, FileUtils.readFileToString(json, StandardCharsets.UTF_8).replace(from, to), StandardCharsets.UTF_8);
		server.stop();
		server = StandInServer.start(w);
		return w;
	}

	@Test
	public void startOffersTheNewVersionAndInstallsTheServedFile() throws Exception {
		// With external storage mounted, the package is saved there, as checked below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity a = startApp(31.2304, 121.4737);
		assertEquals("新版本2.0：修正已知问题", dialog());
		click();
		Intent install = started(a);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertTrue(apk.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertTrue(FileUtils.contentEquals(new File(WORLD, "rain_update.apk"), apk));
	}

	@Test
	public void noNewerVersionClearsTheRecord() throws Exception {
		world("\"version\":2", "\"version\":1");
		// Prefills the record so that the test can see it cleared.
		record().edit().putBoolean("file_downloaded", true).putString("file_path", "/x").commit();
		new APKDownLoader(act).checkVersion(APKDownLoader.CheckType.MAIN);
		assertTrue(AppHost.settle(10, () -> !record().getBoolean("file_downloaded", true)));
		assertEquals("", record().getString("file_path", null));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void recordedWholeFileOffersInstallTruncatedOffersDownload() throws Exception {
		check();
		click();
		File apk = new File(started(act).getData().getPath());
		// Without mounted storage, the package goes to the app's files dir.
		assertEquals(new File(act.getFilesDir(), "rain_update.apk"), apk);
		assertEquals("新版本已下载完成，是否立即安装？", check());
		click();
		assertEquals(apk, new File(started(act).getData().getPath()));
		// Overwriting the file with one byte means it no longer matches the recorded download, so
		// a fresh download is offered.
		FileUtils.write(apk, "x", StandardCharsets.UTF_8);
		assertEquals("新版本2.0：修正已知问题", check());
	}

	@Test
	public void aPackageFromAnEarlierOfferIsNotInstalled() throws Exception {
		check();
		click();
		started(act);
		// The served name changes, so the file from the earlier offer must not be offered for
		// install.
		world("rain_update.apk", "rain_update3.apk");
		assertEquals("新版本2.0：修正已知问题", check());
	}

	@Test
	public void failedDownloadsSayDownloadError() throws Exception {
		File w = world("rain_update.apk", "e.apk");
		// While isLoading is set, the click gives the toast that a download is in progress.
		MyApplication.isLoading = true;
		check();
		click();
		MyApplication.isLoading = false;
		assertEquals("正在下载新版本，请稍候", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 2; i++) { // e.apk missing: server error; then empty: sent with no length
			check();
			click();
			assertTrue(AppHost.settle(10, () -> "下载失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast())));
			ShadowToast.reset();
			// The second pass finds the file present but empty.
			new File(w, "e.apk").createNewFile();
		}
	}
}
