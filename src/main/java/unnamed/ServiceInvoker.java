/*
 * Runs named actions from a service definition fetched from a shared binding repository, turning a
 * parameter table into a request and the reply into a bound result. invokeAction finds the action
 * under "actions", and invokeRequest routes each spec by its "method": a missing url or method
 * only binds templates, RAW and RAW/XML send bytes over udp, tcp or ble paths, and any other
 * method goes out as HTTP. Every route shapes its output through evaluateBindings, which walks
 * JSON templates recursively, hands string leaves to the ExpressionEvaluator and turns
 * "@"-prefixed keys into nested action calls. Optional pre/post state blocks run around body and
 * response binding, and invokeAction stores the parameters in the evaluator before any of this
 * runs.
 */
package unnamed;

import com.melrarix.eprServer.eprNetBle;
import com.melrarix.eprServer.eprUtils;
import com.melrarix.sdk.WeaverSdk;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Each instance serves one service/binding pair; the evaluator and its stored variables live as
 * long as the instance, so successive invokeAction calls share them.
 */
public final class ServiceInvoker {
	private JSONObject service;
	/**
	 * Static, so every invoker shares one repository.
	 */
	private static BindingRepository registry = new BindingRepository();
	private String serviceName, bindingName;
	/**
	 * Built from the service definition even when the lookup failed, in which case it gets null.
	 */
	private ExpressionEvaluator evaluator;
	/*
	 * Merges the fields of a JSONObject value into the table; any other value
	 * is put under fieldName.
	 */
	private static void putInlined(JSONObject table, String fieldName, Object value) {
		if ((value != null) && (value instanceof JSONObject)) {
			JSONObject vTable = (JSONObject) value;
			for (String fName : eprUtils.getNames(vTable)) {
				Object fVal = vTable.get(fName);
				eprUtils.debug(4, "TRACE: inlining field " + fName);
				// Fields of the value overwrite same-named fields already in the table, and
				// fieldName itself is not stored: table {a:1} with value {a:2,b:3} becomes
				// {a:2,b:3}.
				table.put(fName, fVal);
			}
		} else
			table.put(fieldName, value);
	}
	
	public ServiceInvoker(String serviceName, String bindingName) {
		this.serviceName = serviceName;
		this.bindingName = bindingName;
		
		//Fetch binding from repository
		service = registry.getBinding(serviceName, bindingName, WeaverSdk.mSdkFetchBindings);
		// The evaluator is created before the null check, so construction succeeds even for an
		// unknown service; callers learn of the failure only through isAvailable.
		evaluator = new ExpressionEvaluator(service);
		
		if (service == null) 
			eprUtils.log("Could not match service " + serviceName);
	}

