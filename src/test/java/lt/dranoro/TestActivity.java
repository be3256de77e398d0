/*
 * Plays an app's activity in the tests. Its configuration and layout id come from static fields
 * set before each start. Starts and back presses are written to log. The main view is a reusing
 * Box named main, and each Box writes its calls to the same log as name.event, so a test can
 * compare whole call sequences.
 */
package lt.dranoro;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import lt.dranoro.activities.SMActivity;
import lt.dranoro.example.R;
import lt.dranoro.views.ViewContainer;

/** An app's SMActivity as the tests start it; the static fields set what the next one returns. */
public class TestActivity extends SMActivity {
	/**
	 * Static, so a test can set it before Robolectric builds the activity. A null here is returned
	 * as the configuration as it is.
	 */
	public static Config config;
	public static int layoutId = R.layout.main;
	public final ArrayList<String> log = new ArrayList<String>();

	@Override
	protected Config msCreateConfig() {
		return config;
	}

	@Override
	protected void msStart() {
		log.add("start");
	}

	@Override
	protected boolean msBackKeyPress() {
		log.add("back");
		// Always claims the press, so every back press in a test shows up as one "back" entry.
		return true;
	}

	@Override
	protected ViewContainer msMainView(Bundle extras) {
		return new Box(this, "main", true);
	}

	@Override
	protected int msGetMainLayoutId() {
		return layoutId;
	}

	@Override
	protected int msGetContentContainer() {
		return R.id.content;
	}

	/** A view container that writes each call into the activity's log. */
	public static class Box extends ViewContainer {
		final String name;
		/**
		 * True lets the activity keep this container's view when another container is pushed above
		 * it. The view-stack test shows main keeping its view across a push and pop.
		 */
		final boolean reuse;

		public Box(SMActivity activity, String name, boolean reuse) {
			super(activity);
			this.name = name;
			this.reuse = reuse;
		}

		private void log(String event) {
			((TestActivity) getActivity()).log.add(name + "." + event);
		}

		@Override
		public View create(Bundle params) {
			log("create");
			return new View(getActivity());
		}

		@Override
		public void resume() {
			log("resume");
		}

		@Override
		public void pause() {
			log("pause");
		}

		@Override
		public void destroy(Bundle params) {
			log("destroy");
		}

		@Override
		public boolean reuseView() {
			return reuse;
		}

		@Override
		public boolean onBackKeyPressed() {
			return false;
		}
	}
}
