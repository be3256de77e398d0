/*
 * Builds the main list. Each create parses the fixed JSON rows into models and shows them through
 * JsonModelAdapter with the row layout. A tap pushes a DetailContainer for the tapped model.
 * Because the container reuses its view, the list is kept while the detail sits above it.
 */
package lt.dranoro.example;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import lt.dranoro.activities.SMActivity;
import lt.dranoro.adapters.JsonModelAdapter;
import lt.dranoro.models.JsonModel;
import lt.dranoro.views.ViewContainer;

/**
 * Main view: rows filled from JSON by JsonModelAdapter.
 */
public class ListContainer extends ViewContainer {
	/**
	 * Three rows. The third has no subtitle, which gives the detail its title-only case.
	 */
	static final String ROWS = "[{\"title\": \"Vilnius\", \"subtitle\": \"Capital\"},"
			+ " {\"title\": \"Kaunas\", \"subtitle\": \"Second city\"}, {\"title\": \"Klaipeda\"}]";

	public ListContainer(SMActivity activity) {
		super(activity);
	}

	@Override
	public View create(Bundle params) {
		final ArrayList<JsonModel> models = new ArrayList<JsonModel>();
		try {
			JSONArray rows = new JSONArray(ROWS);
			for (int i = 0; i < rows.length(); i++) {
				models.add(new JsonModel(rows.getJSONObject(i)));
			}
		} catch (JSONException e) {
			// A parse failure is rethrown unchecked, so create never returns a list with rows
			// missing.
			throw new IllegalStateException(e);
		}
		ListView list = new ListView(getActivity());
		list.setAdapter(new JsonModelAdapter(getActivity(), models, R.layout.row) {
			@Override
			public void setup(View view) {
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same models list the adapter was given, so position 0
				// is Vilnius.
				getActivity().pushView(new DetailContainer(getActivity(), models.get(position)), null);
			}
		});
		return list;
	}

	@Override
	public void resume() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void destroy(Bundle params) {
	}

	@Override
	public boolean reuseView() {
		return true;
	}

	@Override
	public boolean onBackKeyPressed() {
		return false;
	}
}
