/*
 * A base for screens that build their view on first use through create(params) and keep it. The
 * view is dropped on destroy unless reuseView says to keep it. The same params bundle goes to
 * create and destroy. Manager lookups and getString go to the owning activity.
 */
package lt.dranoro.views;

import android.os.Bundle;
import android.view.View;

import lt.dranoro.Config;
import lt.dranoro.activities.SMActivity;
import lt.dranoro.interfaces.Managers;
import lt.dranoro.memory.MemoryManager;
import lt.dranoro.network.NetworkManager;
import lt.dranoro.tasks.TaskManager;
import lt.dranoro.utils.L;
import lt.dranoro.utils.Profiler;

/**
 * Holds a lazily created {@link View} together with its parameters and owning activity.
 */
public abstract class ViewContainer implements Managers {
	private View view;
	private Bundle params = new Bundle();
	private SMActivity activity = null;
	/**
	 * Constructor for {@link ViewContainer}.
	 */
	public ViewContainer( SMActivity activity ) {
		this.activity = activity;
	}
	
	public abstract View create(Bundle params);
	public abstract void resume();
	public abstract void pause();
	
	/**
	 * If {@link ViewContainer#reuseView()} returns <code>false</code> calls
	 * {@link ViewContainer#destroy(Bundle)} and drops the held view.
	 */
	public void destroy() {
		// When reuseView is true, the view survives and the next getView returns it without
		// calling create.
		if (!reuseView()) {
			if (Config.DEBUG) {
				L.d("Destroying view: "  + getClass().getSimpleName());
			}
			
			destroy(params);
			view = null;
		}
	}
	
	public abstract void destroy(Bundle params);
	public abstract boolean reuseView();
	
	public boolean backKeyPressed() {
		return onBackKeyPressed();
	}
	
	public abstract boolean onBackKeyPressed();
	
	/**
	 * Returns the held view, creating it with {@link ViewContainer#create(Bundle)} if there
	 * is none yet.
	 */
	public View getView() {
		if ( view == null ) {
			if (Config.DEBUG) {
				// The key includes toString, so two instances of the same class are timed
				// separately.
				Profiler.onStart("create_view" + toString(), "Creating view: "  + getClass().getSimpleName());
				view = create(params);
				Profiler.onStop("create_view" + toString(), "Created view: "  + getClass().getSimpleName());
			} else {
				view = create(params);
			}
		} else {
			if (Config.DEBUG) {
				L.d("Reusing old view: "  + getClass().getSimpleName());
			}
		}
		
		return view;
	}
	
	/**
	 * Clears the view even when reuseView kept it, so the next getView calls create again. In that
	 * case destroy(Bundle) is skipped.
	 */
	public void reload() {
		pause();
		destroy();
		view = null;
	}
	
	/**
	 * Only affects the next create, because an existing view is not rebuilt.
	 */
	public void setBundle(Bundle params) {
		this.params = params;
	}
	
	public SMActivity getActivity() {
		return activity;
	}
	
	public String getString(int resourceId) {
		return activity.getString( resourceId );
	}
	
	@Override
	public MemoryManager getMM() {
		return activity.getMM();
	}

	@Override
	public NetworkManager getNM() {
		return activity.getNM();
	}

	@Override
	public TaskManager getTM() {
		return activity.getTM();
	}

}
