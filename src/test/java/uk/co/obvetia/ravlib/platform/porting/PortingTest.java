/*
 * Tests the file, zip, threading, date, GUID, rectangle, JSON, link and currency helpers against
 * the local file system and the main looper. zipOf writes a zip of name and text pairs into the
 * test's temporary folder. The unzip test extracts that zip both synchronously and through a
 * listener called back on the main looper. Background work is awaited with Loopers.waitFor and
 * latches, so the main looper keeps running while worker threads finish.
 */
package uk.co.obvetia.ravlib.platform.porting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.obvetia.ravlib.Loopers;
import uk.co.obvetia.ravlib.common.json.JsonHelper;
import uk.co.obvetia.ravlib.common.porting.RavZipHelperBase;
import uk.co.obvetia.ravlib.common.renderer.RenRect;
import uk.co.obvetia.ravlib.platform.common.DelayedCallbackManager;
import uk.co.obvetia.ravlib.platform.common.RavLocale;
import uk.co.obvetia.ravlib.platform.network.RavError;
import uk.co.obvetia.ravlib.platform.text.RavLinkify;

@RunWith(RobolectricTestRunner.class)
public class PortingTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Arguments alternate entry name and text; newFile fails if test.zip already exists, so this
	 * can be called only once per test.
	 */
	private String zipOf(String... aNamesAndTexts) throws Exception
	{
		File zip = mTemp.newFile("test.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (int i = 0; i < aNamesAndTexts.length; i += 2)
			{
				out.putNextEntry(new ZipEntry(aNamesAndTexts[i]));
				out.write(aNamesAndTexts[i + 1].getBytes("UTF-8"));
				out.closeEntry();
			}
		}
		return zip.getPath();
	}

	@Test
	public void unzipSyncAndAsyncSkippingEntriesThatClimbOut() throws Exception
	{
		String zip = zipOf("a.txt", "A", "sub/b.txt", "B", "../evil.txt", "E", "full", "F");
		String dest = mTemp.getRoot() + "/out/";
		assertNull(new RavZipHelper().extractFileToFolderSync(zip, dest));
		assertEquals("B", new String(Files.readAllBytes(new File(dest + "sub/b.txt").toPath()), "UTF-8"));
		// Extracting into out/, the ../evil.txt entry would land in the temporary root, and it
		// must not be written there.
		assertFalse(new File(mTemp.getRoot(), "evil.txt").exists());

		final AtomicReference<String> done = new AtomicReference<String>();
		new RavZipHelper().extractFileToFolder(zip, dest + "async/", new RavZipHelperBase.ZipHelperListener()
		{
			public void unzipComplete(String aZip, String aDest, RavError aError)
			{
				// Success appends nothing, so done equals the destination exactly; an error
				// appends its code.
				done.set(aDest + (aError == null ? "" : aError.errCode()));
			}
		});
		Loopers.waitFor(() -> done.get() != null);
		assertEquals(dest + "async/", done.get());
		assertTrue(new File(dest + "async/a.txt").exists());

		assertEquals(-1, new RavZipHelper().extractFileToFolderSync(mTemp.getRoot() + "/none.zip", dest).errCode());
		// A missing zip and a missing entry both give error code -1, where success gives null.
		assertEquals(-1, new RavZipHelper().extractSingleFileFromZipSync(zip, dest, "none.txt").errCode());
		// A write that fails as the file is closed is an error.
		assertNotNull(new RavZipHelper().extractSingleFileFromZipSync(zip, "/dev/", "full"));
	}

	@Test
	public void filesCreatedCopiedListedAndDeleted() throws Exception
	{
		RavFile folder = new RavFile("file://" + mTemp.getRoot() + "/files");
		assertTrue(folder.mkdirs());
		RavFile a = new RavFile(folder, "a.bin");
		a.writeData(new byte[] { 1, 2, 3, 4 });
		RavFile b = new RavFile(folder, "b.bin");
		assertTrue(b.copyDataFrom(a, 1));
		// Copying from offset 1 of the four bytes leaves 4 − 1 = 3 bytes.
		assertEquals(3, b.size());
		assertEquals(2, folder.listFiles().length);
		// The folder path ends in a slash.
		assertEquals(folder.getAbsolutePath() + "/", a.getFolderPath());
		assertTrue(a.delete());
		assertFalse(a.exists());
		assertEquals(0, new RavFile(mTemp.getRoot() + "/missing").listFiles().length);
		// Listing a missing folder gives an empty array, not null, and no output stream can be
		// opened under missing folders.
		assertNull(new RavFile(mTemp.getRoot() + "/no/such/dir/f").getOutputStream());
		RavFile hashed = new RavFile(mTemp.getRoot() + "/files/c#1?.bin");
		hashed.writeData(new byte[] { 1 });
		// # and ? stay literal characters of the file name.
		assertTrue(new File(mTemp.getRoot() + "/files/c#1?.bin").exists());
		try
		{
			// /dev/full accepts the open but refuses the write, which must surface as an
			// IOException.
			new RavFile("/dev/full").writeStreamDataToFile(new java.io.ByteArrayInputStream(new byte[] { 1 }));
			fail("a full disk is no copy");
		}
		catch (java.io.IOException expected)
		{
		}
	}

	@Test
	public void runnableReportsOnTheUiThreadOrCancels() throws Exception
	{
		final AtomicReference<Object> result = new AtomicReference<Object>();
		final AtomicReference<Thread> thread = new AtomicReference<Thread>();
		new RavRunnable()
		{
			public Object run() { return "done"; }
			public void notifyComplete(Object aResult) { thread.set(Thread.currentThread()); result.set(aResult); }
			public void notifyCancelled() { result.set("cancelled"); }
		}.execute();
		Loopers.waitFor(() -> result.get() != null);
		assertEquals("done", result.get());
		// run works off the main thread, but notifyComplete is called on the main looper's thread.
		assertEquals(Looper.getMainLooper().getThread(), thread.get());

		final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
		final AtomicReference<Object> cancelled = new AtomicReference<Object>();
		RavRunnable slow = new RavRunnable()
		{
			public Object run()
			{
				started.countDown();
				try { release.await(); } catch (InterruptedException e) { }
				return "late";
			}
			public void notifyComplete(Object aResult) { cancelled.set(aResult); }
			public void notifyCancelled() { cancelled.set("cancelled"); }
		};
		slow.execute();
		// Waiting on started makes sure run is under way before cancel is called; release then
		// lets run return, and its late result gives way to notifyCancelled.
		started.await();
		assertTrue(slow.isRunning());
		slow.cancel();
		release.countDown();
		Loopers.waitFor(() -> cancelled.get() != null);
		assertEquals("cancelled", cancelled.get());
		assertTrue(slow.isCancelled());

		final AtomicInteger fired = new AtomicInteger();
		DelayedCallbackManager delayed = new DelayedCallbackManager(new Handler(Looper.getMainLooper()), () -> fired.incrementAndGet());
		delayed.start(10000);
		// The second start replaces the first: the callback fires once after 20 ms, and waiting
		// again after 100 ms shows no second call.
		delayed.start(20);
		Loopers.waitFor(() -> fired.get() == 1);
		Thread.sleep(100);
		Loopers.waitFor(() -> fired.get() == 1);
	}

	@Test
	public void datesParsedAndGuidsOfFullLength()
	{
		long when = 1445412480000L;
		assertEquals(when, new RavSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", RavLocale.AMERICAN_USA).parse("Wed, 21 Oct 2015 07:28:00 GMT").getTime());
		RavSimpleDateFormat iso = new RavSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		assertEquals(when, iso.parse("2015-10-21T07:28:00Z").getTime());
		// The +01:00 offset is applied, so 08:28 there is the same instant as 07:28 GMT in the two
		// strings above.
		assertEquals(when, iso.parse("2015-10-21T08:28:00+01:00").getTime());
		assertNull(iso.parse("yesterday"));
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2015-10-21", new java.text.ParsePosition(0)),
				new RavSimpleDateFormat("yyyy-MM-dd").parse("2015-10-21"));
		// Text that doesn't match, or is empty, gives null rather than throwing.
		assertNull(iso.parse(""));
		for (int i = 0; i < 64; i++)
		{
			// Each GUID prints as 32 upper-case hex digits with no dashes.
			assertTrue(RavGuid.randomUuid().toUidString().matches("[0-9A-F]{32}"));
		}
	}

	@Test
	public void rectanglesThroughJsonAndTheirMaths() throws Exception
	{
		RenRect rect = new RenRect(10, 20, 40, 60);
		RenRect back = RenRect.createFromJSON(new JSONObject(rect.toJSON().toString()));
		assertTrue(rect.equals(back));
		assertTrue(back.contains(39, 59));
		// The arguments are left, top, right and bottom, with the right edge outside the
		// rectangle: x 39 is inside and x 40 is not.
		assertFalse(back.contains(40, 20));
		RavArrayList rects = new RavArrayList();
		rects.add(rect);
		rects.add(new RenRect(0, 30, 15, 100));
		rects.add("not a rect");
		// The bounding box skips the string and takes the least left and top and the greatest
		// right and bottom, giving (0, 20, 40, 100).
		assertTrue(new RenRect(0, 20, 40, 100).equals(RenRect.getBoundingBox(rects)));

		JSONObject json = new JSONObject("{\"on\":\"1\",\"off\":\"zero\",\"t\":\"TRUE\",\"n\":12}");
		assertTrue(JsonHelper.getBoolean(json, "on", false));
		assertFalse(JsonHelper.getBoolean(json, "off", true));
		// Strings are read as booleans: "1" and "TRUE" give true, and "zero" gives false although
		// the default is true.
		assertTrue(JsonHelper.getBoolean(json, "t", false));
		assertEquals(12, JsonHelper.getInt(json, "n", 0));
		assertEquals(7, JsonHelper.getInt(json, "missing", 7));
		JSONObject numbers = new JSONObject("{\"d\":2.5,\"s\":\"7\",\"null\":null,\"n\":12}");
		assertEquals(2, JsonHelper.getInt(numbers, "d", 0));
		assertEquals(7, JsonHelper.getInt(numbers, "s", 0));
		// 2.5 is cut to 2, the string "7" is parsed, and a JSON null gives the default.
		assertEquals(3, JsonHelper.getInt(numbers, "null", 3));
		assertEquals(12L, JsonHelper.getLong(numbers, "n", 5L));
		assertEquals(2.5f, JsonHelper.getFloat(numbers, "d", 0f), 0f);
		assertEquals(12f, JsonHelper.getFloat(numbers, "n", 0f), 0f);
	}

	@Test
	public void linksAddedToPlainTextOnly()
	{
		String html = RavLinkify.addLinksToHTML("See http://example.com/x and <a href=\"http://a.test/\">this</a> too", 2);
		assertTrue(html, html.contains("<a href=\"http://example.com/x\">http://example.com/x</a>"));
		assertTrue(html, html.contains("<a href=\"http://a.test/\">this</a>"));
		// The existing anchor is left alone, so its address still appears only once.
		assertEquals(1, html.split("a.test").length - 1);
		// A newline becomes <br>.
		assertTrue(RavLinkify.addLinksToHTML("one\ntwo", 0).contains("<br>"));
	}

	@Test
	public void listsSortedByComparatorAndCurrencyFallbacks()
	{
		RavArrayList list = new RavArrayList();
		list.add("b");
		list.add("a");
		list.sort((x, y) -> ((String) x).compareTo((String) y));
		assertEquals("a", list.get(0));
		assertEquals("XYZ12", RavCurrency.format("12", "XYZ"));
		assertEquals("12", RavCurrency.format("12", null));
		// An unknown code is put before the amount, a null code gives the amount alone, and GBP
		// groups the digits by thousands.
		assertTrue(RavCurrency.format("1234567.89", "GBP").endsWith("1,234,567.89"));
	}
}
