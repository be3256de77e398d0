/*
 * Runs the example under Robolectric through one tap and one back press. After each step it prints
 * the current container's class name and the texts inside the content container. It asserts
 * nothing, so it only shows behaviour.
 */
package lt.dranoro.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example under Robolectric, taps a row, goes back, and prints what the screen shows
 * at each step: mvn test -Dtest=ExampleTour
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleTour {

	@Test
	public void tour() {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		show("Started", activity);

		ListView list = (ListView) activity.getCurrentView().getView();
		// Child and position 1 are the second row, Kaunas, so the detail screen should read
		// "Kaunas - Second city".
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Idling the main looper lets posted work, such as the view slide, finish before the
		// screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		show("Tapped row 2", activity);

		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		show("Back", activity);

		// Runs the activity's pause, stop and destroy, so its managers go through their release
		// path.
		controller.pause().stop().destroy();
	}

	private static void show(String step, ExampleActivity activity) {
		StringBuilder screen = new StringBuilder();
		collect(activity.findViewById(R.id.content), screen);
		System.out.println("== " + step + " (" + activity.getCurrentView().getClass().getSimpleName() + ")\n" + screen);
	}

	private static void collect(View view, StringBuilder screen) {
		// Walks the tree depth-first. A text view adds its text on its own line, a group recurses
		// into its children in order, and any other view adds nothing.
		if (view instanceof TextView) {
			screen.append("  ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}
}