	/**
	 * True only when the repository returned a definition; without one, invokeAction ends in its
	 * catch block and returns null.
	 */
	public boolean isAvailable() {
		if (service == null) 
			return false;
		else
			return true;
	}
	/**
	 * A string block is a single expression, and a String table is wrapped as {"raw": value} so
	 * the expression can reach it under raw; a null block yields null without evaluating anything.
	 */
	private Object evaluateStateBlock(Object stateBlock, Object vTable, String blockType) {
		Object result = null;
		if (stateBlock != null) {
			eprUtils.debug(4, "TRACE: evaluateStateBlock " + blockType);
			if (stateBlock instanceof String) {
				if (vTable instanceof String) {
					JSONObject vt1 = new JSONObject();
					vt1.put("raw", vTable);
					result = evaluator.evaluateStringExpr((String)stateBlock, 
							vt1, blockType);
				} 
				else if (vTable instanceof JSONObject)
					result = evaluator.evaluateStringExpr((String)stateBlock, 
						(JSONObject) vTable, blockType);
				else
					eprUtils.log("Internal error: params to stateblock not a string/JSONObject");
			} else if (stateBlock instanceof JSONArray) {
				JSONArray stateBlkArray = (JSONArray) stateBlock;
				int sbLen = stateBlkArray.length();
				// Elements run in order against the same table and only the last one's value is
				// returned: for ["n=0","n+1"] the result is the value of "n+1".
				for (int j = 0; j < sbLen; j++)
					result = evaluateStateBlock(stateBlkArray.get(j), vTable, blockType);
			}	else 
				eprUtils.log("State Block needs to be an expr, or list of expressions.");
		}
		return result;
	}
	private JSONArray evaluateForLoop(JSONArray template, Object varTable) {
		// Evaluate the for loop
		JSONArray result;
		result = new JSONArray();
		JSONObject metaStuff = template.getJSONObject(0);
		JSONObject loopBody = template.getJSONObject(1);
		
		JSONArray forTriplet = metaStuff.optJSONArray("@for");
		String lookupCond = metaStuff.optString("@lookup");
		
		// A triplet of any other length only logs the error, and the caller gets an empty array.
		if (forTriplet.length() == 3) {
			String forInit = forTriplet.getString(0);
			String forCond = forTriplet.getString(1);
			String forUpdate = forTriplet.getString(2);
		
		
			eprUtils.debug(5, "@for init: " + forInit);
			eprUtils.debug(5, "@for cond: " + forCond);
			eprUtils.debug(5, "@for update: " + forUpdate);
			eprUtils.debug(5, "@for Lookup with: " + lookupCond);
			
			// Initialize accumulator properly
			evaluateStateBlock(forInit, varTable, "@for-init");
			
			// Now loop over limit
			int maxIter = 20;	// No looping > 20 times
			int iterNum = 0;
			// Hard cap: a condition that stays true still stops after 20 passes, giving at most 20
			// entries.
			for (iterNum = 0; (iterNum < maxIter); iterNum++) {
				// Now evaluate the loop condition
				Boolean condEval = (Boolean)
					evaluateStateBlock(forCond, varTable, "@for-cond");
				
				// The condition must yield a Boolean; false ends the loop at once, while a
				// rejected lookup still runs the update step.
				if (condEval) {
					// Evaluate the lookup condition before binding
					Boolean ok = false;
					if (lookupCond.equals("")) 
						ok = true;
					else 
						ok = (Boolean) 
						evaluateStateBlock(lookupCond, varTable, "@for-lookup");
					
					if (ok) {
						// GO! Execute the loop body
						Object putObj = evaluateBindings(loopBody, varTable, null);
						result.put(putObj);
					}
					// Now, bump up the ctr
					evaluateStateBlock(forUpdate, varTable, "@for-update");
				} else
					break;
			}
		} else
			eprUtils.log("Bad for loop structure");
		return result;
	}
	private JSONArray evaluateValIterator(JSONArray template, Object vTable) {
		JSONArray result = new JSONArray();
		JSONObject iterOp = template.getJSONObject(0);
		JSONObject iterBody = template.getJSONObject(1);
		String iterExpr = iterOp.optString("@for_each");
		String lookupCond = iterOp.optString("@lookup");
		eprUtils.debug(5, "@for_each IterOp: " + iterOp.toString(2));
		eprUtils.debug(5, "@for_each Iterating with: " + iterExpr);
		eprUtils.debug(5, "@for_each Lookup with: " + lookupCond);
		// "$$" iterates over the variable table itself
		Object iterSource = iterExpr.equals("$$") ? vTable
				: evaluator.evaluateStringExpr(iterExpr, (JSONObject) vTable, null);
		if (iterSource != null) {
			if (iterSource instanceof JSONObject) {
				JSONObject srcObj = (JSONObject) iterSource;
				String[] names = eprUtils.getNames(srcObj);
				eprUtils.debug(5, "Object has " + names.length + " items");
				for (int i = 0; i < names.length; i++) {
					eprUtils.debug(5, "Iterating over: " + names[i]);
					// Member values that are not objects come back null here and are passed on as
					// a null table.
					JSONObject element = srcObj.optJSONObject(names[i]);
					// An empty lookup keeps every element; otherwise the filter, evaluated against
					// the element itself, must yield a Boolean.
					if (lookupCond.equals("") || (Boolean) evaluator.evaluateStringExpr(lookupCond, element, null))
						result.put(evaluateBindings(iterBody, element, names[i]));
				}
			} else if (iterSource instanceof JSONArray) {
				JSONArray srcArr = (JSONArray) iterSource;
				for (int i = 0; i < srcArr.length(); i++) {
					// For arrays the iterator expression, not an index, is passed on as the
					// definition type; for objects it is the member name.
					JSONObject element = srcArr.getJSONObject(i);
					eprUtils.debug(3, "lookupCond: " + lookupCond);
					if (lookupCond.equals("") || (Boolean) evaluator.evaluateStringExpr(lookupCond, element, null))
						result.put(evaluateBindings(iterBody, element, iterExpr));
				}
			} else
				eprUtils.log("Array field can not be a scalar value or String: " + iterExpr);
		} else
			eprUtils.log("Syntax error in iterator evaluation: " + iterExpr);
		return result;
	}
	private Object evaluateArrayTemplate(JSONArray template, Object vTable,
			String evalDefnType) {
		int len;
		eprUtils.debug(4, "TRACE: evaluateBindings Array template");
		JSONArray result = null;
		if ((evalDefnType != null) &&
				(evalDefnType.equals("response")) && 
				(template.length() == 2) &&
				(template.opt(0) instanceof JSONObject) &&
				(template.getJSONObject(0).has("@for_each") || template.getJSONObject(0).has("@for"))) {
			JSONObject metaStuff = template.getJSONObject(0);
			if (metaStuff.has("@for_each")) {	// new gen iterator
				// Now, do the iteration like we normally do
				result = evaluateValIterator(template, vTable);
			} else if (metaStuff.has("@for")) {
				// A single resulting entry is unwrapped, so one matching element yields an object
				// while two yield a two-element array.
				result = evaluateForLoop(template, vTable);
			}
			// Only grab the 0th element if there is something
			if ((result != null) && (result.length() == 1))
				return result.getJSONObject(0);
		} else {
			// bind from template
			len = template.length();
			// Object entries recurse, string entries are evaluated as expressions, and numbers,
			// booleans and other literals are copied unchanged.
			result = new JSONArray();
			for (int i=0; i<len; i++) {
				Object arrElement = template.get(i);
				if (arrElement instanceof JSONObject) {
					Object putObj = evaluateBindings((JSONObject) arrElement, vTable, evalDefnType);
					result.put(putObj);
				} else if (arrElement instanceof String) {
					// This is an expression that needs evaluation
					// As in evaluateBindings, an array table shows its first element.
					Object oVal = evaluator.evaluateStringExpr((String)arrElement, vTable instanceof JSONArray ?
							((JSONArray) vTable).getJSONObject(0) : (JSONObject) vTable, evalDefnType);
					result.put(oVal);
				} else {
					result.put(arrElement);
				}
			}
		}
		return result;
	}
		// Note that 'vTable' is an instanceof JSONObject or JSONArray, and not typed
		// because recursive expression evaluation can assume dynamically-determined types.
		// Defn type says what part of the service definition we are evaluating - 
		// relevant when iterating over input elements (arrays, objects, etc)
	private  Object evaluateBindings(JSONObject template, Object vTable,
			String evalDefnType){
		// Keys are visited in the order eprUtils.getNames gives them, and a key that is a "@" call
		// can overwrite fields already bound under the same names.
		String fName;
		JSONObject result = new JSONObject();
	
		eprUtils.debug(4, "TRACE: Evaluating bindings for: " + template.toString());
		for (String name : eprUtils.getNames(template)) {
			Object fValue = template.get(name);
			eprUtils.debug(4, "TRACE: Evaluating bindings for: " + name);
			// "@name" calls the action "name" with the value as its body/response spec; its result
			// is merged field by field, so {"@getTemp": {...}} returning {"temp": 21} adds temp,
			// not getTemp.
			if (name.startsWith("@")) {
				fName = name.substring(1);
				JSONObject translatedResult = (JSONObject)
					invokeIndirectFunction(fName, (JSONObject)fValue, 
							(JSONObject)vTable);
				putInlined(result, name, translatedResult);
			} else if (fValue instanceof String) {
				// This is an expression that needs evaluation
				/*
				 * Note that we can get a JSONArray here, but we first need to extract
				 * the underlying JSONObject before passing it in.
				 */
				Object oVal;
				// A table that is an array is seen through its first element only.
				if (vTable instanceof JSONArray)
					oVal = evaluator.evaluateStringExpr((String)fValue, 
							((JSONArray) vTable).getJSONObject(0), evalDefnType);
				else
					oVal = evaluator.evaluateStringExpr((String)fValue, 
							(JSONObject) vTable, evalDefnType);
				result.put(name, oVal);
			} else if (fValue instanceof JSONObject) {
				// submap case
				Object putObj = evaluateBindings((JSONObject)fValue, vTable, evalDefnType);
				result.put(name, putObj);
			} else if (fValue instanceof JSONArray) {
				// The definition type is passed down unchanged, which is how "response" reaches
				// the iterator check in evaluateArrayTemplate.
				Object putObj = evaluateArrayTemplate((JSONArray)fValue, vTable, evalDefnType);
				result.put(name, putObj);
			} else {
				// Numbers, booleans and other literals are copied as they are.
				result.put(name, fValue);
			}
		}
		return result;
	}
	
