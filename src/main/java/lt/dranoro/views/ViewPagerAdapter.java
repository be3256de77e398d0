/*
 * Gets views for pager positions from subclasses. instantiateItem adds the view to the pager and
 * returns the view itself as the page key. isViewFromObject therefore just compares identity.
 * destroyItem lets the subclass release the view before removing it.
 */
package lt.dranoro.views;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter that supplies plain views to a {@link ViewPager}.
 */
public abstract class ViewPagerAdapter extends PagerAdapter {
	public abstract View getView( int pos );
	public abstract void destroyView( View view );
	
	@Override
	public Object instantiateItem(ViewGroup collection, final int position) {
		View v = getView(position);
		collection.addView(v, 0);
		return v;		
	}
	
	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		destroyView((View) view);
		collection.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the view itself as the key.
		return object == view;
	}
}
