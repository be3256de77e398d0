package lt.dranoro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

import lt.mstools.R;
import lt.dranoro.Config;
import lt.dranoro.camera.CameraManager;
import lt.dranoro.interfaces.LifeCycle;
import lt.dranoro.interfaces.Managers;
import lt.dranoro.memory.MemoryManager;
import lt.dranoro.network.NetworkManager;
import lt.dranoro.sound.SoundManager;
import lt.dranoro.tasks.TaskManager;
import lt.dranoro.utils.AndroidSystem;
import lt.dranoro.utils.ApplicationCrashHandler;
import lt.dranoro.utils.GeolocationManager;
import lt.dranoro.utils.L;
import lt.dranoro.utils.Profiler;
import lt.dranoro.utils.UtilitiesManager;
import lt.dranoro.views.ViewContainer;

/**
 * Main Activity class. Contains most of important functionalities, managers and
 * event handlers.
 */
public abstract class SMActivity extends Activity implements Managers {

	/** Memory manager. Used for memory management and caching. */
	private MemoryManager memoryManager;
	/** Network manager. Used all network communications. */
	private NetworkManager networkManager;
	/** Task manager. Handles all threading. */
	private TaskManager taskManager;
	/** Sound manager. Manages all sound events. */
	private SoundManager soundManager;
	/** Camera manager. Needs to be set up in configuration */
	private CameraManager cameraManager;
	/** Geolocation manager. Needs to be set up in configuration. */
	private GeolocationManager geolocationManager;
	/** Misc help utilities. */
	private UtilitiesManager utilitiesManager;
	/** Classes with lifecycle in Android. */
	private ArrayList<LifeCycle> lifeCycleList = new ArrayList<LifeCycle>();
	/** Main configuration object. */
	private Config config;
	/** Stack with all view containers. */
	protected Stack<ViewContainer> views;
	/** Indicates that views are in transition state. */
	protected boolean switchingViews = false;
	/** Containing all available information about system. */
	protected AndroidSystem systemInfo = null;
	/** Group where all views are added. */
	protected ViewGroup contentViewGroup = null;
	/** True after onCreate until onPause. */
	protected boolean activityCreated;
	/** Var is set to true in onResume. */
	private boolean isInForeground;
	/** Var is set to true in onCreate. */
	private boolean valid;
	/** Set when config.disableKeyguard turns the keyguard off; onDestroy turns it back on. */
	private KeyguardManager.KeyguardLock keyguardLock;

	/**
	 * Sets initial empty state of managers and views stack. Managers are
	 * created later in onCreate.
	 */
	public SMActivity() {
		// Managers stay null until onCreate creates them. Getters called before that return null.
		memoryManager = null;
		networkManager = null;
		taskManager = null;
		soundManager = null;
		cameraManager = null;
		geolocationManager = null;
		utilitiesManager = null;

		lifeCycleList = new ArrayList<LifeCycle>();

		config = null;

		views = new Stack<ViewContainer>();
		switchingViews = false;

		systemInfo = null;
		contentViewGroup = null;

	}

	/**
	 * Return configuration object with all properties. If null is returned,
	 * default configuration is used.
	 * 
	 * @return configuration object
	 */
	protected abstract Config msCreateConfig();

	/**
	 * Code for initializing application setup. This code may contain setup for
	 * Task manager. Method is called right after creating all managers.
	 */
	protected abstract void msStart();

	/**
	 * Called on back key press. If this method returns true, then application
	 * will not do default behaviour on back key press.
	 * 
	 * @return true if this method handles back key press, otherwise false
	 */
	protected abstract boolean msBackKeyPress();

	/**
	 * Returns root view which will be added in view stack. Main view is created
	 * in reset method.
	 * 
	 * @param extras
	 *            from intent to main activity
	 * @return main view container
	 */
	protected abstract ViewContainer msMainView(Bundle extras);

	/**
	 * Returns main layout id. This layout must contain view group returned by
	 * msGetContentContainer.
	 * 
	 * @return main layout id
	 */
	protected abstract int msGetMainLayoutId();

	/**
	 * Returns id of view group inside main layout where all views are later
	 * added.
	 * 
	 * @return content container id
	 */
	protected abstract int msGetContentContainer();

	/**
	 * Returns configuration object with given properties.
	 * 
	 * @return Configuration object.
	 */
	public Config getConfig() {
		return config;
	}

