/*
 * Measures to the full available width and takes the height from the drawable's aspect ratio. If
 * that height exceeds the given height, it scales width and height down by the same factor. The
 * measure-spec modes are ignored, and with no drawable the height is 0.
 */
package lt.dranoro.views.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import lt.dranoro.utils.L;

/**
 * {@link ImageView} that keeps aspect ratio and has limited height.
 */
public class AspectRatioAndHeightAwareImageView extends ImageView {
	
	public AspectRatioAndHeightAwareImageView(Context context) {
		super(context);
	}

	public AspectRatioAndHeightAwareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioAndHeightAwareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		int height = 0;
		
		if (getDrawable() != null) {
			int divider = getDrawable().getIntrinsicWidth();
			
			// Guards the division against a drawable that reports zero width.
			if (divider == 0) {
				divider = 1;
			}
			
			// For a width of 400 and a 200x100 drawable, height = 400 * 100 / 200 = 200.
			height = (int) ((float) (width * getDrawable().getIntrinsicHeight()) / divider);
		}
		
		if ( height > maxHeight ) {
			// With a max height of 100 and a height of 200, the multiplier is 0.5. That gives
			// width 200 and height 100, so the ratio is kept.
			float multiplier = (float) maxHeight / height;
			
			width = (int) (width * multiplier);
			height *= multiplier;
		}
		
		L.print( "Setting height: " + height );
		
		setMeasuredDimension(width, height);
	}
}