	/*
	 * Sends the body over UDP, TCP or BLE and binds each reply through the
	 * response template.
	 */
	private Object invokeRawAction(String path, JSONObject vTable, String body, JSONObject theBody, JSONObject theResponse) {	
		byte[] RawBuffer = null; 
		JSONArray result = new JSONArray();
		String pred = null;
		eprUtils.debug(4, "TRACE: invokeRawAction to path: " + path);
		// The path is itself an expression, so host and port can come from the parameters.
		String sPath = (String) evaluator.evaluateStringExpr(path, vTable, null);
		if (sPath.startsWith("udp://") 
				|| sPath.startsWith("tcp://")
				|| sPath.startsWith("ble://")) {
			String[] toks = sPath.split(":");
			String host = toks[1].substring(2);
			int port = 0;
			try {
				if (toks.length > 2)
					port = Integer.parseInt(toks[2]);
			} catch (NumberFormatException nfe) {
				// port stays 0
			}
			
			// pre-body sees the caller's table; post-body sees the encoded bytes turned back into
			// a string, which evaluateStateBlock exposes as raw.
			if (body != null) {
				evaluateStateBlock(theBody.opt("pre-body"), vTable, "pre-body");
				String v = (String) evaluator.evaluateStringExpr(
						body, vTable, null);
				RawBuffer = eprUtils.toByteArr(v);
				evaluateStateBlock(theBody.opt("post-body"), eprUtils.toString(RawBuffer), "post-body");
			} else if (!toks[0].equals("ble"))
				RawBuffer = new byte[0];	// UDP and TCP send an empty request; BLE reads
			
			List<ReceivedPacket> packets = null;
			// optString gives "" when no predicate is set, which keeps every packet below.
			pred = theBody.optString("predicate");
			if (toks[0].equals("udp")) {
				UdpQuery query = new UdpQuery(host, port, theBody);
				packets = query.queryUdp(RawBuffer, RawBuffer.length);
			} else if (toks[0].equals("tcp")) {
				TcpQuery tcpQuery = new TcpQuery(host, port, theBody);
				packets = tcpQuery.queryTcp(RawBuffer, RawBuffer.length);
			} else if (toks[0].equals("ble") ) {
				eprNetBle queryBle = new eprNetBle(sPath.substring(6), theBody);
				byte[] bleReply = null;
				// Path tokens: device at 2, service at 4, characteristic at 6
				String[] pathToks = queryBle.address.substring(6).split("/");
				// Device, service and characteristic sit at tokens 2, 4 and 6 of the path split on
				// '/'; the fewer of them present, the coarser the query.
				int tokCount = pathToks.length;
				String device = tokCount > 2 ? pathToks[2] : null;
				String bleService = tokCount > 4 ? pathToks[4] : null;
				String characteristic = tokCount > 6 ? pathToks[6] : null;
				eprUtils.debug(2, "BLE: " + device + " / " + bleService + " / " + characteristic);
				// With a characteristic a body means write and no body means read; with only a
				// service the characteristics are listed, otherwise the device's services.
				if (characteristic != null) {
					if (RawBuffer != null) {
						queryBle.logPacket("Tx BLE to ", RawBuffer, RawBuffer.length);
						WeaverSdk.mBleActionCallbacks.setValue(device, characteristic, RawBuffer, queryBle.timeout);
					} else
						bleReply = WeaverSdk.mBleActionCallbacks.getValue(device, characteristic, queryBle.timeout);
				} else if (bleService != null)
					bleReply = WeaverSdk.mBleActionCallbacks.getChars(device, bleService, queryBle.timeout);
				else
					bleReply = WeaverSdk.mBleActionCallbacks.getServices(device, queryBle.timeout);
				if (bleReply != null) {
					queryBle.logPacket("Rx BLE from ", bleReply, bleReply.length);
					queryBle.devices.add(new ReceivedPacket(bleReply, device));
				}
				// A write produces no reply here, so the packets are only those already in
				// queryBle.devices.
				packets = queryBle.devices;
			}
			// Iterate over all the replies and construct the array
			for (ReceivedPacket pkt : packets) {
				boolean keep = true;
				// Each packet gets a fresh table holding raw, ip and rawLen; the predicate and
				// response template see this table, not the caller's.
				JSONObject localVtable = new JSONObject();
				byte[] buf = pkt.packet;
				localVtable.put("raw", eprUtils.toString(buf));
				localVtable.put("ip", pkt.sourceAddress);
				localVtable.put("rawLen", buf.length);
				
				// A predicate that yields null or a non-Boolean drops the packet, the same as
				// false.
				if (!pred.equals("")) {
					Object oVal = evaluator.evaluateStringExpr(pred, localVtable, null);
					if ((oVal != null) && (oVal instanceof Boolean))
						keep = (Boolean)oVal;
					else
						keep = false;
					eprUtils.debug(4, "Evaluating predicate " + pred + 
								" to: " + keep);
				}
				// Without a response template no packet is kept, so the action returns null.
				if (keep && (theResponse != null)) {
					evaluateStateBlock(theBody.opt("pre-response"), localVtable, "pre-response");
					Object resultObj = evaluateBindings(theResponse, localVtable, "response");
					evaluateStateBlock(theBody.opt("post-response"), resultObj, "post-response");
					result.put(resultObj);
				}
			}
		} else
			eprUtils.log("Raw action aborted. Unknown raw protocol type: " + sPath);
		// No kept replies give null, one gives that reply itself, and more give an array: two
		// matching UDP replies come back as a two-element array.
		int len = result.length();
		if (len == 0)
			return null;
		if (len == 1)
			return result.get(0);
		else
			return result;
	}
	