	@Override
	public MemoryManager getMM() {
		return memoryManager;
	}

	@Override
	public NetworkManager getNM() {
		return networkManager;
	}

	@Override
	public TaskManager getTM() {
		return taskManager;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	public GeolocationManager getGeolocationManager() {
		return geolocationManager;
	}

	/**
	 * Returns object with all information about Android OS environment. Do not
	 * use this object in constructor of activity where called.
	 * 
	 * @return required system information
	 */
	public AndroidSystem getSystem() {
		return systemInfo;
	}

	/**
	 * Returns reference to views stack. Changing this object is not allowed.
	 * 
	 * @return views stack
	 */
	public synchronized Stack<ViewContainer> getViews() {
		return views;
	}

	/**
	 * Returns simple utilities manager.
	 * 
	 * @return misc utilities manager
	 */
	public UtilitiesManager getUtilities() {
		return utilitiesManager;
	}

	/**
	 * Returns current view.
	 * 
	 * @return view container
	 */
	public ViewContainer getCurrentView() {
		// Throws EmptyStackException when no view was pushed, for example when msMainView returned
		// null.
		return views.peek();
	}

	/**
	 * Returns if onCreate was already called. Method returns false after
	 * onPause.
	 * 
	 * @return true if already created
	 */
	public boolean isCreated() {
		return activityCreated;
	}

	/**
	 * Returns true if activity is in foreground, meaning that onResume has been
	 * called, but not onPause.
	 * 
	 * @return true if in foreground
	 */
	public boolean isInForeground() {
		return isInForeground;
	}

	public boolean isValid() {
		return valid;
	}

	public void refreshView() {
		// Pops and pushes back the same container, so the stack size is unchanged. An empty stack
		// throws EmptyStackException.
		final ViewContainer currentVC = views.pop();
		currentVC.reload();
		contentViewGroup.removeAllViews();
		contentViewGroup.addView(currentVC.getView());

		currentVC.resume();
		views.push(currentVC);
	}

	/**
	 * Places new view in top of the views stack. Method contains slide
	 * animation.
	 * 
	 * @param vc
	 *            new view container
	 * @param runnable
	 *            called after animation ends, may be null
	 */
	public void pushView(ViewContainer vc, final Runnable runnable) {
		// Calls made during a transition are dropped, not queued, and their runnable never runs.
		if (switchingViews) {
			return;
		}
		// With reuseView, pushing the class already on top does nothing. Otherwise an older
		// instance of the same class is pushed again in place of vc, so one container can appear
		// twice in the stack.
		if (views.size() > 0 && vc.reuseView()) {
			if (views.peek().getClass().equals(vc.getClass())) {
				return;
			}
			for (ViewContainer tmp : views) {
				if (tmp.getClass().equals(vc.getClass())) {
					vc = tmp;
					break;
				}
			}
		}

		switchingViews = true;

		views.push(vc);
		// Read before addView. Index 0 is still the outgoing view, or null when the group is
		// empty.
		final View oldView = contentViewGroup.getChildAt(0);
		final View newView = vc.getView();

		contentViewGroup.addView(newView);

		// The first view is shown without animation. It is not resumed here and the runnable is
		// not called; onResume resumes the top view.
		if (oldView == null) {
			switchingViews = false;
			return;
		}

		// The outgoing container is the one just below the new top.
		final ViewContainer oldViewContainer = views.get(views.size() - 2);
		oldViewContainer.pause();

		Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in);
		Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out);

		final ViewContainer newViewContainer = vc;
		slideIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The old container is destroyed but stays in the stack. A later popView resumes
				// it again, so containers must handle resume after destroy.
				oldViewContainer.destroy();
				newViewContainer.resume();
				contentViewGroup.removeView(oldView);
				switchingViews = false;

