// Stand-in for the postcode lookup server, which can't be had here: a small HTTP server on
// loopback that answers RavPostcodeLookup's query (postcode, extra) with "lat,lon" from
// postcodes.csv beside it, 404 for an unknown postcode and 403 for a wrong checksum.
// Start: java -cp target/classes postcodeserver.PostcodeServer [port] [csv], then point the
// library at it with -Dravlib.postcode.url=http://127.0.0.1:PORT/services/postcodelookup.php
package postcodeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class PostcodeServer
{
	public static final String PATH = "/services/postcodelookup.php";
	// The suffix that the lookup adds before it hashes the postcode for "extra".
	private static final String SALT = "-CHECKSUM_SALT_PLACEHOLDER";

	/**
	 * Starts on loopback; port 0 takes a free one. Returns the server, whose address tells the port.
	 */
	public static HttpServer start(int aPort, String aCsv) throws IOException
	{
		final Map<String, String> places = new HashMap<String, String>();
		for (String line : Files.readAllLines(Paths.get(aCsv), StandardCharsets.UTF_8))
		{
			String[] f = line.split(",");
			if (f.length == 3) places.put(f[0].replace(" ", "").toUpperCase(), f[1] + "," + f[2]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
		server.createContext(PATH, exchange -> answer(exchange, places));
		server.start();
		return server;
	}

	private static void answer(HttpExchange aExchange, Map<String, String> aPlaces) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = aExchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String postcode = query.getOrDefault("postcode", "").replace(" ", "");
		int status = 200;
		String body = aPlaces.get(postcode.toUpperCase());
		if (!md5(postcode + SALT).equals(query.get("extra")))
		{
			status = 403;
			body = "bad checksum";
		}
		else if (body == null)
		{
			status = 404;
			body = "unknown postcode";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		aExchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = aExchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static String md5(String aText)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(aText.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	public static void main(String[] aArgs) throws IOException
	{
		HttpServer server = start(aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : 8080,
				aArgs.length > 1 ? aArgs[1] : "stubs/postcodeserver/postcodes.csv");
		System.out.println("Postcode server on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
	}
}
