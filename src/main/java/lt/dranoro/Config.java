package lt.dranoro;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import lt.dranoro.utils.ApplicationCrashHandler;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Configuration object.
 */
public class Config {

	/** Number of milliseconds to wait for connection. */
	public static int CONNECTION_TIMEOUT = 30000;
	/** Default SQLite database version on creation. */
	public static int DATABASE_VERSION = 1;
	/** Debug mode status. */
	public static volatile boolean DEBUG = true;
	/** Thread pool size passed to the task manager. */
	public static final int THREAD_POOL = 0;
	/** Small float epsilon value. */
	public static final float DELTA = 0.0000000001f;
	/** Available heap size for cached items. */
	public static final int MAX_RAM_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 4);
	/** File downloading stream buffer size. */
	public static int DOWNLOAD_BUFFER_SIZE = 4096;
	/** Thread name prefix. */
	public static final String THREAD_PREFIX = "Thread";
	/** Thread priority. */
	public static final int THREAD_PRIORITY = Thread.MIN_PRIORITY;
	/** Default encoding. */
	public static final String ENCODING = "UTF-8";
	/** Maximum number of sound files that can be played in same time. */
	public static final int SOUND_LIMIT = 5;

	/** Keep database between application versions. */
	public static boolean keepOldDatabase = false;
	/** Full screen mode. */
	public boolean windowFullScreen = false;
	/** Show title bar. */
	public boolean windowTitleBar = false;
	/** Activity will be reseted on resume if set to true. */
	public boolean restartOnResume = false;
	/** Use sound manager. */
	public boolean useSoundManager = false;
	/** Use camera manager. */
	public boolean useCameraManager = false;
	/** Disables keyguard. Requires DISABLE_KEYGUARD permission. */
	public boolean disableKeyguard = false;
	/** Use geolocation manager. */
	public boolean useGeolocationManager = false;
	/** Default user agent field. */
	private String userAgent = null;
	/** Self signed SSL certificates KeyStore. */
	private KeyStore keyStore = null;
	/** Basic auth credentials. */
	private UsernamePasswordCredentials credentials = null;
	/** Listener called on unexpected application crash. */
	private ApplicationCrashHandler.ApplicationCrashListener applicationCrashListener = null;

	/**
	 * Returns default applications user agent string. If user agent is not set,
	 * then null will be returned.
	 * 
	 * @return default user agent
	 */
	public String getUserAgent() {
		// Stays null until setUserAgent is called; null clears it again.
		return userAgent;
	}

	/**
	 * Sets user agent. If set, then it is going to be used in all default
	 * web requests.
	 * 
	 * @param userAgent
	 *            to set
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Returns key store for https connection when using self signed keys.
	 * 
	 * @return null or keystore given
	 */
	public KeyStore getSSLKeyStore() {
		return keyStore;
	}

	/**
	 * Setup key store for https communication.
	 * 
	 * @param password
	 *            for keystore
	 * @param keyStoreStream
	 *            for key store
	 */
	public void setupSSLKeyStore(String password, InputStream keyStoreStream) {
		// Replaces any earlier key store. Load errors are only printed, so the key store may be
		// left unloaded or null, and callers get no signal.
		try {
			// The stream must hold a key store in BKS format, not JKS or PKCS12.
			keyStore = KeyStore.getInstance("BKS");
			// A null password throws a NullPointerException that is not caught here, but the
			// finally block still runs first.
			keyStore.load(keyStoreStream, password.toCharArray());
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// This method always closes the caller's stream, even when loading fails, so the
				// stream cannot be read again afterwards.
				keyStoreStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns basic auth credentials for http communication.
	 * 
	 * @return credentials or null if missing
	 */
	public UsernamePasswordCredentials getBasicAuthCredentials() {
		return credentials;
	}

	/**
	 * Setup username and password for http basic auth.
	 * 
	 * @param username
	 * @param password
	 */
	public void setupBasicAuthCredentials(String username, String password) {
		// Each call builds a new credentials object and replaces the previous one. There is no way
		// to clear it back to null.
		credentials = new UsernamePasswordCredentials(username, password);
	}

	/**
	 * Returns application crash listener to notify when application
	 * encounters fatal error.
	 * 
	 * @return crash listener or null
	 */
	public ApplicationCrashHandler.ApplicationCrashListener getApplicationCrashListener() {
		return applicationCrashListener;
	}

	/**
	 * Sets application crash listener to notify when application
	 * encounters fatal error.
	 * 
	 * @param applicationCrashListener
	 *            listener to set
	 */
	public void setApplicationCrashListener(ApplicationCrashHandler.ApplicationCrashListener applicationCrashListener) {
		// SMActivity.onCreate reads this only once, to decide whether to install the crash
		// handler. The listener must be set in the config returned by msCreateConfig; setting it
		// later installs no handler.
		this.applicationCrashListener = applicationCrashListener;
	}
}
