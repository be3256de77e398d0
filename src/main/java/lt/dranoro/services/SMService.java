package lt.dranoro.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;

import lt.dranoro.Config;
import lt.dranoro.interfaces.LifeCycle;
import lt.dranoro.interfaces.Managers;
import lt.dranoro.memory.MemoryManager;
import lt.dranoro.network.NetworkManager;
import lt.dranoro.tasks.TaskManager;
import lt.dranoro.utils.GeolocationManager;
import lt.dranoro.utils.L;

/**
 * Base abstract service class,
 * provides utilities to manage network, threads, and memory (cache).
 * Derive this from background service classes.
 */
public abstract class SMService extends Service implements Managers {

	/**
	 * Memory manager (cache).
	 */
	private MemoryManager memoryManager = null;

	/**
	 * Network manager.
	 */
	private NetworkManager networkManager = null;

	/**
	 * Task manager.
	 */
	private TaskManager taskManager = null;

	/**
	 * Optional geolocation manager.
	 */
	private GeolocationManager geolocationManager = null;

	/**
	 * List of managers' life-cycle interfaces. Populated within onCreate().
	 * Consumed within onDestroy().
	 */
	private ArrayList<LifeCycle> lifeCycleList = new ArrayList<LifeCycle>();
	
	/**
	 * Configuration object reference. See config file for more information.
	 */
	private Config config = null;
	
	/**
	 * Derived classes must define this method and start the work load.
	 */
	public abstract void smStart();
	
	/**
	 * Notifies that managers are up and that it is time to spend all service resources. 
	 */
	public abstract void smFinish();
	
	/**
	 * Derived classes must create config file and return it's reference. 
	 */
	abstract protected Config smCreateConfig();
	
	/**
	 * Constructor
	 */
	public SMService() {
		
	}
	
	/* (non-Javadoc)
	 * @see lt.dranoro.interfaces.Managers#getMM()
	 */
	@Override
	public MemoryManager getMM() {
		return memoryManager;
	}

	/* (non-Javadoc)
	 * @see lt.dranoro.interfaces.Managers#getNM()
	 */
	@Override
	public NetworkManager getNM() {
		return networkManager;
	}

	/* (non-Javadoc)
	 * @see lt.dranoro.interfaces.Managers#getTM()
	 */
	@Override
	public TaskManager getTM() {
		return taskManager;
	}

	public GeolocationManager getGeolocationManager() {
		return geolocationManager;
	}
	
	/**
	 * Binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null tells Android that clients cannot bind; the service only runs when
		// started.
		return null;
	}

	/**
	 * Initializes all managers (network, task, memory, etc.) so they can be
	 * used to perform service activities.
	 */
	@Override
	public void onCreate() {
		L.i("Service onCreate %s", this.getClass().getSimpleName());
		
		// First of all, the config file is a priority
		config = smCreateConfig();
		// A null config falls back to defaults, so the code below can read config fields without a
		// null check.
		if(config == null)
			config = new Config();
		
		// Memory manager (cache)
		memoryManager = new MemoryManager(this);
		lifeCycleList.add(memoryManager);

		// Task manager
		taskManager = new TaskManager(new Handler(), Config.THREAD_POOL);
		// The memory and task managers must exist before the network manager, which receives both.
		// Their order in this list also sets the reverse order of destruction.
		lifeCycleList.add(taskManager);

		// Network Manager
		networkManager = new NetworkManager(this, taskManager, memoryManager, new Handler(), config);
		lifeCycleList.add(networkManager);

		if (config.useGeolocationManager) {
			geolocationManager = new GeolocationManager(this);
			lifeCycleList.add(geolocationManager);
		}
		
		// smStart runs last, so subclasses find every manager already built.
		smStart();
	}

	/**
	 * Terminates all managers and releases resources.
	 */
	@Override
	public void onDestroy() {
		L.i("Service onDestroy %s", this.getClass().getSimpleName());
		// Called while the managers are still up, so the subclass can use them here.
		smFinish();
		// Destroy managers in reversed order.
		Collections.reverse(lifeCycleList);
		for (LifeCycle lc : lifeCycleList) {
			lc.onDestroy();
		}
		lifeCycleList = null;

		if (config.useGeolocationManager)
			geolocationManager = null;
		memoryManager = null;
		networkManager = null;
		taskManager = null;
		config = null;
	}
}