				if (runnable != null) {
					runnable.run();
				}
			}
		});
		// Cleanup hangs only on slideIn ending. switchingViews stays true until then.
		oldView.startAnimation(slideOut);
		newView.startAnimation(slideIn);
	}

	/**
	 * Pops view from views stack. Method contains slide animation. Do not use
	 * this method in onDestroy method of activity. This method is only for
	 * application usage.
	 * 
	 * @see pushView(ViewContainer, Runnable)
	 */
	public void popView(final Runnable runnable) {
		if (switchingViews) {
			return;
		}
		// The root view is never popped. This check also keeps views.peek() below from failing.
		if (views.size() <= 1) {
			return;
		}

		switchingViews = true;

		final ViewContainer oldViewContainer = views.pop();
		final View oldView = oldViewContainer.getView();
		// The outgoing view gives up focus so it cannot take key or touch focus while it slides
		// out.
		oldView.setFocusable(false);
		oldView.setFocusableInTouchMode(false);

		if (views.size() == 0) {
			oldViewContainer.pause();
			oldViewContainer.destroy();
			switchingViews = false;
			if (runnable != null) {
				runnable.run();
			}
			return;
		}

		final ViewContainer newViewContainer = views.peek();
		final View newView = newViewContainer.getView();
		contentViewGroup.addView(newView);
		oldViewContainer.pause();

		Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_off_in);
		Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_off_out);

		slideIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				oldViewContainer.destroy();
				newViewContainer.resume();
				contentViewGroup.removeView(oldView);
				newView.setVisibility(View.VISIBLE);
				switchingViews = false;

				if (runnable != null) {
					runnable.run();
				}
			}
		});

		oldView.startAnimation(slideOut);
		newView.startAnimation(slideIn);
	}

	/**
	 * Pops view from views stack without animation.
	 */
	public void popView() {
		// As in popView(Runnable), a call made during an animated transition is dropped.
		if (switchingViews || views.size() <= 1) {
			return;
		}

		switchingViews = true;

		final ViewContainer oldViewContainer = views.pop();
		final View oldView = oldViewContainer.getView();
		oldView.setFocusable(false);
		oldView.setFocusableInTouchMode(false);

		if (views.size() == 0) {
			oldViewContainer.pause();
			oldViewContainer.destroy();
			switchingViews = false;
			return;
		}

		final ViewContainer newViewContainer = views.peek();
		View newView = newViewContainer.getView();
		contentViewGroup.addView(newView);

		oldViewContainer.pause();
		oldViewContainer.destroy();
		newViewContainer.resume();
		contentViewGroup.removeView(oldView);

		newView.setVisibility(View.VISIBLE);

		switchingViews = false;
	}

	/**
	 * Adds object to predefined list which will get lifecycle calls. After
	 * creating some new object that implements LifeCycle interface, use this
	 * method to add the object. The following methods are called in the
	 * activity for all lifecycle objects:
	 * 
	 * <ul>
	 * <li>onResume</li>
	 * <li>onPause</li>
	 * <li>onStop</li>
	 * <li>onDestroy</li>
	 * <li>onSaveInstanceState</li>
	 * <li>onRestoreInstanceState</li>
	 * </ul>
	 * 
	 * @see LifeCycle
	 */
	public void addToLifeCycle(LifeCycle lcObject) {
		lifeCycleList.add(lcObject);
	}

	/**
	 * Resets activity views. Clears all views from stack and then pushes
	 * default main view. This method is called in onCreate or onResume,
	 * depending on configuration.
	 */
	public void reset() {
		L.d("Reseting application.");

		// Containers are dropped without pause or destroy. Emptying the group makes the following
		// pushView skip the animation.
		views.clear();
		contentViewGroup.removeAllViews();

		// A null main view leaves the stack empty. getCurrentView and refreshView then throw.
		ViewContainer vc = msMainView(getIntent().getExtras());
		if (vc == null) {
			L.e("Main view is null.");
			return;
		}
		pushView(vc, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// If msBackKeyPress returns true, the key is consumed; otherwise default handling
			// runs.
			return msBackKeyPress() || super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (!msBackKeyPress()) {
			super.onBackPressed();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle data) {
		L.i("Activity onCreate %s", getClass().getSimpleName());
		// The config is built before super.onCreate so the flags below can be applied. A null
		// result falls back to default values.
		config = msCreateConfig();
		if (config == null) {
			config = new Config();
		}
		if (Config.DEBUG) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
		}

		super.onCreate(data);

		activityCreated = true;

		if (config.getApplicationCrashListener() != null) {
			// Installed only when a listener exists at this point. It replaces the process-wide
			// default handler.
			Thread.setDefaultUncaughtExceptionHandler(new ApplicationCrashHandler(this));
		}

		if (config.windowFullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (config.disableKeyguard) {
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("keyguard");
			keyguardLock.disableKeyguard();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		if (!config.windowTitleBar) {
			// Must happen before setContentView, or Android throws because window features are
			// requested after content was added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// These early returns leave all managers null and valid false, but onResume still runs
		// afterwards.
		if (msGetMainLayoutId() == 0) {
			L.e("Method msGetMainLayoutId() must return valid id.");
			return;
		}
		if (msGetContentContainer() == 0) {
			L.e("Method msGetContentContainer() must return valid content container id.");
			return;
		}
		// The layout is inflated only when it is not already in the window. contentViewGroup is
		// assigned only in this branch.
		if (findViewById(msGetMainLayoutId()) == null) {
			if (Config.DEBUG) {
				Profiler.onStart("set_content_view", "Setting content view.");
			}

			setContentView(msGetMainLayoutId());

			if (Config.DEBUG) {
				Profiler.onStop("set_content_view", "Content view set.");
			}

			contentViewGroup = (ViewGroup) findViewById(msGetContentContainer());
			if (contentViewGroup == null) {
				L.e("Main layout XML must contain layout with id returned by msGetContentContainer()");
				return;
			}
		}

		// Above API 9 this replaces the debug thread policy set earlier with permitAll, so
		// main-thread disk and network access are not reported. The VM policy stays in place.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		systemInfo = new AndroidSystem(this);
		utilitiesManager = new UtilitiesManager(this);
		// Order matters: NetworkManager takes taskManager and memoryManager, so both must exist
		// first. The list order is also the order of lifecycle calls.
		lifeCycleList.add(memoryManager = new MemoryManager(this));
		lifeCycleList.add(taskManager = new TaskManager(new Handler(), Config.THREAD_POOL));
		lifeCycleList.add(networkManager = new NetworkManager(this, taskManager, memoryManager, new Handler(), config));
		if (config.useSoundManager) {
			lifeCycleList.add(soundManager = new SoundManager(this));
		}
		if (config.useCameraManager) {
			lifeCycleList.add(cameraManager = new CameraManager(this));
		}
		if (config.useGeolocationManager) {
			lifeCycleList.add(geolocationManager = new GeolocationManager(this));
		}
		// Set before msStart so code there sees a valid activity and non-null managers.
		valid = true;
		msStart();

		// reset runs in exactly one place, here or in onResume, depending on restartOnResume.
		if (!config.restartOnResume) {
			reset();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		L.i("Activity onResume %s", getClass().getSimpleName());

		isInForeground = true;
		if (config.restartOnResume) {
			reset();
		}
		// Resumes the top view after any reset. pushView does not resume the first view, so this
		// call is what resumes it.
		if (views.size() > 0) {
			views.peek().resume();
		}
		for (LifeCycle obj : lifeCycleList) {
			obj.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		L.i("Activity onPause %s", getClass().getSimpleName());

		isInForeground = false;
		// Cleared on pause, so isCreated is false from onPause until the next onCreate.
		activityCreated = false;
		if (views.size() > 0) {
			views.peek().pause();
		}
		for (LifeCycle obj : lifeCycleList) {
			obj.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		L.i("Activity onStop %s", getClass().getSimpleName());

		for (LifeCycle obj : lifeCycleList) {
			obj.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		L.i("Activity onDestroy %s", getClass().getSimpleName());

		valid = false;
		// Reversed in place so managers are destroyed in the opposite order of creation, with
		// NetworkManager before TaskManager and MemoryManager.
		Collections.reverse(lifeCycleList);
		for (LifeCycle obj : lifeCycleList) {
			obj.onDestroy();
		}
		// After this, addToLifeCycle and the save and restore callbacks would throw
		// NullPointerException.
		lifeCycleList = null;
		if (config.useGeolocationManager) {
			geolocationManager = null;
		}
		if (config.useCameraManager) {
			cameraManager = null;
		}
		if (config.useSoundManager) {
			soundManager = null;
		}
		memoryManager = null;
		networkManager = null;
		taskManager = null;
		config = null;
		views = null;
		switchingViews = false;
		systemInfo = null;
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}

		// super.onDestroy runs last, after all managers are released.
		super.onDestroy();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		L.i("Activity onRestoreInstanceState %s", getClass().getSimpleName());

		// The activity's own state is restored before the lifecycle objects are called.
		super.onRestoreInstanceState(savedInstanceState);
		for (LifeCycle obj : lifeCycleList) {
			obj.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		L.i("Activity onSaveInstanceState %s", getClass().getSimpleName());

		super.onSaveInstanceState(savedInstanceState);
		for (LifeCycle obj : lifeCycleList) {
			obj.onSaveInstanceState(savedInstanceState);
		}
	}
}
