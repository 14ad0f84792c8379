/*
 * Stand-in for the Android device that hosts the app: the README's start command runs this under
 * Robolectric (mvn -B -q test -Dtest=AppHost). It starts the stand-in server on stubs/data, gives the
 * device the fix in system property host.location ("lat,lng"), launches RainActivity as the launcher
 * does, lets it settle and prints what the screen shows.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hf.rain.activity.RainActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	/** Gives the device a network fix at lat, lng. */
	public static void locate(double lat, double lng) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
	}

	/**
	 * Runs the main looper and lets background threads work, until done holds or seconds pass.
	 * Returns whether done held.
	 */
	public static boolean settle(double seconds, BooleanSupplier done) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (done != null && done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return done == null;
	}

	/** The texts a person sees in the view tree, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view == null || !view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	private static MenuDrawer drawer(View view) {
		if (view instanceof MenuDrawer) {
			return (MenuDrawer) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			MenuDrawer drawer = drawer(((ViewGroup) view).getChildAt(i));
			if (drawer != null) {
				return drawer;
			}
		}
		return null;
	}

	/** Prints the screen of activity, the dialogs shown over it and the last toast. */
	public static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
		View screen = activity.getWindow().getDecorView();
		// A closed drawer lies behind the content: only the content is seen.
		MenuDrawer drawer = drawer(screen);
		System.out.print(texts(drawer == null || drawer.isMenuVisible() ? screen : drawer.getContentContainer()));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("-- dialog:");
				System.out.print(texts(dialog.getWindow().getDecorView()));
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(new File("stubs/data"));
		try {
			String[] fix = System.getProperty("host.location", "31.2304,121.4737").split(",");
			locate(Double.parseDouble(fix[0].trim()), Double.parseDouble(fix[1].trim()));
			ActivityController<RainActivity> controller = Robolectric.buildActivity(RainActivity.class).setup();
			settle(6, null);
			print(controller.get());
		} finally {
			server.stop();
		}
	}
}
