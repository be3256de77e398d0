/*
 * Wraps one JSON object and reads its values as text by key.
 */
package lt.dranoro.models;

import org.json.JSONObject;

/**
 * Model over a JSON object whose values fill similarly named views.
 */
public class JsonModel {
	private JSONObject json;

	public JsonModel(JSONObject json) {
		this.json = json;
	}

	/**
	 * @return true when the key holds a non-null value
	 */
	public boolean hasString(String key) {
		// A missing key and an explicit JSON null both count as absent.
		return json.has(key) && !json.isNull(key);
	}

	/**
	 * @return the key's value as text
	 */
	public String getString(String key) {
		// optString gives empty text for a missing key, so callers test hasString first when
		// absence matters.
		return json.optString(key);
	}
}
