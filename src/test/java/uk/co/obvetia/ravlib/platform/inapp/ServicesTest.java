/*
 * Exercises the in-app billing, launch counting, tracking, crash handler and house advert classes
 * under Robolectric, where billing is unsupported. Callbacks are collected into lists of strings
 * that are compared whole, so their order matters. Work posted to the main looper is run by idle
 * or Loopers.waitFor before each check. Static state shared between tests is reset or restored by
 * the test that relies on it: the launch counter, the activity count, the recorded analytics and
 * the default exception handler.
 */
package uk.co.obvetia.ravlib.platform.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import android.support.v4.content.LocalBroadcastManager;
import uk.co.obvetia.ravlib.platform.ui.RavApplication;

import uk.co.obvetia.ravlib.platform.ads.AdvertHolderView;
import uk.co.obvetia.ravlib.platform.debug.RavExceptionHandler;
import uk.co.obvetia.ravlib.platform.network.RavError;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTrackedActivity;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;
import uk.co.obvetia.ravlib.platform.ui.RavImageView;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void purchasesAreUnsupportedAndTheDatabaseCountsOrders()
	{
		final List<String> heard = new ArrayList<String>();
		RavInAppPurchaseManager manager = RavInAppPurchaseManager.getInstance();
		assertFalse(manager.isSupported());
		manager.purchaseOneOffProduct("upgrade", new RavInAppPurchaseManager.RavInAppPurchaseManagerListener()
		{
			public void purchaseComplete() { heard.add("complete"); }
			public void purchaseFailed(RavError aError) { heard.add(aError.errCode() + " " + aError.getLocalisedError()); }
			public void purchaseCancelled() { heard.add("cancelled"); }
			public void purchaseInProgress() { heard.add("in progress"); }
		});
		// The failure arrives before purchaseOneOffProduct returns, with code -5 and the message
		// shown.
		assertEquals("[-5 In-app billing is not supported on this device.]", heard.toString());
		assertFalse(manager.hasPurchased("upgrade"));
		assertFalse(new BillingService().requestPurchase("upgrade", "inapp", null));
		assertNull(Security.verifyPurchase("{\"nonce\":1,\"orders\":[]}", "c2lnbmF0dXJl"));

		PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		// The return counts the product's stored orders: repeating order o1 leaves gold at 1, a
		// second order id makes 2 even when refunded, and silver, whose only order is cancelled,
		// gives 0.
		assertEquals(1, db.updatePurchase("o1", "gold", Security.PurchaseState.PURCHASED, 1L, null, "t1"));
		assertEquals(1, db.updatePurchase("o1", "gold", Security.PurchaseState.PURCHASED, 1L, null, "t1"));
		assertEquals(2, db.updatePurchase("o2", "gold", Security.PurchaseState.REFUNDED, 2L, null, "t2"));
		assertEquals(0, db.updatePurchase("o3", "silver", Security.PurchaseState.CANCELED, 3L, null, "t3"));
		android.database.Cursor owned = db.queryAllPurchasedItems();
		// Only one item counts as purchased.
		assertEquals(1, owned.getCount());
		owned.close();
		db.close();
		assertEquals(BillingReceiver.ResponseCode.RESULT_ITEM_UNAVAILABLE, BillingReceiver.ResponseCode.valueOf(4));
		// An unknown code such as 99 falls back to RESULT_ERROR rather than failing.
		assertEquals(BillingReceiver.ResponseCode.RESULT_ERROR, BillingReceiver.ResponseCode.valueOf(99));
	}

	@Test
	public void theStoresAnswersReachTheObserver()
	{
		final List<String> heard = new ArrayList<String>();
		LicenseManager licence = new LicenseManager(new BaseLicenseManager.PurchaseObserverListener()
		{
			public void purchaseComplete(String aSku) { heard.add("complete " + aSku); }
			public void purchaseRefunded() { heard.add("refunded"); }
			public void purchaseCancelled() { heard.add("cancelled"); }
			public void purchaseExpired() { heard.add("expired"); }
			public void purchaseFailed(RavError aError) { heard.add("failed " + aError.errCode()); }
			public void purchaseInProgress() { heard.add("in progress"); }
			public void restoringPurchaseTransations() { heard.add("restoring"); }
			public void restorePurchasesComplete() { heard.add("restored"); }
			public void restorePurchaseFailed(RavError aError) { heard.add("restore failed " + aError.errCode()); }
		});
		assertFalse(licence.buyItem("gems", "inapp"));
		LicenseManager.logE("ServicesTest", "logged with no in-app configuration");
		BillingService service = new BillingService();
		// Responses handed straight to ResponseHandler reach the observer: item unavailable on a
		// purchase arrives as failed -2, and service unavailable on a restore as restore failed
		// -1.
		ResponseHandler.responseCodeReceived(null, service.new RequestPurchase("gems", "inapp", null), BillingReceiver.ResponseCode.RESULT_ITEM_UNAVAILABLE);
		ResponseHandler.responseCodeReceived(null, service.new RestoreTransactions(), BillingReceiver.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		ResponseHandler.purchaseResponse(RuntimeEnvironment.getApplication(), Security.PurchaseState.PURCHASED, "gems", "o9", 5L, null, "t");
		// The purchase is reported through the main looper, so the test runs the looper until the
		// completion arrives; the list order shows it came after both failures.
		uk.co.obvetia.ravlib.Loopers.waitFor(() -> heard.contains("complete gems"));
		assertTrue(licence.isItemOwned("gems"));
		assertEquals("[failed -2, restore failed -1, complete gems]", heard.toString());
		licence.close();
	}

	@Test
	public void launchEventsFireAsActivitiesStart()
	{
		// A new process: no activity yet, no counter yet.
		ReflectionHelpers.setStaticField(RavApplication.class, "sActivityCount", 0);
		ReflectionHelpers.setStaticField(RavLaunchCounter.class, "mInstance", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		final List<String> fired = new ArrayList<String>();
		// Key and count are recorded run together, so key at2 at count 2 reads at22.
		RavLaunchCounter.RavLaunchCounterListener listener = (aKey, aCount, aState) -> fired.add(aKey + aCount);
		RavLaunchCounter.registerEvent("at2", listener, RavLaunchCounter.COUNTERTYPE_AT_VALUE, 2, null);
		RavLaunchCounter.registerEvent("above3", listener, RavLaunchCounter.COUNTERTYPE_ABOVE_VALUE, 3, null);
		RavLaunchCounter.registerEvent("every2", listener, RavLaunchCounter.COUNTERTYPE_AT_INTERVAL, 2, null);
		for (int i = 0; i < 4; i++)
		{
			ActivityController<RavTrackedActivity> activity = Robolectric.buildActivity(RavTrackedActivity.class).setup();
			idle();
			activity.pause().stop();
			idle();
		}
		// Over four launches, at2 fires only at 2, above3 at 3 and 4, and every2 at 2 and 4;
		// events due at the same count fire in registration order.
		assertEquals("[at22, every22, above33, above34, every24]", fired.toString());
		RavLaunchCounter.markEventAsComplete("above3");
		Robolectric.buildActivity(RavTrackedActivity.class).setup();
		idle();
		// After markEventAsComplete, above3 no longer fires at the fifth launch.
		assertFalse(fired.contains("above35"));
	}

	@Test
	public void trackingReachesTheAnalyticsAndCrashesReachThePreviousHandler()
	{
		FlurryAgent.sErrors.clear();
		Crashlytics.sLog.clear();
		// The session counter is static and never cleared, so the check is relative to this
		// reading.
		int sessions = FlurryAgent.sSessions;
		Robolectric.buildActivity(RavTrackedActivity.class).setup();
		assertEquals(sessions + 1, FlurryAgent.sSessions);
		RavTracking.logTimedEvent("timed", "k", "v", null, null);
		RavTracking.endTimedEvent("timed");
		assertTrue(FlurryAgent.sEvents.contains("end timed"));
		RavTracking.logEvent("deal");
		// The first breadcrumb is the activity start, and logged events follow it.
		assertTrue(Crashlytics.sLog.get(0).startsWith("Starting Activity: "));
		assertTrue(Crashlytics.sLog.contains("deal"));

		final List<Throwable> handed = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// This recording handler is in place before RavExceptionHandler.start, and the crash is
		// passed on to it; finally restores the original handler for later tests.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
		try
		{
			RavExceptionHandler.start(RuntimeEnvironment.getApplication());
			IllegalStateException crash = new IllegalStateException("boom");
			// Calling the installed default handler directly delivers a crash without ending any
			// thread.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, handed.get(0));
			assertTrue(FlurryAgent.sErrors.get(0).contains("boom"));
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void houseAdvertShownAfterTheBannerFails()
	{
		android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		AdvertHolderView holder = new AdvertHolderView(activity, null);
		holder.onStart(activity, true, android.R.drawable.ic_menu_help, "http://example.com/house");
		assertEquals(View.VISIBLE, holder.getVisibility());
		assertEquals(1, holder.getChildCount());
		RavImageView house = (RavImageView) holder.getChildAt(0);
		// A click on the single image child starts an ACTION_VIEW intent for the address passed to
		// onStart.
		house.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/house", opened.getDataString());

		holder.onStart(activity, false, 0, "http://example.com/house");
		// Started again with false and drawable 0, the holder hides itself.
		assertEquals(View.GONE, holder.getVisibility());
	}
}
