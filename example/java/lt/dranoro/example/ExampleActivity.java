/*
 * Sets up the example app. The configuration sets the user agent, start stores the start time in
 * the memory manager under "started", the main view is the row list, and back takes the detail
 * view off the view stack.
 */
package lt.dranoro.example;

import android.os.Bundle;

import lt.dranoro.Config;
import lt.dranoro.activities.SMActivity;
import lt.dranoro.views.ViewContainer;

/**
 * Example app: a list of rows built from JSON; tapping a row shows it, back returns to the list.
 */
public class ExampleActivity extends SMActivity {

	@Override
	protected Config msCreateConfig() {
		Config config = new Config();
		config.setUserAgent("DranoRo example");
		return config;
	}

	@Override
	protected void msStart() {
		getMM().set("started", System.currentTimeMillis());
	}

	@Override
	protected boolean msBackKeyPress() {
		// A pop happens only when a container sits above the list. With the list alone, the press
		// is not handled here and false is returned.
		if (getViews().size() > 1) {
			popView(null);
			return true;
		}
		return false;
	}

	@Override
	protected ViewContainer msMainView(Bundle extras) {
		return new ListContainer(this);
	}

	@Override
	protected int msGetMainLayoutId() {
		return R.layout.main;
	}

	@Override
	protected int msGetContentContainer() {
		return R.id.content;
	}
}
