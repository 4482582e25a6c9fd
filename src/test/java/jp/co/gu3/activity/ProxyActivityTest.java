/*
 * Drives ProxyActivity through Robolectric and checks what the ActivityController does with the
 * events it receives: which proxies it registers from manifest meta-data, that each event reaches
 * the static method of the same name, how it handles proxies that lack a method or are added
 * twice, and which activity counts as current. The recording classes, the controller's registry
 * and its current activity are all static, so state carries over between tests and each test
 * clears or resets what it asserts on.
 */
package jp.co.gu3.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lormeZo.game.nintsuku.NintsukuProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {
	/** A proxy that records each event it receives and its arguments. */
	public static class Recorder {
		/**
		 * Shared by all tests as static state; clear() empties both lists before each test.
		 */
		static final List<String> calls = new ArrayList<String>();
		static final List<Object> args = new ArrayList<Object>();
		static void record(String name, Object... values){ calls.add(name); args.addAll(Arrays.asList(values)); }
		public static void onCreate(Bundle b){ record("onCreate", b); }
		public static void onStart(){ record("onStart"); }
		public static void onResume(){ record("onResume"); }
		public static void onPause(){ record("onPause"); }
		public static void onStop(){ record("onStop"); }
		public static void onRestart(){ record("onRestart"); }
		public static void onDestroy(){ record("onDestroy"); }
		public static void onBackPressed(){ record("onBackPressed"); }
		public static void onSaveInstanceState(Bundle b){ record("onSaveInstanceState", b); }
		public static void onRestoreInstanceState(Bundle b){ record("onRestoreInstanceState", b); }
		/**
		 * Records only the orientation, so a test can compare it with an int rather than with a
		 * whole Configuration.
		 */
		public static void onConfigurationChanged(Configuration c){ record("onConfigurationChanged", c.orientation); }
		public static void onActivityResult(int request, int result, Intent data){ record("onActivityResult", request, result, data); }
	}
	/** Two proxies, each lacking the other's event: whichever runs first, one event meets a missing method first. */
	public static class StartOnly { static int starts; public static void onStart(){ starts++; } }
	public static class StopOnly { static int stops; public static void onStop(){ stops++; } }

	@Before
	public void clear(){
		Recorder.calls.clear();
		Recorder.args.clear();
	}

	/** Starts ProxyActivity from the manifest, its meta-data extended by the given keys naming proxies. */
	private org.robolectric.android.controller.ActivityController<ProxyActivity> start(String... proxyKeys){
		// Changes the package manager's live package info for every activity of the app's package
		// before the activity is built, so the controller reads the added keys in its onCreate;
		// each activity must already have a meta-data bundle.
		for(ActivityInfo info : shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.callero.kaburincreator").activities){
			for(String key : proxyKeys){
				info.metaData.putString(key, "activity.proxy");
			}
		}
		// setup() runs create, start, postCreate, resume and visible, so a proxy named here
		// already receives onCreate, onStart and onResume.
		return Robolectric.buildActivity(ProxyActivity.class).setup();
	}

	@Test
	public void startRegistersManifestProxiesAndCallsTheirOnCreate(){
		ProxyActivity activity = start(Recorder.class.getName()).get();
		assertSame(activity, ActivityController.getCurrentActivity());
		assertTrue(ActivityController.instance.proxies.contains(NintsukuProxy.class));
		assertEquals(Arrays.asList("onCreate", "onStart", "onResume"), Recorder.calls);
	}

	@Test
	public void metaDataKeyNamingNoClassIsLoggedAndSkipped(){
		start("no.such.ProxyClass", Recorder.class.getName());
		assertTrue(Recorder.calls.contains("onCreate"));
		assertTrue(ActivityController.instance.proxies.contains(NintsukuProxy.class));
		// The unknown class name must be logged under the ActivityProxy tag with the name as the
		// message, and the valid key after it must still be registered.
		assertTrue(ShadowLog.getLogsForTag("ActivityProxy").stream().anyMatch(l -> "no.such.ProxyClass".equals(l.msg)));
	}

	@Test
	public void newIntentReachesNintsukuProxyAndTheNewestWins(){
		var controller = start();
		Intent first = new Intent("first"), second = new Intent("second");
		controller.newIntent(first);
		// Each new intent replaces the stored one and sets the change flag; the second call shows
		// that the stored intent is the newest one, not the first.
		assertTrue(NintsukuProxy.isChangeIntent());
		assertSame(first, NintsukuProxy.getNewIntent());
		controller.newIntent(second);
		assertSame(second, NintsukuProxy.getNewIntent());
	}

	@Test
	public void lifecycleEventsReachTheSameNamedProxyMethods(){
		var controller = start(Recorder.class.getName());
		ProxyActivity activity = controller.get();
		// Drops the onCreate, onStart and onResume from setup, so the list holds only the events
		// triggered below.
		clear();
		Bundle saved = new Bundle();
		Intent data = new Intent("data");
		activity.startActivityForResult(new Intent("pick"), 7);
		shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, data);
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		// Android runs onStart after onRestart, which is why onStart sits between onRestart and
		// onRestoreInstanceState in the expected list.
		controller.pause().saveInstanceState(saved).stop().restart().restoreInstanceState(saved).resume();
		activity.onBackPressed();
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("onActivityResult", "onConfigurationChanged", "onPause", "onSaveInstanceState",
				"onStop", "onRestart", "onStart", "onRestoreInstanceState", "onResume", "onBackPressed",
				"onPause", "onStop", "onDestroy"), Recorder.calls);
		// Arguments come from onActivityResult (7, RESULT_OK, data), then the orientation, then
		// the same Bundle for save and for restore; events with no arguments add nothing.
		assertEquals(Arrays.asList(7, Activity.RESULT_OK, data, Configuration.ORIENTATION_LANDSCAPE, saved, saved), Recorder.args);
	}

	@Test
	public void proxyWithoutTheEventIsSkippedAndOthersStillRun(){
		var controller = start();
		StartOnly.starts = 0;
		StopOnly.stops = 0;
		ActivityController.addProxy(StartOnly.class);
		ActivityController.addProxy(StopOnly.class);
		// onPause reaches neither proxy, onStop reaches only StopOnly, onRestart reaches neither,
		// and the onStart that follows onRestart reaches only StartOnly, so each counter ends at
		// exactly one.
		controller.pause().stop().restart();
		assertEquals(1, StartOnly.starts);
		assertEquals(1, StopOnly.stops);
	}

	@Test
	public void addedProxyGetsLaterEventsOnceEvenIfAddedTwice(){
		var controller = start();
		ActivityController.addProxy(Recorder.class);
		// The second add must not register another copy, and because Recorder joins after setup,
		// no onCreate, onStart or onResume is expected.
		ActivityController.addProxy(Recorder.class);
		controller.pause();
		assertEquals(Arrays.asList("onPause"), Recorder.calls);
	}

	@Test
	public void proxyAddedBeforeOnCreateGetsItWhenTheActivityHasNoMetaData(){
		// A plain Activity has no proxy meta-data, so the controller is built by hand and its
		// onCreate is called directly; the Recorder added beforehand must still receive that
		// onCreate with the same Bundle.
		ActivityController controller = new ActivityController(Robolectric.buildActivity(Activity.class).get());
		ActivityController.addProxy(Recorder.class);
		Bundle saved = new Bundle();
		controller.onCreate(saved);
		assertEquals(Arrays.asList("onCreate"), Recorder.calls);
		assertEquals(Arrays.asList(saved), Recorder.args);
	}

	@Test
	public void currentActivityIsTheRunningOneUntilAnotherIsSet(){
		ProxyActivity activity = start().get();
		assertSame(activity, ActivityController.getCurrentActivity());
		Activity other = Robolectric.buildActivity(Activity.class).get();
		ActivityController.setCurrentActivity(other);
		assertSame(other, ActivityController.getCurrentActivity());
	}

	@Test
	public void runOnMainThreadRunsTheWorkOnTheMainThread() throws Exception {
		start();
		final List<Thread> ranOn = new ArrayList<Thread>();
		Thread worker = new Thread(() -> ActivityController.runOnMainThread(() -> ranOn.add(Thread.currentThread())));
		worker.start();
		worker.join();
		// Joining the worker only ensures the work was posted; idling the main looper runs it, and
		// the assert then checks which thread it ran on.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), ranOn);
	}

	@Test
	public void c2dMessagePermissionIsDeclaredWithSignatureLevelAndUsed() throws Exception {
		assertEquals(com.callero.kaburincreator.Manifest.permission.C2D_MESSAGE,
				com.callero.kaburincreator.resources.Manifest.permission.C2D_MESSAGE);
		Activity activity = start().get();
		PackageManager pm = activity.getPackageManager();
		PermissionInfo info = pm.getPermissionInfo(com.callero.kaburincreator.Manifest.permission.C2D_MESSAGE, 0);
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
		assertTrue(Arrays.asList(pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
				.contains(com.callero.kaburincreator.Manifest.permission.C2D_MESSAGE));
	}
}
