package com.hf.rain;

import android.os.AsyncTask;
import android.support.v4.view.ViewPager;

import com.hf.rain.activity.RainActivity;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppHost;
import standin.StandInServer;

/** Starts the stand-in server on the tests' small world; starts the app as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class WorldTest {

	protected static final File WORLD = new File("src/test/resources/world");

	protected StandInServer server;

	@Before
	public void startWorld() throws Exception {
		server = StandInServer.start(WORLD);
	}

	@After
	public void stopWorld() throws Exception {
		server.stop();
		// Each RainActivity queues its 2 s splash task on AsyncTask's serial executor, ahead of the
		// pages' fetches: the queue is drained so that it does not hold up the next test.
		FutureTask<Void> drained = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(drained);
		drained.get(60, TimeUnit.SECONDS);
	}

	/** RainActivity located at lat, lng, settled until page 0 is shown. */
	protected RainActivity startApp(double lat, double lng) {
		AppHost.locate(lat, lng);
		RainActivity activity = Robolectric.buildActivity(RainActivity.class).setup().get();
		AppHost.settle(10, () -> {
			ViewPager pager = activity.findViewById(R.id.vPager);
			return pager.getAdapter() != null && pager.getChildCount() > 0;
		});
		return activity;
	}
}
