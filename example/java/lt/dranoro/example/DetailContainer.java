/*
 * Shows the tapped row's model as one line of text. The view is built again on every create,
 * because the container does not reuse its view. The lifecycle hooks do nothing.
 */
package lt.dranoro.example;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import lt.dranoro.activities.SMActivity;
import lt.dranoro.models.JsonModel;
import lt.dranoro.views.ViewContainer;

/**
 * Second view: the tapped row.
 */
public class DetailContainer extends ViewContainer {
	private JsonModel model;

	public DetailContainer(SMActivity activity, JsonModel model) {
		super(activity);
		this.model = model;
	}

	@Override
	public View create(Bundle params) {
		TextView text = new TextView(getActivity());
		// The subtitle is added only when its key is present and not JSON null. So the rows give
		// "Vilnius - Capital", and the row without a subtitle gives just "Klaipeda".
		text.setText(model.getString("title") + (model.hasString("subtitle") ? " - " + model.getString("subtitle") : ""));
		return text;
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
		return false;
	}

	@Override
	public boolean onBackKeyPressed() {
		return false;
	}
}
