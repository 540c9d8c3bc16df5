/*
 * Binds an HttpServer to a free loopback port and starts it at once. Tests fill mBodies and
 * mStatuses by path before they send requests, read the last request's fields afterwards, and call
 * stop to release the port. The handler runs on the server's own thread and serves every path
 * under the root context.
 */
package uk.co.obvetia.ravlib;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP server on loopback for the tests: each path answers with the body and status set for it,
 * or 404.
 * It keeps the last request's method, body and headers.
 */
public class LoopbackServer
{
	public final Map<String, byte[]> mBodies = new HashMap<String, byte[]>();
	public final Map<String, Integer> mStatuses = new HashMap<String, Integer>();
	public volatile String mLastMethod;
	public volatile String mLastBody;
	public volatile Map<String, String> mLastHeaders = new HashMap<String, String>();
	public volatile int mRequests = 0;
	private final HttpServer mServer;

	public LoopbackServer() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			mRequests++;
			mLastMethod = exchange.getRequestMethod();
			mLastBody = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			Map<String, String> headers = new HashMap<String, String>();
			// Header names are lower-cased, and only the first value of each header is kept.
			exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
			mLastHeaders = headers;
			byte[] body = mBodies.get(exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().add("X-Served", "yes");
			Integer status = mStatuses.get(exchange.getRequestURI().getPath());
			// A status set for the path wins even when there is no body; otherwise a path without
			// a body gets 404 and one with a body gets 200, and length -1 sends no body.
			exchange.sendResponseHeaders(status != null ? status : body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				if (body != null) out.write(body);
			}
		});
		mServer.start();
	}

	public void serve(String aPath, String aBody)
	{
		// getBytes without a charset uses the platform default.
		mBodies.put(aPath, aBody.getBytes());
	}

	public String url(String aPath)
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + aPath;
	}

	public void stop()
	{
		mServer.stop(0);
	}
}
