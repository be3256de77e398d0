/*
 * A RelativeLayout that places every child at its left and top margins at its measured size, so
 * relative rules are not used for placement. An optional listener sees each touch event before the
 * children and can consume it. Each registered child's Runnable runs on every draw. While any are
 * registered, the layout invalidates itself after drawing, which gives a per-frame loop.
 */
package lt.dranoro.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;

/**
 * Layout that runs per-child animation callbacks while drawing.
 */
public class CustomRelative extends RelativeLayout {
	private CustomOnTouchListener listener = null;
	private HashMap<View,Runnable> animations = null;
	
	public CustomRelative(Context context) {
		super(context);
		initialize();
	}

	public CustomRelative(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public CustomRelative(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	/**
	 * Every constructor calls this, so the map exists before addAnimation. Setting a background
	 * also makes this ViewGroup draw itself, so onDraw is called.
	 */
	public void initialize() {
		setBackgroundColor( Color.WHITE );
		animations = new HashMap<View,Runnable>();
	}
	
	public void addAnimation(View v, Runnable r) {
		animations.put(v, r);
		// Starts the redraw loop if it was idle.
		invalidate();
	}
	
	/**
	 * Does not invalidate. The loop stops after the next draw finds the map empty.
	 */
	public void removeAnimation(View v) {
		animations.remove(v);
	}
	
	public interface CustomOnTouchListener {
		/**
		 * Any motion event.
		 * 
		 * @return <code>true</code> if event is consumed.
		 */
		public boolean onTouch(MotionEvent event);
	}
	
	public void setCustomOnTouchListener(CustomOnTouchListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		final boolean handled = listener != null && listener.onTouch( e );
		// A consumed event is not passed to the children, and true tells the parent so, which
		// keeps the rest of the gesture coming here.
		return handled || super.dispatchTouchEvent( e );
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Requires RelativeLayout.LayoutParams on every child, or this cast throws.
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Coordinates are relative to this layout, so l and t are not needed.
			child.layout(lp.leftMargin, lp.topMargin,
					lp.leftMargin + child.getMeasuredWidth(), lp.topMargin + child.getMeasuredHeight());
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (animations.size() > 0) {
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				// Only children still attached run. Entries for removed views stay in the map
				// until removeAnimation.
				if ( animations.containsKey( child ) ) {
					// Runs before the children are drawn in this frame, so changes made here show
					// up right away.
					animations.get( child ).run();
				}
			}
		}
		super.onDraw(canvas);
		if (animations.size() > 0) {
			// Asks for another frame, so the animations run again on the next draw.
			invalidate();
		}
		
	}
}
