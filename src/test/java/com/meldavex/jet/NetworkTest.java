/*
 * Exercises the engine's network path from start to finish. Each test builds the Bundle the engine
 * would pass, starts the request through JetJniLib.cppCreateNetworkLoader, and idles the main
 * looper until the recorded networkFinished call for that id appears. A local HttpServer answers
 * every path from one handler. It records the method, query, Authorization header and body into
 * seen, so a test can check what was sent as well as what the engine received. Special paths serve
 * encrypted replies, zip archives, a stalled download and a 404.
 */
package com.meldavex.jet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.c;
import com.meldavex.mix.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.AppStart;
import stubs.EngineRecord;

/** Requests the engine starts through JetJniLib, served from a local HttpServer. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	/**
	 * request puts this key into every bundle as secretKey, and aes derives the server's AES key
	 * from the same string, so both sides use identical key bytes.
	 */
	private static final String KEY = "secret-key";

	private HttpServer server;
	/**
	 * Overwritten by each request, so a test reads it only right after the request it is checking.
	 */
	private final Map<String, String> seen = new HashMap<>();
	private ActivityController<MainActivity> controller;
	/**
	 * Each run takes the next id, so a test that makes several requests still matches every result
	 * to its own request.
	 */
	private int nextId = 100;
	/**
	 * Counts /zip-stall requests that arrive without a Range header, so only the first of them
	 * stalls.
	 */
	private int stalls = 0;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; request reads it back through
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			seen.put("method", exchange.getRequestMethod());
			seen.put("query", exchange.getRequestURI().getQuery());
			seen.put("auth", exchange.getRequestHeaders().getFirst("Authorization"));
			seen.put("body", new String(body, "UTF-8"));
			byte[] reply = ("hello " + path).getBytes("UTF-8");
			int code = 200;
			try {
				if (path.equals("/crypt")) {
					// The body arrives as Base64 of AES ciphertext. The server decrypts it,
					// records the plain text, and replies with the upper-cased text encrypted and
					// Base64-encoded, so "ping" comes back as "PING" only if the client decodes
					// and then decrypts.
					String plain = new String(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(body)), "UTF-8");
					seen.put("plain", plain);
					reply = Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, plain.toUpperCase().getBytes("UTF-8")));
				} else if (path.equals("/zip-stall")) {
					reply = zip("data/a.txt");
					String range = exchange.getRequestHeaders().getFirst("Range");
					if (range != null) { // a resume gets the rest from the asked offset
						// The pattern keeps the start offset of the header, so "bytes=300-" sends
						// bytes 300 to the end with status 206.
						reply = java.util.Arrays.copyOfRange(reply, Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")), reply.length);
						code = 206;
					} else if (stalls++ == 0) { // the first reply stalls halfway
						exchange.sendResponseHeaders(200, reply.length);
						exchange.getResponseBody().write(reply, 0, reply.length / 2);
						exchange.getResponseBody().flush();
						Thread.sleep(20000);
						return;
					}
				} else if (path.startsWith("/zip")) {
					// /zip holds an entry under data/, while any other /zip... path names its
					// entry "../evil.txt", which would land outside the target folder.
					reply = zip(path.equals("/zip") ? "data/a.txt" : "../evil.txt");
				} else if (path.equals("/missing")) {
					code = 404;
				}
			} catch (Exception e) {
				// A failure inside any special path turns the reply into a 500 that keeps the
				// default "hello" body.
				code = 500;
			}
			exchange.sendResponseHeaders(code, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		// A cached pool lets the retry be served while the stalled exchange is still asleep on
		// another thread.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		c.reset();
		controller = AppStart.launch();
	}

	@After
	public void stop() {
		// The activity is torn down before the server stops, so no request is still waiting on a
		// closed port.
		controller.pause().stop().destroy();
		server.stop(0);
	}

	private static byte[] aes(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// Arrays.copyOf pads the key bytes with zeros or cuts them to exactly 16 bytes, giving an
		// AES-128 key; the client must use the same ECB mode and PKCS5 padding.
		cipher.init(mode, new SecretKeySpec(java.util.Arrays.copyOf(KEY.getBytes("UTF-8"), 16), "AES"));
		return cipher.doFinal(data);
	}

	private static byte[] zip(String entry) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			// Each archive holds a directory entry, the named file containing "inside", and pack.z
			// containing "index"; the tests expect the engine's data to begin with 5, a NUL and
			// that five-byte "index".
			out.putNextEntry(new ZipEntry("data/"));
			out.putNextEntry(new ZipEntry(entry));
			out.write("inside".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("pack.z"));
			out.write("index".getBytes("UTF-8"));
		}
		return bytes.toByteArray();
	}

	/**
	 * Fills every key HttpTaskLoader2 reads. option is a bit set, param is encoded with the
	 * platform's default charset, and download tests overwrite pathString with a target file.
	 */
	private Bundle request(String path, long option, String param) {
		Bundle bundle = new Bundle();
		bundle.putString("urlString", "http://127.0.0.1:" + server.getAddress().getPort() + path);
		bundle.putString("pathString", "");
		bundle.putLong("requestOption", option);
		bundle.putByteArray("requestParam", param.getBytes());
		bundle.putString("binaryParamName", "");
		bundle.putString("secretKey", KEY);
		bundle.putInt("retryNum", 0);
		bundle.putInt("timeoutSecond", 5);
		bundle.putBoolean("enableNetwork", true);
		return bundle;
	}

	/** Starts the request at the engine's entry; returns networkFinished's (code, data). */
	private Object[] run(Bundle bundle) throws Exception {
		int id = nextId++;
		JetJniLib.cppCreateNetworkLoader(id, bundle);
		// Up to 1000 rounds of idling and 10 ms sleeps give each request about ten seconds, enough
		// for the stalled test's 1-second timeout plus its retry.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (EngineRecord.Call call : EngineRecord.calls("networkFinished")) {
				if (call.args[0].equals(id)) {
					// Argument 1 of networkFinished is the response code and argument 3 the data
					// bytes, returned as UTF-8 text.
					return new Object[] {call.args[1], new String((byte[]) call.args[3], "UTF-8")};
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no networkFinished for " + id);
	}

	@Test
	public void getWithQueryReportsBodyToTheEngine() throws Exception {
		// Option 0 sends a GET with the param as its query string and passes the reply body on to
		// the engine unchanged.
		assertArrayEquals(new Object[] {200, "hello /game"}, run(request("/game", 0, "a=1&b=2")));
		assertEquals("GET", seen.get("method"));
		assertEquals("a=1&b=2", seen.get("query"));
	}

	@Test
	public void postIsEncryptedAndEncodedAndTheReplyDecodedAndDecrypted() throws Exception {
		// These bits, 205 in total, make a POST whose body is encrypted and Base64-encoded and
		// whose reply is decoded and then decrypted.
		assertArrayEquals(new Object[] {200, "PING"}, run(request("/crypt", 1 | 8 | 128 | 64 | 4, "ping")));
		assertEquals("POST", seen.get("method"));
		assertEquals("ping", seen.get("plain"));
	}

	@Test
	public void downloadsToAFileAndUnpacksZipsInsideTheFolderOnly() throws Exception {
		File dir = Files.createTempDirectory("dl").toFile();
		// Option 2 writes the body to pathString, creating the missing save folder, and hands the
		// engine empty data.
		Bundle download = request("/file", 2, "");
		download.putString("pathString", new File(dir, "save/file.bin").getPath());
		assertArrayEquals(new Object[] {200, ""}, run(download));
		assertEquals("hello /file", new String(Files.readAllBytes(new File(dir, "save/file.bin").toPath())));

		// Adding 4096 also unpacks the archive beside pack.zip and returns an index that contains
		// the extracted file's path.
		Bundle zip = request("/zip", 2 | 4096, "");
		zip.putString("pathString", new File(dir, "pack.zip").getPath());
		String index = (String) run(zip)[1];
		assertTrue(index, index.startsWith("5\0index"));
		assertTrue(index, index.contains(new File(dir, "data/a.txt").getPath()));
		assertEquals("inside", new String(Files.readAllBytes(new File(dir, "data/a.txt").toPath())));

		Bundle evil = request("/zip-evil", 2 | 4096, "");
		evil.putString("pathString", new File(dir, "in/pack.zip").getPath());
		// An entry that would leave the folder finishes the request with 920, and evil.txt is
		// never written next to it.
		assertEquals(920, run(evil)[0]);
		assertTrue(!new File(dir, "evil.txt").exists());
	}

	@Test
	public void zipDownloadStalledHalfwayTimesOutAndIsFetchedWholeOnRetry() throws Exception {
		Bundle zip = request("/zip-stall", 2 | 4096, "");
		zip.putString("pathString", new File(Files.createTempDirectory("dl").toFile(), "pack.zip").getPath());
		// A 1-second timeout with one retry: the first attempt stalls, and the final 200 rather
		// than 206 shows the retry asked for the whole archive again with no Range header.
		zip.putInt("timeoutSecond", 1);
		zip.putInt("retryNum", 1);
		Object[] finished = run(zip);
		assertEquals(200, finished[0]);
		assertTrue((String) finished[1], ((String) finished[1]).startsWith("5\0index"));
	}

	@Test
	public void errorsAndOfflineGiveTheirCodes() throws Exception {
		assertArrayEquals(new Object[] {404, ""}, run(request("/missing", 0, "")));
		ConnectivityManager manager = (ConnectivityManager) controller.get()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next request finishes with 950 and empty data.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertArrayEquals(new Object[] {950, ""}, run(request("/game", 0, "")));
	}

	@Test
	public void basicAuthAndAuthHeaderReachTheServer() throws Exception {
		// Option 256 sends the basic user and password, and the server sees "basic " followed by
		// Base64 of "user:pass".
		Bundle basic = request("/auth", 256, "");
		basic.putString("basicUserName", "user");
		basic.putString("basicPassword", "pass");
		assertEquals(200, run(basic)[0]);
		assertEquals("basic " + Base64.getEncoder().encodeToString("user:pass".getBytes()), seen.get("auth"));

		// Option 32768 sends authHeader as the Authorization value unchanged.
		Bundle header = request("/auth", 32768, "");
		header.putString("authHeader", "Bearer token-1");
		assertEquals(200, run(header)[0]);
		assertEquals("Bearer token-1", seen.get("auth"));
	}
}
