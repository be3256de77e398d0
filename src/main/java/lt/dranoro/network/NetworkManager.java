/*
 * Performs HTTP requests on task manager threads with one shared Apache client. When a request's
 * cache timeout lies ahead, bodies are read from and stored to the memory manager's cache files.
 * The decoded bitmap and the response are delivered on the handler's thread. The configuration
 * supplies the user agent, basic credentials and an optional https key store. onDestroy shuts the
 * client's connections, so requests must not run after it.
 */
package lt.dranoro.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import lt.dranoro.Config;
import lt.dranoro.interfaces.LifeCycle;
import lt.dranoro.memory.MemoryManager;
import lt.dranoro.tasks.TaskManager;
import lt.dranoro.utils.L;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs network requests on the task manager and answers them through the handler. Requests
 * carry the configuration's user agent and basic auth credentials, https trusts its key store,
 * and responses of requests with a cache timeout in the future are cached by the memory manager.
 */
@SuppressWarnings("deprecation")
public class NetworkManager implements LifeCycle {

	/**
	 * Receives the response and the bitmap decoded from a valid response, otherwise null.
	 */
	public interface ImageRunnable {
		/**
		 * Called on the handler's thread. The result is null when the response is not valid or its
		 * bytes do not decode as an image.
		 */
		public void run(Bitmap result, NetworkResponse response);
	}

	private TaskManager taskManager;
	private MemoryManager memoryManager;
	private Handler handler;
	private Config config;
	/**
	 * Shared by every worker thread, which is why it is built on a thread-safe connection manager.
	 */
	private DefaultHttpClient client;

	public NetworkManager(Context context, TaskManager taskManager, MemoryManager memoryManager, Handler handler,
			Config config) {
		this.taskManager = taskManager;
		this.memoryManager = memoryManager;
		this.handler = handler;
		this.config = config;

		HttpParams params = new BasicHttpParams();
		// The same timeout bounds both connecting and waiting for data.
		HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, Config.CONNECTION_TIMEOUT);

		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		if (config.getSSLKeyStore() != null) {
			try {
				// If the key store cannot build a socket factory, the error is logged and the
				// default factory stays in use for https.
				sslSocketFactory = new SSLSocketFactory(config.getSSLKeyStore());
			} catch (GeneralSecurityException e) {
				L.w("Unable to use SSL key store. Error: %s", e.toString());
			}
		}
		SchemeRegistry registry = new SchemeRegistry();
		// Only these two schemes are registered: http on port 80 and https on port 443.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sslSocketFactory, 443));
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	/**
	 * Runs the request on the task manager and posts the result to the runnable through the
	 * handler.
	 */
	public void executeAsync(final NetworkRequest request, final ImageRunnable runnable) {
		// Network I/O and bitmap decoding both run on the task manager, off the handler's thread.
		// Only the callback is posted back.
		taskManager.execute(new Runnable() {
			@Override
			public void run() {
				final NetworkResponse response = execute(request);
				final Bitmap bitmap = response.isValid() ? BitmapFactory.decodeByteArray(
						response.getContentBuffer(), 0, response.getContentBuffer().length) : null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						runnable.run(bitmap, response);
					}
				});
			}
		});
	}

	/**
	 * Runs the request on the calling thread, or answers it from the cache while its cache
	 * timeout lies in the future.
	 */
	private NetworkResponse execute(NetworkRequest request) {
		// For example, a timeout one minute from now makes the request cacheable. Zero or any past
		// time skips the cache for both reading and writing.
		boolean cached = request.getCacheTimeout() > System.currentTimeMillis();
		// The URI text is the cache key, so requests for the same URI share one entry whatever
		// their method or headers.
		String key = String.valueOf(request.getURI());
		if (cached) {
			byte[] bytes = memoryManager.loadFromCacheFile(key);
			// On a cache miss the request goes to the network.
			if (bytes != null) {
				return new NetworkResponse(bytes);
			}
		}

		HttpUriRequest httpRequest = request.getRequest();
		if (config.getUserAgent() != null) {
			httpRequest.setHeader("User-Agent", config.getUserAgent());
		}
		if (config.getBasicAuthCredentials() != null) {
			// The credentials become an Authorization header set on every request up front, not in
			// answer to a challenge.
			httpRequest.setHeader(BasicScheme.authenticate(config.getBasicAuthCredentials(), Config.ENCODING, false));
		}

		NetworkResponse response;
		try {
			HttpResponse httpResponse = client.execute(httpRequest);
			response = new NetworkResponse(httpResponse.getStatusLine().getStatusCode(),
					httpResponse.getStatusLine().getReasonPhrase(), read(httpResponse.getEntity()));
		} catch (Exception e) {
			L.w("Unable to execute request %s. Error: %s", key, e.toString());
			return new NetworkResponse(false);
		}

		// Only valid bodies are stored, together with the request's cache timeout.
		if (cached && response.isValid()) {
			memoryManager.saveToCacheFile(key, response.getContentBuffer(), request.getCacheTimeout());
		}
		return response;
	}

	private static byte[] read(HttpEntity entity) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A response without an entity gives an empty body, not null.
		if (entity != null) {
			InputStream is = entity.getContent();
			byte[] buffer = new byte[Config.DOWNLOAD_BUFFER_SIZE];
			int read;
			while ((read = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			is.close();
		}
		return bytes.toByteArray();
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
		L.d("Releasing network manager.");
		client.getConnectionManager().shutdown();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
	}
}
