/*
 * Tests the platform helpers under Robolectric: RavDevice connectivity and call or web actions,
 * the launcher, maps and messaging intents, AdapterIconCache loading and eviction alongside
 * RavLruCache, RavImageView loading from a LoopbackServer, the RavImageButton pressed image,
 * scroll tracking, and RavGpsHandler reacting to provider changes and simulated fixes. Started
 * intents are read back one at a time from the Robolectric shadow of the activity or the
 * application. Asynchronous work is awaited with Loopers.waitFor, or the main looper is idled
 * until queued callbacks have run.
 */
package uk.co.obvetia.ravlib.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import uk.co.obvetia.ravlib.Loopers;
import uk.co.obvetia.ravlib.LoopbackServer;
import uk.co.obvetia.ravlib.common.mapping.RavLocationPoint;
import uk.co.obvetia.ravlib.platform.RavDevice;
import uk.co.obvetia.ravlib.platform.network.RavError;
import uk.co.obvetia.ravlib.platform.porting.RavArrayList;
import uk.co.obvetia.ravlib.platform.porting.RavBitmap;
import uk.co.obvetia.ravlib.platform.porting.RavLruCache;
import uk.co.obvetia.ravlib.platform.positioning.RavGpsHandler;
import uk.co.obvetia.ravlib.platform.positioning.RavGpsListener;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavAppLauncher;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavGoogleMaps;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndViewsTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Built through setup(), so the activity is created, started and resumed before each test, and
	 * every intent it starts is queued on its shadow.
	 */
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Takes the next queued intent and returns "action data"; it throws if nothing was started.
	 */
	private String next()
	{
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		return intent.getAction() + " " + intent.getDataString();
	}

	/**
	 * Encodes a solid red bitmap of the given size as PNG bytes.
	 */
	private static byte[] png(int aWidth, int aHeight)
	{
		Bitmap bitmap = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void deviceActionsAndConnectivity()
	{
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(RavDevice.isNetworkConnected());
		// With no active network the check turns false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(RavDevice.isNetworkConnected());

		// The number and the extension are joined with a comma, giving tel:0123,45; the call
		// starts on the application, so its shadow is read, not the activity's.
		assertTrue(RavDevice.startPhonecall(context, "0123", "45"));
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0123,45", call.getDataString());
		RavDevice.openWebPage("http://example.com/", mActivity);
		assertEquals(Intent.ACTION_VIEW + " http://example.com/", next());
	}

	@Test
	public void launchersStartTheirIntents() throws Exception
	{
		// The spaces around the number are trimmed.
		RavAppLauncher.launchPhoneDialer(" 999 ", mActivity);
		assertEquals(Intent.ACTION_DIAL + " tel:999", next());
		RavAppLauncher.launchGooglePlayStore(mActivity, "a.b");
		assertEquals(Intent.ACTION_VIEW + " market://details?id=a.b", next());
		RavAppLauncher.launchToWebPage("http://example.com/", mActivity);
		assertEquals(Intent.ACTION_VIEW + " http://example.com/", next());

		Locale before = Locale.getDefault();
		// In the German locale the decimal separator is a comma, so the expected URLs with points
		// show that coordinates are formatted without the default locale; the finally block
		// restores the old locale for other tests.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			RavGoogleMaps.launchGoogleMapsWithPoint(new RavLocationPoint(51.5, -0.125), "Here", 12, mActivity);
			// Coordinates use six decimals, the label follows in parentheses, and the zoom
			// argument 12 becomes z=12.
			assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?q=51.500000,-0.125000(Here)&z=12", next());
			RavGoogleMaps.launchGoogleMapsDirections(RavGoogleMaps.EGoogleDirectionsWalking, new RavLocationPoint(1, 2), mActivity);
			assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?f=d&daddr=1.000000,2.000000&dirflg=w", next());
		}
		finally
		{
			Locale.setDefault(before);
		}

		assertTrue(RavMessaging.sendSmsTo("07700900123", "hi", mActivity));
		Intent sms = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("07700900123", sms.getStringExtra("address"));
		assertEquals("hi", sms.getStringExtra("sms_body"));
		assertTrue(RavMessaging.sharePlainText("text", mActivity));
		assertEquals("text", shadowOf(mActivity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// A plain String in place of an activity makes the call return false.
		assertFalse(RavMessaging.sendEmailTo("a@b.c", "t", "b", "not an activity"));
		// An e-mail app that takes text types is found.
		ComponentName mail = new ComponentName("mail.test", "mail.test.Compose");
		shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/*");
		shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(mail, filter);
		// After this, Robolectric throws ActivityNotFoundException when no activity matches a
		// started intent, so the send succeeds only because of the filter registered above.
		shadowOf(mActivity.getApplication()).checkActivities(true);
		assertTrue(RavMessaging.sendEmailTo("a@b.c", "t", "<b>b</b>", mActivity));
	}

	@Test
	public void iconsLoadedScaledAndEvicted() throws Exception
	{
		final List<String> loaded = new ArrayList<String>();
		final List<String> flushed = new ArrayList<String>();
		// 1 << 20 is 1048576, passed as the cache size.
		AdapterIconCache cache = new AdapterIconCache(1 << 20, new AdapterIconCache.AdapterIconCacheListener()
		{
			public void cacheItemLoaded(RavBitmap aBitmap, String aPath, Object aObject) { loaded.add(aPath + " " + aBitmap.getWidth() + "x" + aBitmap.getHeight()); }
			public void cacheItemFlushed(String aItem) { flushed.add(aItem); }
		});
		cache.setMaxIconDimsPx(32);
		String[] paths = new String[4];
		for (int i = 0; i < paths.length; i++)
		{
			File file = mTemp.newFile("icon" + i + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) { out.write(png(64, 32)); }
			paths[i] = file.getPath();
			cache.loadBitmap(paths[i], null);
		}
		// The path counts as cached or queued as soon as it is requested, before its load
		// finishes.
		assertTrue(cache.isCachedOrQueued(paths[3]));
		Loopers.waitFor(() -> loaded.size() == 4);
		// The 64x32 source PNGs are reported as 32x32 once loaded with a 32 px limit.
		assertTrue(loaded.contains(paths[0] + " 32x32"));
		assertEquals(4, cache.getNumItems());
		RavArrayList keep = new RavArrayList();
		keep.add(paths[1]);
		// Of the four entries only paths[1] stays, so three flush callbacks fire.
		cache.evictAllExcept(keep);
		assertEquals(1, cache.getNumItems());
		assertEquals(3, flushed.size());
		assertNotNull(cache.getBitmapFromMemCache(paths[1]));

		cache.loadBitmap(mTemp.getRoot() + "/missing.png", null);
		// A missing file leaves the queue without a loaded callback, so the count stays at 4.
		Loopers.waitFor(() -> !cache.isCachedOrQueued(mTemp.getRoot() + "/missing.png"));
		assertEquals(4, loaded.size());

		// Three puts into a cache made with 2 still give 3 items; the containsKey call on "a"
		// touches it, so resizing to 1 keeps "a" and drops "b".
		RavLruCache lru = new RavLruCache(2);
		lru.put("a", 1);
		lru.put("b", 2);
		lru.put("c", 3);
		assertEquals(3, lru.getNumItems());
		lru.containsKey("a");
		lru.resizeTo(1);
		assertTrue(lru.containsKey("a"));
		assertFalse(lru.containsKey("b"));
	}

	@Test
	public void imageViewsLoadFromUrlsAndButtonsSwapImages() throws Exception
	{
		LoopbackServer server = new LoopbackServer();
		try
		{
			server.mBodies.put("/i.png", png(8, 8));
			RavImageView view = new RavImageView(mActivity, null);
			final List<Boolean> results = new ArrayList<Boolean>();
			view.setListener(success -> results.add(success));
			// The third argument, ic_delete, is the drawable shown after a failed load, as the
			// second request below checks.
			view.setImageUrl(server.url("/i.png"), android.R.drawable.ic_menu_help, android.R.drawable.ic_delete);
			Loopers.waitFor(() -> results.size() == 1);
			assertTrue(results.get(0));
			assertEquals(8, ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

			// /none.png has no body registered, so the view falls back to ic_delete once the
			// second request has been made.
			view.setImageUrl(server.url("/none.png"), 0, android.R.drawable.ic_delete);
			Loopers.waitFor(() -> server.mRequests == 2);
			Loopers.waitFor(() -> shadowOf(view.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_delete);
		}
		finally
		{
			server.stop();
		}

		// The pressed attribute is looked up by name in the app's own resources.
		int pressed = mActivity.getResources().getIdentifier("pressed", "attr", mActivity.getPackageName());
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@android:drawable/ic_menu_help")
				.addAttribute(pressed, "@android:drawable/ic_delete").build();
		RavImageButton button = new RavImageButton(mActivity, attrs);
		// ACTION_DOWN switches to the pressed drawable, and ACTION_UP goes back to src.
		button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(android.R.drawable.ic_delete, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(android.R.drawable.ic_menu_help, shadowOf(button.getDrawable()).getCreatedFromResId());

		final int[] scrolled = new int[1];
		RavTrackableScrollView scroll = new RavTrackableScrollView(mActivity);
		scroll.setOnScrollListener((x, y, oldx, oldy) -> scrolled[0] = y);
		android.widget.LinearLayout tall = new android.widget.LinearLayout(mActivity);
		// A 2000 px child inside a 100 px view lets the view scroll as far as 1900, so 50 is in
		// range; layout is done by hand because the view is not attached to a window.
		tall.setMinimumHeight(2000);
		scroll.addView(tall);
		scroll.layout(0, 0, 100, 100);
		tall.layout(0, 0, 100, 2000);
		scroll.scrollTo(0, 50);
		assertEquals(50, scrolled[0]);
	}

	@Test
	public void positionsReachTheListenerAndPendingStartsRun()
	{
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		final List<String> heard = new ArrayList<String>();
		RavGpsHandler handler = new RavGpsHandler(new RavGpsListener()
		{
			public void onLocationUpdated(double aLatitude, double aLongitude) { heard.add(aLatitude + "," + aLongitude); }
			public void onLocationError(RavError aError) { heard.add("error " + aError.getLocalisedError()); }
		}, RuntimeEnvironment.getApplication(), LocationManager.GPS_PROVIDER);
		// The provider is disabled, so start reports the error message at once.
		handler.start(false);
		assertEquals("error Location services are disabled.", heard.get(0));

		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.1);
		fix.setTime(System.currentTimeMillis());
		// The fix reaches the listener after the looper is idled, and the handler also keeps it as
		// the retrieved location.
		shadowOf(manager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("51.5,-0.1", heard.get(1));
		assertEquals(fix, handler.getRetrievedLocation());

		// Disabling the provider while running adds a third entry, an error.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, heard.size());
		assertTrue(heard.get(2).startsWith("error"));

		// After stop, neither re-enabling the provider nor a new fix adds anything.
		handler.stop();
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, heard.size());

		Location older = new Location(fix);
		// 5 × 60 × 1000 = 300000 ms earlier; the newer fix wins both ways round, and any fix beats
		// null.
		older.setTime(fix.getTime() - 5 * 60 * 1000);
		assertTrue(RavGpsHandler.isBetterLocation(fix, older));
		assertFalse(RavGpsHandler.isBetterLocation(older, fix));
		assertTrue(RavGpsHandler.isBetterLocation(fix, null));
	}
}
