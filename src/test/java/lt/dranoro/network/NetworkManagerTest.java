/*
 * Runs NetworkManager against a local com.sun HTTP or HTTPS server bound to a free port. start
 * installs one handler that logs each request's method, path, User-Agent and Authorization into
 * seen, and then either echoes the request body, serves a generated PNG, returns a running count
 * for /count, or answers 404 for /missing. run drives executeAsync and pumps the main looper until
 * the callback has delivered a response. The tests cover image loading through an adapter, error
 * and POST replies, response caching by lifetime, and trust of a configured key store; tearDown
 * clears the static TestActivity.config and stops any server still running.
 */
package lt.dranoro.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import lt.dranoro.Config;
import lt.dranoro.TestActivity;
import lt.dranoro.adapters.SMAdapter;
import lt.dranoro.memory.MemoryManager;
import lt.dranoro.tasks.TaskManager;

import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
	private HttpServer server;
	// The server's threads answer the slow and the fast image at once, so both may add here together.
	private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Incremented on every /count request, and the new value is the reply, so an answer of 1 after
	 * later requests proves a cached response.
	 */
	private int hits = 0;

	private String start(HttpServer server) throws IOException {
		this.server = server;
		server.createContext("/", (HttpExchange exchange) -> {
			String path = exchange.getRequestURI().getPath();
			seen.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("User-Agent")
					+ " " + exchange.getRequestHeaders().getFirst("Authorization"));
			// The body is read before answering so that any path not handled below echoes exactly
			// what was posted.
			byte[] body = exchange.getRequestBody().readAllBytes();
			// PNG paths get a freshly encoded image: 9 pixels wide for /slow.png after a 700 ms
			// delay, and 3 wide otherwise, so the width shows which reply reached a view.
			if (path.endsWith(".png")) {
				boolean slow = path.equals("/slow.png");
				try {
					Thread.sleep(slow ? 700 : 0);
				} catch (InterruptedException e) {
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(new BufferedImage(slow ? 9 : 3, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
				body = png.toByteArray();
			} else if (path.equals("/count")) {
				body = String.valueOf(++hits).getBytes();
			}
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// A cached thread pool lets the slow and fast image requests be served side by side
		// instead of one after the other.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Binding to port 0 lets the system pick a free port; getAddress reports the one actually
		// used.
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		TestActivity.config = null;
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * The callback fills a two-slot array. The loop polls every 10 ms for up to 10 seconds and
	 * idles the main looper each time so work posted there can run. It waits only on the response
	 * slot, so a null response after return means a timeout.
	 */
	private static Object[] run(NetworkManager nm, NetworkRequest request) throws InterruptedException {
		final Object[] result = new Object[2];
		nm.executeAsync(request, (bitmap, response) -> {
			result[0] = bitmap;
			result[1] = response;
		});
		long end = System.currentTimeMillis() + 10000;
		while (result[1] == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result;
	}

	/**
	 * Builds a manager outside any activity, with the main-looper Handler for results, so that
	 * each Config can be tried on its own.
	 */
	private static NetworkManager manager(Config config) {
		MemoryManager mm = new MemoryManager(RuntimeEnvironment.getApplication());
		return new NetworkManager(RuntimeEnvironment.getApplication(), new TaskManager(new Handler(), 0), mm,
				new Handler(Looper.getMainLooper()), config);
	}

	@Test
	public void requestsCarryConfigAndAnswerImagesBodiesErrorsAndCache() throws Exception {
		String base = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		// The activity picks up this static config while it is built, so the agent and credentials
		// must be set before buildActivity.
		TestActivity.config = new Config();
		TestActivity.config.setUserAgent("agent/1");
		TestActivity.config.setupBasicAuthCredentials("user", "pass");
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

		ImageView image = new ImageView(activity);
		// Only loadImageFromUrl is used, so the abstract adapter methods are stubbed.
		SMAdapter adapter = new SMAdapter(activity) {
			public int getCount() { return 0; }
			public Object getItem(int position) { return null; }
			public View getView(int position, View convertView, ViewGroup parent) { return null; }
		};
		// The row is recycled to a fast image before its slow one arrives, which must not blank it.
		adapter.loadImageFromUrl(image, base + "/slow.png");
		adapter.loadImageFromUrl(image, base + "/image.png");
		// Waits the full 2 seconds, past the 700 ms slow reply, so a late slow image would have
		// had time to overwrite the view; width 3 shows the fast image stayed.
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		assertEquals(3, image.getDrawable().getIntrinsicWidth());
		// The logged line proves that the configured user agent and Basic credentials went out
		// with the image request.
		assertTrue(seen.contains("GET /image.png agent/1 Basic dXNlcjpwYXNz"));
		seen.clear();

		// A 404 still reaches the callback, with no bitmap, an invalid response and the status
		// code kept.
		Object[] missing = run(activity.getNM(), new NetworkRequest(base + "/missing"));
		assertNull(missing[0]);
		assertFalse(((NetworkResponse) missing[1]).isValid());
		assertEquals(404, ((NetworkResponse) missing[1]).getStatusCode());

		NetworkRequest post = new NetworkRequest(base + "/echo", NetworkRequest.METHOD_POST);
		post.setEntity(new StringEntity("hello"));
		Object[] echoed = run(activity.getNM(), post);
		assertEquals("hello", new String(((NetworkResponse) echoed[1]).getContentBuffer()));
		// Index 1 because the /missing request was the first one logged after the clear.
		assertTrue(seen.get(1).startsWith("POST /echo"));

		// The third constructor argument is a cache lifetime in ms. The first /count fetches 1 and
		// caches it for a minute; the request without a lifetime reaches the server and gets 2;
		// /count?short is fetched as 3 and kept for 300 ms, so after 400 ms it has expired and the
		// next request gets 4 even though it asks for a long lifetime.
		assertEquals("1", new String(((NetworkResponse) run(activity.getNM(),
				new NetworkRequest(base + "/count", NetworkRequest.METHOD_GET, 60000))[1]).getContentBuffer()));
		assertEquals("2", new String(((NetworkResponse) run(activity.getNM(),
				new NetworkRequest(base + "/count"))[1]).getContentBuffer()));
		run(activity.getNM(), new NetworkRequest(base + "/count?short", NetworkRequest.METHOD_GET, 300));
		Thread.sleep(400);
		assertEquals("4", new String(((NetworkResponse) run(activity.getNM(),
				new NetworkRequest(base + "/count?short", NetworkRequest.METHOD_GET, 60000))[1]).getContentBuffer()));
		// With the server stopped, the cached first /count answer still comes back valid as 1,
		// while a request without a lifetime fails.
		server.stop(0);
		server = null;
		NetworkResponse cached = (NetworkResponse) run(activity.getNM(),
				new NetworkRequest(base + "/count", NetworkRequest.METHOD_GET, 60000))[1];
		assertTrue(cached.isValid());
		assertEquals("1", new String(cached.getContentBuffer()));
		assertFalse(((NetworkResponse) run(activity.getNM(), new NetworkRequest(base + "/count"))[1]).isValid());
	}

	@Test
	public void httpsTrustsTheConfiguredKeyStoreOnly() throws Exception {
		// The server presents the PKCS12 key from the test resources. Only the manager whose
		// Config loads the matching trust store gets a valid reply; a default Config yields status
		// 999 instead.
		KeyStore serverKeys = KeyStore.getInstance("PKCS12");
		serverKeys.load(getClass().getResourceAsStream("/ssl/server.p12"), "secret".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(serverKeys, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		String base = start(https);

		Config trusting = new Config();
		trusting.setupSSLKeyStore("secret", getClass().getResourceAsStream("/ssl/trust.bks"));
		assertTrue(((NetworkResponse) run(manager(trusting), new NetworkRequest(base + "/"))[1]).isValid());
		assertEquals(999, ((NetworkResponse) run(manager(new Config()), new NetworkRequest(base + "/"))[1]).getStatusCode());
	}
}
