package unnamed;

import com.melrarix.eprServer.eprUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Binding Repository
 * This will cache bindings, whenever required it will load the bindings from a binding source
 *
 */
public final class BindingRepository {
	/**
	 * Keys are "service/name" and values are JSONObject bindings.
	 */
	private Map<String, JSONObject> bindingsByKey;

	/**
	 * Constuctor
	 */
	public BindingRepository() {
		bindingsByKey = new HashMap<>();
		bindingsByKey.clear();
	}

	/**
	 * Private method to load the binding given a binding source
	 * @param name of the binding
	 * @param bs binding source for discovering the binding given it's name
	 * @return true for success, false for failure
	 */
	private boolean loadBinding(String name, BindingSource bs) {
		boolean retVal = false;
		String bindingStr;
		bindingStr = bs.fetch(name);
		if (bindingStr != null) {
			try {
				JSONObject bindingJS = new JSONObject(bindingStr);
				retVal = true;
				String service = bindingJS.optString("service");
				// The key uses the binding's own "service" field rather than the caller's service.
				// optString gives "" when it is absent, so the key becomes "/name".
				bindingsByKey.put(service+'/'+name, bindingJS);
			}
			catch (JSONException e)
			{
				eprUtils.debug(5,e.toString());
			}
			// Try if the service is an array
			if (retVal == false) {
				try {
					JSONArray bindingJSA = new JSONArray(bindingStr);
					for (int i = 0; i < bindingJSA.length(); i++) {
						JSONObject bindingJS = bindingJSA.getJSONObject(i);
						String service = bindingJS.optString("service");
						bindingsByKey.put(service+'/'+name, bindingJS);
						// An empty array stores nothing and reports failure.
						retVal = true;
					}
				}
				catch (JSONException e)
				{
					eprUtils.log("Binding file must be a JSON object or array");
					eprUtils.log(e.toString());
				}
			}
		}
		return retVal;
	}

	/**
	 * @param service -- name of the service
	 * @param bindingName -- the name the binding is fetched under
	 * @param bindingSource -- source to load the binding from
	 * @return JSONObject load from bindingSource if necessary
	 */
	public final JSONObject getBinding(String service, String bindingName, BindingSource bindingSource) {
		String name = service+'/'+bindingName;
		if (bindingsByKey.containsKey(name)) {
			return bindingsByKey.get(name);
		}
		else if (bindingName.equals("discovery")) {
			// Special case, sometimes there will be a discovery binding
			Iterator<String> iter = bindingsByKey.keySet().iterator();
			for (;iter.hasNext();) {
				String key = iter.next();
				if (key.contains("discovery"))
					return null;
			}
		}
		// Try to load
		if (loadBinding(bindingName, bindingSource)) {
			eprUtils.log("Added to repository bindings for "+bindingName);
			if (bindingsByKey.containsKey(name)) {
				return bindingsByKey.get(name);
			}
		}
		return null;
	}
}// end BindingRepository class
