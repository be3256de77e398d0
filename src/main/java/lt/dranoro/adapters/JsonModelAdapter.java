package lt.dranoro.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lt.dranoro.activities.SMActivity;
import lt.dranoro.models.JsonModel;

/**
 * Abstract adapter, that takes a view and fills its
 * elements with data retrieved from JsonModel view.
 *
 */
public abstract class JsonModelAdapter extends SMAdapter {

	/** List of JsonModel objects, that define list view's contents. */
	private ArrayList<JsonModel> models;
	
	/**
	 * Identifier for the xml layout, that defines list item's contents.
	 */
	private int layoutId;
	
	/**
	 * Abstract function, that is used to setup additional behaviors
	 * of a custom adapter.
	 * 
	 * It's called after received list item is filled and before returning
	 * it to the list view. 
	 * 
	 * @param view List item filled with elements that correspond
	 * to similarly named values in JsonModel set for that item.
	 */
	public abstract void setup(View view);
	
	/**
	 * Constructor.
	 * 
	 * @param activity Activity responsible for calling this adapter.
	 * @param models List of models, that define contents of a list view item.
	 * @param layoutId Identifier for the xml layout, that defines list item's contents.
	 */
	public JsonModelAdapter(SMActivity activity, ArrayList<JsonModel> models,
			int layoutId) {
		super(activity);
		// A null list is replaced by an empty one, so getCount returns 0 and getItem never sees a
		// null list.
		if (models == null)
			this.models = new ArrayList<JsonModel>();
		else 
			this.models = models;
		this.layoutId = layoutId;
	}
	
	/**
	 * Returns the total number of models in this adapter.
	 */
	@Override
	public int getCount() {
		return models.size();
	}
	
	/**
	 * Retrieves a JsonModel object found at the specified position.
	 */
	@Override
	public Object getItem(int position) {
		return models.get(position);
	}
	
	/**
	 * Fills or recycles list view item and returns it.
	 * Item will have it's elements filled with similarly named
	 * values in it's JsonModel. If any of the elements is not found
	 * in JsonModel, then default elements values are used.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A new item is inflated only when the list view has no recycled one. A recycled view
			// still shows the previous item's values until they are overwritten below.
			view = View.inflate(getActivity(), layoutId, null);
		}
		JsonModel model = (JsonModel) getItem(position);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view; 
			int viewCount = vg.getChildCount();
			// Only direct children of the item are scanned. Views nested deeper keep their layout
			// values.
			for (int i = 0; i < viewCount; i++) {
				View v = vg.getChildAt(i);
				// A child without an id has no name to match, so it keeps its layout values.
				if (v.getId() == View.NO_ID) {
					continue;
				}
				if (v instanceof TextView) {
					String id = v.getResources().getResourceEntryName(v.getId());
					if (id.startsWith("smtv_")) {
						// The key is the id name after its five-character prefix, e.g.
						// "smtv_title" reads key "title". A missing key sets empty text, so a
						// recycled view does not keep the previous item's text.
						String key = id.substring(5);
						((TextView)v).setText(model.hasString(key)
								?model.getString(key):"");
					}
				} else if (v instanceof ImageView) {
					String id = v.getResources().getResourceEntryName(v.getId());
					if (id.startsWith("smiv_")) {
						String key = id.substring(5);
						if (model.hasString(key)) {
							loadImageFromUrl((ImageView)v, model.getString(key));
						} else {
							// A missing key clears the image, and the cleared tag keeps a pending
							// load for the previous item from setting it.
							v.setTag(null);
							((ImageView)v).setImageBitmap(null);
						}
					}
				}
			}
		}
		// Runs after the children are filled, so setup can override any filled value.
		setup(view);
		return view;
	}

}
