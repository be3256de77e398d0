/*
 * Exercises the library's view helpers in a TestActivity built with the default config. It covers
 * JsonModelAdapter binding JSON fields to row views by their id names, ViewPagerAdapter creating
 * and destroying pages, two aspect-ratio image views and CustomRelative measuring, laying out,
 * drawing animations and filtering touches, and XmlParser turning an asset into an XmlNode tree.
 * exactly and text are small helpers for exact measure specs and for reading a TextView's string.
 */
package lt.dranoro.views;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import lt.dranoro.TestActivity;
import lt.dranoro.adapters.JsonModelAdapter;
import lt.dranoro.example.R;
import lt.dranoro.models.JsonModel;
import lt.dranoro.utils.XML.XmlNode;
import lt.dranoro.utils.XML.XmlParser;
import lt.dranoro.views.custom.AspectRatioAndHeightAwareImageView;
import lt.dranoro.views.custom.AspectRatioAwareImageView;
import lt.dranoro.views.custom.CustomRelative;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private TestActivity activity;

	@Before
	public void setUp() {
		// Clearing the static config before building the activity keeps settings left by other
		// tests out.
		TestActivity.config = null;
		activity = Robolectric.buildActivity(TestActivity.class).setup().get();
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void jsonModelAdapterFillsRowsByViewIdName() throws Exception {
		ArrayList<JsonModel> models = new ArrayList<JsonModel>();
		models.add(new JsonModel(new JSONObject("{\"name\": \"Ona\", \"plain\": \"no\"}")));
		models.add(new JsonModel(new JSONObject("{\"name\": \"Jonas\", \"city\": \"Kaunas\"}")));
		final ArrayList<View> setUp = new ArrayList<View>();
		JsonModelAdapter adapter = new JsonModelAdapter(activity, models, R.layout.test_row) {
			@Override
			public void setup(View view) {
				setUp.add(view);
			}
		};
		ListView list = new ListView(activity);
		list.setAdapter(adapter);

		// A smtv_ view gets the JSON value named by the rest of its id, or empty text when the key
		// is absent, as for city in the first model; the view with id plain keeps its layout text
		// even though the JSON has a plain key.
		View row = adapter.getView(0, null, list);
		assertEquals("Ona", text(row, R.id.smtv_name));
		assertEquals("", text(row, R.id.smtv_city));
		assertEquals("plain", text(row, R.id.plain));
		// A smiv_ image view is cleared when its row is rebound: the bitmap set here is gone once
		// getView reuses the row for the second model.
		ImageView photo = (ImageView) row.findViewById(R.id.smiv_photo);
		photo.setImageBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		// Passing the row as convertView returns the same view, and setup runs on both getView
		// calls, the reuse included.
		assertSame(row, adapter.getView(1, row, list));
		assertNull(((BitmapDrawable) photo.getDrawable()).getBitmap());
		assertEquals("Jonas", text(row, R.id.smtv_name));
		assertEquals("Kaunas", text(row, R.id.smtv_city));
		assertEquals(2, setUp.size());
		assertEquals(2, adapter.getCount());
		// A null model list counts as empty rather than failing.
		assertEquals(0, new JsonModelAdapter(activity, null, R.layout.test_row) {
			public void setup(View view) {}
		}.getCount());
	}

	@Test
	public void viewPagerAdapterGivesPagesAndDestroysThoseThatLeave() {
		final ArrayList<View> destroyed = new ArrayList<View>();
		ViewPager pager = new ViewPager(activity);
		activity.setContentView(pager);
		pager.setAdapter(new ViewPagerAdapter() {
			public int getCount() { return 4; }
			public View getView(int pos) {
				TextView page = new TextView(activity);
				page.setText("page " + pos);
				return page;
			}
			public void destroyView(View view) { destroyed.add(view); }
		});
		// Measuring and laying out at 100 by 100 makes the pager build its pages; with the default
		// offscreen limit of one, pages 0 and 1 exist, and page 0 is found as the last child.
		pager.measure(exactly(100), exactly(100));
		pager.layout(0, 0, 100, 100);
		assertEquals(2, pager.getChildCount());
		View first = pager.getChildAt(pager.getChildCount() - 1);
		assertEquals("page 0", ((TextView) first).getText());

		// Jumping to 3 without animation keeps only pages 2 and 3, so pages 0 and 1 go to
		// destroyView and page 0 is detached.
		pager.setCurrentItem(3, false);
		assertTrue(destroyed.contains(first));
		assertEquals(2, destroyed.size());
		assertNull(first.getParent());
		assertEquals(2, pager.getChildCount());
	}

	@Test
	public void customViewsMeasureLayOutDrawAndFilterTouches() {
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		// With no drawable the height measures 0 despite the exact 10. With the 100 by 50 image
		// and width 300, the height follows the ratio, 300 * 50 / 100 = 150, and ignores the exact
		// height spec.
		ImageView ratio = new AspectRatioAwareImageView(activity);
		ratio.measure(exactly(300), exactly(10));
		assertEquals(0, ratio.getMeasuredHeight());
		ratio.setImageDrawable(drawable);
		ratio.measure(exactly(300), exactly(10));
		assertEquals(150, ratio.getMeasuredHeight());

		// At most 100 high, the 150 that width 300 would need does not fit, so the height is
		// capped at 100 and the width scaled to 100 * 100 / 50 = 200; with an exact 500 there is
		// room, giving 300 by 150.
		ImageView bounded = new AspectRatioAndHeightAwareImageView(activity);
		bounded.setImageDrawable(drawable);
		bounded.measure(exactly(300), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
		assertEquals(200, bounded.getMeasuredWidth());
		assertEquals(100, bounded.getMeasuredHeight());
		bounded.measure(exactly(300), exactly(500));
		assertEquals(300, bounded.getMeasuredWidth());
		assertEquals(150, bounded.getMeasuredHeight());

		CustomRelative layout = new CustomRelative(activity);
		final AtomicInteger touches = new AtomicInteger();
		View child = new View(activity);
		child.setOnTouchListener((v, e) -> touches.incrementAndGet() > 0);
		// The margins place the child at left 10 and top 20, so its right edge is 10 + 50 = 60.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 40);
		params.leftMargin = 10;
		params.topMargin = 20;
		layout.addView(child, params);
		layout.measure(exactly(200), exactly(200));
		layout.layout(0, 0, 200, 200);
		assertEquals(10, child.getLeft());
		assertEquals(20, child.getTop());
		assertEquals(60, child.getRight());

		final AtomicInteger frames = new AtomicInteger();
		// Each of the two draws with the animation registered calls it once; after removeAnimation
		// the third draw does not call it, leaving 2.
		layout.addAnimation(child, () -> frames.incrementAndGet());
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		layout.draw(canvas);
		layout.draw(canvas);
		layout.removeAnimation(child);
		layout.draw(canvas);
		assertEquals(2, frames.get());

		// The down event at (15, 25) lies inside the child's bounds, 10 to 60 across and 20 to 60
		// down. A custom listener returning false lets the event reach the child, whose listener
		// counts it and returns true; one returning true consumes it first, so the count stays 1
		// while dispatch still reports it handled.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 15, 25, 0);
		layout.setCustomOnTouchListener(e -> false);
		assertTrue(layout.dispatchTouchEvent(down));
		assertEquals(1, touches.get());
		layout.setCustomOnTouchListener(e -> true);
		assertTrue(layout.dispatchTouchEvent(down));
		assertEquals(1, touches.get());
	}

	@Test
	public void xmlAssetIsParsedIntoANodeTree() {
		// The root has 11 direct child nodes, two of them named book; getNode returns the first
		// match and getNodes keeps document order, so index 1 is the second book.
		XmlNode root = new XmlParser(activity.getAssets(), "test.xml").getRoot();
		assertEquals("library", root.getName());
		assertEquals(XmlNode.TYPE_CONTAINER, root.getType());
		assertEquals(11, root.getNodeCount());
		assertEquals(2, root.getNodes("book").size());
		XmlNode book = root.getNode("book");
		assertEquals("Dune", book.getNodeText("title"));
		assertEquals("1965", book.getNodeText("year"));
		// A text node has no children, so getNode on it gives null; a container without a matching
		// child gives an empty list.
		assertEquals(XmlNode.TYPE_TEXT, book.getNode("year").getType());
		assertNull(book.getNode("year").getNode("any"));
		assertTrue(root.getNode("logo").getNodes("any").isEmpty());
		assertEquals("Solaris", root.getNodes("book").get(1).getNodeText("title"));
		assertEquals("Ona", root.getNodeText("owner"));
		assertNull(root.getNode("none"));
		// An empty element and compact XML keep their siblings.
		assertEquals("Open daily", root.getNodeText("note"));
		assertEquals(2, root.getNode("shelf").getNodeCount());
		assertEquals("x", root.getNode("shelf").getNodeText("a"));

		// A missing asset gives a null root instead of an exception.
		assertNull(new XmlParser(activity.getAssets(), "missing.xml").getRoot());
	}
}