	/**
	 * An empty url or method only binds templates, RAW needs a string body, RAW/XML turns an
	 * object body into XML text first, and any other method is sent as HTTP.
	 */
	private Object invokeRequest(JSONObject actionSpec, JSONObject vTable) throws IOException {
		Object requestBody;
		JSONObject responseFmt;
		String urlPath = actionSpec.optString("url");
		requestBody = actionSpec.opt("body");
		String httpMethod = actionSpec.optString("method");
		responseFmt = actionSpec.optJSONObject("response");
		if (urlPath.equals("") || httpMethod.equals("") )  
			return invokeEmptyAction((JSONObject)requestBody, vTable, responseFmt);
		else if (httpMethod.equals("RAW"))
				return invokeRawAction(urlPath, vTable, (String) requestBody,
						actionSpec, responseFmt);
		else if (httpMethod.equals("RAW/XML")) {
				requestBody = XML.toString((JSONObject)requestBody);
				return invokeRawAction(urlPath, vTable, (String) requestBody,
						actionSpec, responseFmt);
		} else {
			return invokeHttp(urlPath, httpMethod, vTable, actionSpec, 
				(JSONObject) requestBody, responseFmt);
		}
	}
	/**
	 * Joins name=value pairs with '&', URL-encoding values as UTF-8 but leaving names as they are:
	 * {"a":"x y"} becomes "a=x+y"; a null object gives null.
	 */
	private static String encodeForm(JSONObject jobj) {
		if (jobj != null) {
			StringBuffer result = new StringBuffer();
			String[] names;
			names = eprUtils.getNames(jobj);
			if (names != null) {
				for (int i=0; i<names.length; i++) {
					Object o = jobj.get(names[i]);
					if (i > 0)
						result.append("&");
					result.append(names[i]);
					result.append("=");
					try {
						String encodedVal = URLEncoder.encode(
								o.toString(), "UTF-8");
						result.append(encodedVal);
					} catch (UnsupportedEncodingException e) {
						result.append(o.toString());
					}
				}
				return result.toString();
			}
		}
		return null;
	}
	
