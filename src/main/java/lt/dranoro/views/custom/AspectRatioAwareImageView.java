/*
 * Measures to the full available width and sets the height from the drawable's aspect ratio. The
 * height is not limited. With no drawable the height is 0, and the measure-spec modes are ignored.
 */
package lt.dranoro.views.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioAwareImageView extends ImageView {

	public AspectRatioAwareImageView(Context context) {
		super(context);
	}

	public AspectRatioAwareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioAwareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		
		if (getDrawable() != null) {
			int divider = getDrawable().getIntrinsicWidth();
			
			// Keeps the division from dividing by zero when the drawable reports no width.
			if (divider == 0) {
				divider = 1;
			}
			
			// For a width of 300 and a 150x50 drawable, height = 300 * 50 / 150 = 100.
			height = (int) ((float) (width * getDrawable().getIntrinsicHeight()) / divider);
		}

		setMeasuredDimension(width, height);
	}
}
