package lt.dranoro.adapters;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import lt.dranoro.activities.SMActivity;
import lt.dranoro.network.NetworkManager;
import lt.dranoro.network.NetworkRequest;
import lt.dranoro.network.NetworkResponse;

/**
 * Base adapter that keeps the owning activity and loads images into recycled item views.
 */
public abstract class SMAdapter extends BaseAdapter {

	private SMActivity activity;
	
	
	/**
	 * Constructor.
	 * @param activity Activity responsible for calling this adapter.
	 */
	public SMAdapter(SMActivity activity) {
		this.activity = activity;
	}
	
	public SMActivity getActivity() {
		return activity;
	}

	/**
	 * Return list item's index (position).
	 */
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id identifies a row only while the list is
		// unchanged.
		return position;
	}


	/**
	 * Loads image from the provided url asynchronously
	 * and puts the image to the provided image view. 
	 * 
	 * The url is stored as the view's tag, so a recycled view only
	 * receives the image that was requested for it last.
	 * 
	 * @param view Image view, that should display the image.
	 * @param url Url from which the image should be loaded.
	 */
	public void loadImageFromUrl(final ImageView view, final String url) {
		// Only urls beginning with "http", which includes "https", are requested. Any other value
		// leaves the view untouched.
		if (view == null || url == null || !url.startsWith("http"))
			return;
		view.setTag(url);
		// The old image is cleared at once, so a recycled view does not show another row's picture
		// while loading.
		view.setImageBitmap(null);
		activity.getNM().executeAsync(new NetworkRequest(url),
				new NetworkManager.ImageRunnable() {
					@Override
					public void run(Bitmap result, NetworkResponse response) {
						// The tag is compared by reference. Only the callback of the latest call
						// for this view shows its bitmap, or clears the view when its response is
						// invalid. An older callback leaves the view alone.
						if (view.getTag() == url)
							view.setImageBitmap(response.isValid() ? result : null);
					}
		});
	}
	
	
	
}