	/**
	 * No I/O: the body template is bound against the session, and the response template against
	 * that result, or against the session when there is no body.
	 */
	private Object invokeEmptyAction(JSONObject jobj, JSONObject session,
			JSONObject responseBody) {
		eprUtils.debug(4, "TRACE: invokeEmptyAction");
		Object bodyObjResponse = session; 
		if (jobj != null)
			bodyObjResponse = evaluateBindings(jobj, session, null);
		return evaluateBindings(responseBody, bodyObjResponse, null);
	}
	/*
	 * Sends the action as an HTTP request and binds the server's response
	 * through the response template.
	 */
	private Object invokeHttp(String urlPath, String httpMethod, JSONObject session,
			JSONObject actionSpec,
			JSONObject requestBody, JSONObject responseFmt) throws IOException {
		   	HttpURLConnection con;
	        // The URL template is evaluated first, so parameters can fill in host, path or query.
	        URL obj = new URL((String) evaluator.evaluateStringExpr(urlPath, session, null));
	        con = (HttpURLConnection) obj.openConnection();
	 
	        int len = 0;
	        JSONArray hdrArr = actionSpec.optJSONArray("header_attr");
	        String postParam = null;
	        boolean is_urlencoded = false;
	        boolean is_xml = false;
	        boolean isContentTypeSet = false;
	        JSONObject boundRequestBody = null;
	        
	        // pre-body sees the session, post-body sees the bound body, and the JSON text is taken
	        // after post-body runs.
	        if (requestBody != null) {
	        	evaluateStateBlock(actionSpec.opt("pre-body"), session, "pre-body");
	        	boundRequestBody = (JSONObject) 
	        		evaluateBindings(requestBody, session, "body");
	        	evaluateStateBlock(actionSpec.opt("post-body"), boundRequestBody, "post-body");
	        	postParam = boundRequestBody.toString();
	        }
	        
	        //add request header
	        con.setRequestMethod(httpMethod);
	 
	        // Set before the configured headers, so a "User-Agent" entry in header_attr replaces
	        // it.
	        con.setRequestProperty("User-Agent", "Mozilla/5.0");
	        if (hdrArr != null) {
	        	len = hdrArr.length();
	        	for (int i=0; i<len; i++) {
	        		JSONObject header = hdrArr.getJSONObject(i);
	        		String hParam = header.optString("attribute");
	        		String hValBase = header.optString("value");
	        		String hVal = (String) evaluator.evaluateStringExpr(hValBase, session, null);
	        		con.setRequestProperty(hParam, hVal);
	        		// The Content-Type name must match exactly, but the form and XML checks look
	        		// at every header value: an "Accept: text/xml" header also switches the body
	        		// and reply to XML.
	        		if (hParam.equals("Content-Type")) 
	            		isContentTypeSet = true;
	        		if (hVal.contains("x-www-form-urlencoded")) 
	        			is_urlencoded = true;
	        		else if (hVal.contains("text/xml"))
	        			is_xml = true;
	        		eprUtils.debug(4, "Setting property: " + hParam + ": " + hVal);
	        	}
	        }
	        if (postParam != null) {
	        	/*
	        	 * When we specify x-www-form-urlencoded, the content needs to
	        	 * be encoded in our service interface as we want to define it.
	        	 */
	        	if (is_urlencoded) {
	        		eprUtils.debug(3, "Encoding POST parameter:" + 
	        				boundRequestBody.toString());
	        		postParam = encodeForm(boundRequestBody);
	        	} else if (is_xml) {
	        		eprUtils.debug(3, "Encoding POST parameter to XML:" + 
	        				boundRequestBody.toString());
	        		postParam = XML.toString(boundRequestBody);
	        		postParam = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
	        				postParam;
	        		eprUtils.debug(3, "XML:" + postParam);
	        	}
	        	// A body sent without a configured Content-Type is labelled JSON; Content-Length
	        	// counts UTF-8 bytes, so "é" counts as 2.
	        	if (!isContentTypeSet) 
	        		con.setRequestProperty("Content-Type", "application/json");
	        	con.setRequestProperty("Content-Length", 
	        			Integer.toString(postParam.getBytes(StandardCharsets.UTF_8).length));
	        }
	        boolean isPost = false;
	        // Only POST and PUT write the body; other methods may set the length headers but send
	        // no content.
	        if (httpMethod.equals("POST") || httpMethod.equals("PUT"))
	        	isPost = true;
	 
	        if (isPost) {	       
	        	con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
	        	con.setDoOutput(true);
	        	DataOutputStream wr = new DataOutputStream(con.getOutputStream());
	        	if (postParam != null)
	        		wr.write(postParam.getBytes(StandardCharsets.UTF_8));
	        	wr.flush();
	        	wr.close();
	        	eprUtils.debug(3, "Post/Put parameters : " + postParam);
	        }
	        int responseCode = con.getResponseCode();
	 
	        BufferedReader in = null;
	        
	        // Non-2xx replies are read from the error stream, so error bodies are still parsed and
	        // bound, with ResponseCode telling them apart.
	        if ((responseCode >= 200) && (responseCode < 300))
	        	in = new BufferedReader(
	        			new InputStreamReader(con.getInputStream()));
	        else // any other response code is not a normal completion
	        	in = new BufferedReader(
	        			new InputStreamReader(con.getErrorStream()));
	        String inputLine;
	        StringBuffer response = new StringBuffer();
	 
	        // readLine drops line breaks, so the reply is parsed as one joined line.
	        while ((inputLine = in.readLine()) != null) {
	        	response.append(inputLine);
	        }
	        in.close();
	        
	        //print result
	        eprUtils.debug(5, "Response:" + response.toString());
	        // The following block is because we do not know if the response JSON will
	        // be an array or not
	        
	        try {
	        	// We make a JSONObject or JSONArray based on the response
	        	Object respTree = null;
	        	try {
	        		if (is_xml) 
	        			respTree = XML.toJSONObject(response.toString());
	        		else {
	        			int begBrace, begArray;
	        			// We want to trim the String to its first { or [
	        			String respStr = response.toString();
	        			if (respStr != null) {
	        				// Parsing starts at the first '{' or '[', whichever comes first, or at
	        				// 0 if neither appears: for the reply ok {"a":1} it starts at index 3.
	        				begBrace = respStr.indexOf("{");
	        				begArray = respStr.indexOf("[");
	        				if ((begBrace >= 0) && (begArray >= 0)) {
	         					if (begBrace < begArray)
	        						begArray = begBrace;
	        					else
	        						begBrace = begArray;
	        				} else if (begBrace >= 0) {
	        					begArray = begBrace;
	        				} else if (begArray >= 0) {
	        					begBrace = begArray;
	        				} else 
	        					begArray = begBrace = 0;
	        			} else
	        				begArray = begBrace = 0;
	        			respTree = new JSONObject(response.toString().substring(begArray));
	        		}
	        	} catch (JSONException e) {
	        		// Fall back to parsing the response as an array
	        		JSONArray resultArr = new JSONArray(response.toString());
	        		if ((resultArr != null) && (resultArr.length() > 0)) {
	        			respTree = resultArr;
	        			eprUtils.debug(3, resultArr.toString(2));
	        		}
	        	}
	        	if (respTree != null) {
	        		eprUtils.debug(3, "Evaluating " + respTree.toString());
	        		eprUtils.debug(3, "With: " + responseFmt);
	        		// pre-response sees the parsed tree; ResponseCode is added after binding, so
	        		// it replaces any template field of that name, and post-response sees the
	        		// final object.
	        		evaluateStateBlock(actionSpec.opt("pre-response"), respTree, "pre-response");
	        		// Without a response template the result holds only ResponseCode.
	        		JSONObject result = responseFmt == null ? new JSONObject() : (JSONObject) 
	        		evaluateBindings(responseFmt, respTree, "response");
	        		result.put("ResponseCode", responseCode);
	        		evaluateStateBlock(actionSpec.opt("post-response"), result, "post-response");
	        		return result;
	        	}
	        } catch (JSONException e) {
	        	// JSON parse failures print the trace and fall through to the error log and a null
	        	// result.
	        	e.printStackTrace();
	        }
	        eprUtils.log("Error in response from Server...");
	        return null;
	}
	/**
	 * Public entry point: an array spec runs each element in order with the same params and
	 * collects the non-null results, giving an array even if empty; an object spec's result is
	 * returned as it is. Any exception, including I/O failures, is printed and gives null.
	 */
	public Object invokeAction(String name, JSONObject params) {
		// Extract Action from service definition
		eprUtils.debug(3, "Invoking action " + name + " with params " + params.toString());
		// Done before the lookup, so the evaluator holds these params even when the action is
		// missing.
		evaluator.putVariables(params);
		try {
			JSONObject allActions = service.optJSONObject("actions");
			Object actionSpec = allActions.opt(name);
			if (actionSpec == null) {
				eprUtils.log("Can not bind action " + name + " for service " 
							+ serviceName + "/" + bindingName);
				return null;
			} else {
				// There can be two types of action specs:
				// Iterative actions (arrays), and immediate actions (Objects)
				if (actionSpec instanceof JSONArray) {
					JSONArray resultArr = new JSONArray();
					JSONArray actionDesc = (JSONArray) actionSpec;
					int length = actionDesc.length();
					for (int i =0; i < length; i++) {
						JSONObject actionElem = actionDesc.getJSONObject(i);
						// Need to skip nulls, which can be returned for
						// UDP invocations.
						Object resultObj = invokeRequest(actionElem, params);
						if (resultObj != null)
							resultArr.put(resultObj);
					}
					return resultArr;
				} else {
					return invokeRequest((JSONObject)actionSpec, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	/*
	 * Evaluates the body template against the variable table, invokes the
	 * named action with it and binds that action's result through the
	 * response template.
	 */
	private Object invokeIndirectFunction(
			String actionName, JSONObject templateBody, JSONObject newVtable) {
		// A string body must evaluate to a JSONObject, an object body is bound as a template, and
		// no body passes the caller's table on unchanged.
		eprUtils.debug(4, "TRACE: Evaluating Indirect function: " + actionName);
		// Without a body the called action gets the caller's table, as in invokeEmptyAction.
		Object resultBody = newVtable;
		Object body = templateBody.opt("body");
		Object rspObj = templateBody.opt("response");
		if (body instanceof String) {
			String v = (String) body;
			resultBody = (JSONObject) evaluator.evaluateStringExpr(v, newVtable, null);
		} else if (body instanceof JSONObject)
			resultBody = evaluateBindings((JSONObject) body, newVtable, null);
		eprUtils.debug(5, "Using body: " + resultBody.toString());
		// Re-enters invokeAction, which gives the nested body to evaluator.putVariables on the
		// same evaluator the outer binding is still using.
		Object resultResponse = invokeAction(actionName, 
				(JSONObject) resultBody);
		Object realResponse = null;
		// The response spec is evaluated against the nested action's result, which must be a
		// JSONObject; a spec that is neither a string nor an object gives null.
		if (rspObj instanceof String) {
			String v = (String) rspObj;
			realResponse = 
				evaluator.evaluateStringExpr(v, (JSONObject) resultResponse, null);
		} else if (rspObj instanceof JSONObject)
			realResponse = 
				evaluateBindings((JSONObject) rspObj, (JSONObject) resultResponse, null);
		return realResponse;
	}
}
