/*
 * Sends requests through RavDownloadManager to a LoopbackServer that is made for each test
 * instance and stopped after each test. The tests cover downloads to memory, to files and through
 * JSON and XML parsers, as well as timeouts, errors, a cached model and a postcode lookup. Each
 * run waits, with the main looper running, until the shared listener appends one outcome, so
 * outcome indexes follow run order. A failure is recorded as failed plus its error code: -6 for a
 * missing resource and -4 for data that won't parse.
 */
package uk.co.obvetia.ravlib.platform.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import postcodeserver.PostcodeServer;
import uk.co.obvetia.ravlib.Loopers;
import uk.co.obvetia.ravlib.LoopbackServer;
import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.common.network.RavDownloadManager;
import uk.co.obvetia.ravlib.common.network.RavFileDownloader;
import uk.co.obvetia.ravlib.common.network.RavHttpRequest;
import uk.co.obvetia.ravlib.common.network.RavParsingHttpRequest;
import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestListener;
import uk.co.obvetia.ravlib.platform.RavCachedModel;
import uk.co.obvetia.ravlib.platform.network.services.RavPostcodeLookup;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private final LoopbackServer mServer;
	private final List<String> mOutcomes = new ArrayList<String>();
	private final RavHttpRequestListener mListener = new RavHttpRequestListener()
	{
		public void httpRequestFinished(RavHttpRequest aRequest) { mOutcomes.add("ok"); }
		public void httpRequestFailed(RavHttpRequest aRequest) { mOutcomes.add("failed " + aRequest.getError().errCode()); }
	};

	public NetworkTest() throws Exception
	{
		mServer = new LoopbackServer();
	}

	@After
	public void stop()
	{
		mServer.stop();
	}

	private void run(RavHttpRequest aRequest)
	{
		int before = mOutcomes.size();
		RavDownloadManager.getInstance().downloadWithRequest(aRequest);
		// before is captured first, so only an outcome added by this request ends the wait.
		Loopers.waitFor(() -> mOutcomes.size() > before);
	}

	@Test
	public void levelledLogging()
	{
		RavLog.logE("Test", "an error");
		RavLog.logV("Test", "verbose");
		// RavLog wraps the tag as Rav[tag] and keeps the level, so the error comes first with type
		// ERROR.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Rav[Test]");
		assertEquals("an error", logs.get(0).msg);
		assertEquals(android.util.Log.ERROR, logs.get(0).type);
		assertEquals(android.util.Log.VERBOSE, logs.get(1).type);
		assertEquals("Warning", RavLog.logLevelToString(RavLog.kLogLevelWarnings));
	}

	@Test
	public void requestsInMemoryWithHeadersAndErrors()
	{
		mServer.serve("/data", "hello");
		RavHttpRequest get = new RavHttpRequest(mServer.url("/data"), mListener);
		get.addRequestHeader("X-Token", "abc");
		run(get);
		assertEquals("ok", mOutcomes.get(0));
		assertEquals("hello", new String(get.getReponseData()));
		// The server lower-cases header names, hence x-token; the response header is found by its
		// lower-case name although it was sent as X-Served.
		assertEquals("abc", mServer.mLastHeaders.get("x-token"));
		assertEquals("yes", get.getResponseHeaderValue("x-served").get(0));

		RavHttpRequest post = new RavHttpRequest(mServer.url("/data"), mListener)
		{
			// Overriding getHttpMethod and getPostData is how a request chooses its verb and its
			// body.
			public int getHttpMethod() { return POST; }
			public byte[] getPostData() { return "a=1".getBytes(); }
		};
		run(post);
		assertEquals("POST", mServer.mLastMethod);
		assertEquals("a=1", mServer.mLastBody);
		// A POST without a body sends an empty one; a server error is not sent again.
		run(new RavHttpRequest(mServer.url("/data"), mListener) { public int getHttpMethod() { return POST; } });
		assertEquals("ok", mOutcomes.get(2));
		assertEquals("", mServer.mLastBody);
		mServer.mStatuses.put("/data", 500);
		int requests = mServer.mRequests;
		run(new RavHttpRequest(mServer.url("/data"), mListener) { public int getHttpMethod() { return PUT; } });
		assertTrue(mOutcomes.get(3).startsWith("failed"));
		// Exactly one more request reached the server, so the 500 was not retried.
		assertEquals(requests + 1, mServer.mRequests);

		RavHttpRequest missing = new RavHttpRequest(mServer.url("/none"), mListener);
		run(missing);
		assertEquals("failed -6", mOutcomes.get(4));
		assertEquals(404, missing.getStatusCode());
		// A 404 keeps its status code and fails with -6 and the message shown.
		assertEquals("Unable to download, the requested resource is not available.", missing.getError().getLocalisedError());
		// The message depends on the error's domain, and the same code in the app-specific domain
		// has none.
		assertEquals("", new RavError(RavError.DOMAIN_APP_SPECIFIC, -6).getLocalisedError());
		assertEquals("Location services are disabled.", new RavError(RavError.DOMAIN_LOCATION, -1).getLocalisedError());
	}

	@Test
	public void timeoutHandedToTheDownloader() throws Exception
	{
		// This socket is bound but never accepts or answers, so only the 300 ms timeout can end
		// the request; 8 seconds leaves room for the looper wait.
		java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		RavHttpRequest slow = new RavHttpRequest("http://127.0.0.1:" + silent.getLocalPort() + "/", mListener);
		slow.setRequestTimeout(300);
		long start = System.currentTimeMillis();
		run(slow);
		assertTrue(System.currentTimeMillis() - start < 8000);
		assertTrue(mOutcomes.get(0).startsWith("failed"));
		silent.close();
	}

	@Test
	public void downloadsToFiles() throws Exception
	{
		mServer.serve("/file", "contents");
		String path = mTemp.getRoot() + "/a.txt";
		run(new RavFileDownloader(mServer.url("/file"), path, mListener));
		assertEquals("contents", new String(Files.readAllBytes(new File(path).toPath())));
		// The body goes to a sibling file ending in _downloading, which is gone once the download
		// finishes.
		assertFalse(new File(path + "_downloading").exists());

		String missing = mTemp.getRoot() + "/b.txt";
		run(new RavFileDownloader(mServer.url("/none"), missing, mListener));
		assertEquals("failed -6", mOutcomes.get(1));
		assertFalse(new File(missing).exists());
		// A failed download leaves neither the target nor the temporary file.
		assertFalse(new File(missing + "_downloading").exists());

		String other = mTemp.getRoot() + "/c.txt";
		run(new RavFileDownloaderHttpRequest(mServer.url("/file"), other, mListener));
		assertEquals("contents", new String(Files.readAllBytes(new File(other).toPath())));
		// This downloader keeps its temporary file at a path derived from the URL, and that file
		// is also removed afterwards.
		assertFalse(new File(RavFileDownloaderHttpRequest.getAbsolutePathToTempFile(mServer.url("/file"))).exists());

		final int[] failures = { 0 };
		RavHttpRequestListener counting = new RavHttpRequestListener()
		{
			public void httpRequestFinished(RavHttpRequest aRequest) { }
			public void httpRequestFailed(RavHttpRequest aRequest) { failures[0]++; assertNotNull(aRequest.getError()); }
		};
		RavDownloadManager.getInstance().downloadWithRequest(new RavFileDownloader(mServer.url("/file"), mTemp.getRoot() + "/no/dir/x", counting));
		// No looper runs between the call and this check, so a folder that doesn't exist is
		// reported as a failure before downloadWithRequest returns.
		assertEquals(1, failures[0]);
	}

	@Test
	public void jsonAndXmlParsedOffTheUiThread()
	{
		mServer.serve("/j", "{\"a\": 5}");
		mServer.serve("/x", "<root><item>1</item></root>");
		mServer.serve("/bad", "{ not json");
		RavJsonRequest json = new RavJsonRequest(mServer.url("/j"), mListener);
		run(json);
		assertEquals(5, json.getDocument().optInt("a"));
		RavXmlRequest xml = new RavXmlRequest(mServer.url("/x"), mListener);
		run(xml);
		assertEquals("1", xml.getDocument().getElementsByTagName("item").item(0).getTextContent());
		RavJsonRequest bad = new RavJsonRequest(mServer.url("/bad"), mListener);
		run(bad);
		assertEquals("failed -4", mOutcomes.get(2));
		// Data that won't parse fails with -4 and leaves no document, for JSON and XML alike; an
		// exception thrown from parseData is treated the same way.
		assertNull(bad.getDocument());
		RavXmlRequest badXml = new RavXmlRequest(mServer.url("/bad"), mListener);
		run(badXml);
		assertEquals("failed -4", mOutcomes.get(3));
		// A parser that throws on malformed data fails the request.
		run(new RavParsingHttpRequest(mServer.url("/j"), mListener) { public RavError parseData(byte[] aData) { throw new IllegalStateException(); } });
		assertEquals("failed -4", mOutcomes.get(4));
	}

	@Test
	public void cachedModelFetchedRefreshedAndChanged() throws Exception
	{
		mServer.serve("/model", "<list><name>one</name></list>");
		final List<String> events = new ArrayList<String>();
		final AtomicReference<String> value = new AtomicReference<String>();
		RavCachedModel.RavDataSourceUpdateListener listener = new RavCachedModel.RavDataSourceUpdateListener()
		{
			public void modelHasChanged(RavCachedModel aModel, RavSimpleSaxParser.RavSaxParsingObjectInstance aObject) { events.add("changed " + value.get()); }
			public void modelHasFailedToUpdate(Object aContext, RavError aError) { events.add("failed"); }
			public void modelDownloadedButNotChanged(Object aContext) { events.add("same"); }
			public boolean isModelValid(RavSimpleSaxParser.RavSaxParsingObjectInstance aObject, Object aContext) { return true; }
			public RavSimpleSaxParser.RavSaxParsingObjectInstance rootParsingInstance(Object aContext)
			{
				return new RavSimpleSaxParser.RavSaxParsingObjectInstance()
				{
					public RavSimpleSaxParser.RavSaxParsingObjectInstance startOfNewElement(String aName) { return null; }
					public boolean isClosingElement(String aName) { return false; }
					public void elementAttribute(String aElement, String aName, String aValue) { }
					// Only name elements are captured, into value, which modelHasChanged reads.
					public void elementStringValue(String aName, String aValue) { if (aName.equals("name")) value.set(aValue); }
				};
			}
		};
		Context context = RuntimeEnvironment.getApplication();
		RavCachedModel model = new RavCachedModel(context, "model.xml", mServer.url("/model"), 0, false, listener);
		// Constructing the model starts a download, and the first parse counts as a change.
		Loopers.waitFor(() -> events.size() == 1);
		assertEquals("changed one", events.get(0));
		Thread.sleep(5);
		model.requestModelUpdate();
		Loopers.waitFor(() -> events.size() == 2);
		// Identical data downloaded again reports same rather than a change.
		assertEquals("same", events.get(1));
		mServer.serve("/model", "<list><name>two</name></list>");
		Thread.sleep(5);
		model.requestModelUpdate();
		Loopers.waitFor(() -> events.size() == 3);
		assertEquals("changed two", events.get(2));

		// A new model starts from the stored copy.
		events.clear();
		new RavCachedModel(context, "model.xml", mServer.url("/none"), 0, false, listener);
		// The copy stored by the earlier model is reported before the constructor returns, with no
		// looper run, and the download of the missing path fails after that.
		assertEquals("changed two", events.get(0));
		Loopers.waitFor(() -> events.size() == 2);
		assertEquals("failed", events.get(1));
		// An empty URL drops the stored copy.
		new RavCachedModel(context, "model.xml", "", 0, false, listener);
		assertFalse(context.getFileStreamPath("model.xml").exists());
	}

	@Test
	public void postcodesLookedUpThroughTheStandIn() throws Exception
	{
		HttpServer server = PostcodeServer.start(0, "stubs/postcodeserver/postcodes.csv");
		// The property names the lookup address, here the local server loaded from the CSV file.
		System.setProperty("ravlib.postcode.url", "http://127.0.0.1:" + server.getAddress().getPort() + PostcodeServer.PATH);
		try
		{
			assertTrue(RavPostcodeLookup.isValidPostcode("SW1A 1AA"));
			assertFalse(RavPostcodeLookup.isValidPostcode("12345"));
			RavPostcodeLookup lookup = new RavPostcodeLookup("SW1A 1AA", mListener);
			run(lookup);
			assertEquals("ok", mOutcomes.get(0));
			assertEquals(51.501009, lookup.getLatitude(), 1e-6);
			// The coordinates come from the server's data and must match within 1e-6.
			assertEquals(-0.141588, lookup.getLongiture(), 1e-6);
			RavPostcodeLookup unknown = new RavPostcodeLookup("ZZ9 9ZZ", mListener);
			run(unknown);
			assertEquals("failed -6", mOutcomes.get(1));
			// An unknown postcode fails with -6 and leaves the latitude at -180.
			assertEquals(-180.0, unknown.getLatitude(), 0);
		}
		finally
		{
			server.stop(0);
		}
	}
}
