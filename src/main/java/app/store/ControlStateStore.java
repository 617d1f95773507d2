/*
 * Keeps one JSON object per fragment name with value, visible and enabled entries, and reads
 * single fields back out.
 */
package app.store;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlStateStore {
	public JSONObject states = new JSONObject();

	/**
	 * Replaces the whole entry for that name. JSON errors are silently ignored.
	 */
	public void setControlState(String fragmentName, String optionState, boolean isVisible, boolean isEnabled){
		JSONObject state = new JSONObject();
		try {
			state.put("value", optionState);
			state.put("visible", isVisible);
			state.put("enabled", isEnabled);

			states.put(fragmentName,state);
		} catch (JSONException e) {
		}
	}

	/**
	 * Returns null when either the fragment or the field is missing.
	 */
	public Object getControlField(String fragmentName, String field){

		try {
			JSONObject state = states.getJSONObject(fragmentName);

			return state.get(field);
		} catch (Exception e) {
			return null;
		}
	}
}
