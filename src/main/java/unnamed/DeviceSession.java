/*
 * Manages a session with a device reached through a ServiceInvoker, keeping the credentials, ip,
 * session key and auth token in public fields. login or connectWithKey must set connected before
 * getServiceList will query anything. Login sends the credentials through the "login" action,
 * stores the returned key, and judges success from both ResponseCode and any nested status.success
 * flag. Service lists from "getList" are flattened through nested "devList" entries and then
 * deduplicated by id and service. When the transport string contains "_ble", connecting and
 * disconnecting also go through eprNetBle and the WeaverSdk BLE callbacks. A nested BindingFetcher
 * asks the WeaverSdk API for a device's binding.
 */
package unnamed;

import com.melrarix.eprServer.eprNetBle;
import com.melrarix.eprServer.eprUtils;
import com.melrarix.sdk.WeaverSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a session with a device: the device ip, the session key, the auth token and the login credentials.
 *
 * It provides high level methods to interact with the device such as
 * login (and reset) and fetching the device service list.
 */

public final class DeviceSession {
    public String username;
    public String password;
    public String authToken;
    public boolean connected;     // if the session is connected
    private String transport = null;
    public String ip;
    public String key;
    public String loginType = "normal";
    public String loginMessage = null;
    private eprNetBle bleNet;
    static {
        String[] transports = { "_tcp", "_udp" };
    }
    public ServiceInvoker client;

    /**
     * disconnect runs while transport is still null, so only the field reset happens and the BLE
     * branch is skipped. protocol must be non-null, or the contains check below throws.
     */
    public DeviceSession(String protocol, String bindingName) {
        disconnect();

        transport = protocol;

        client = new ServiceInvoker(transport, bindingName);
        connected = false;
        if (transport.contains("_ble"))
        {
            bleNet = new eprNetBle();
        }
    }

    /**
     * Credentials are stored even when already connected, but the "login" action runs only if not
     * yet connected and the client is available. For "_ble" transports the eprNetBle.connect
     * result overwrites the login result, so the returned flag reflects the BLE link.
     */
    public final boolean login(String ip, String un, String pw, String at) {
        username = un;
        password = pw;
        authToken = at;

        if (! connected) {
            // Call "login"
            if (client.isAvailable()) {
                connected = invokeLogin(ip, username, password);
            }
        }
        if (transport != null) {
            if (transport.contains("_ble"))
            {
                connected = eprNetBle.connect(ip);
            }
        }
        return connected;
    }

    /**
     * Skips the login action and accepts the given key as is. If already connected or the client
     * is unavailable, the arguments are ignored and the current state is returned.
     */
    public final boolean connectWithKey(String ip, String key, String authToken) {
        if (! this.connected) {
            if (client.isAvailable()) {
                this.authToken = authToken;
                this.ip = ip;
                this.key = key;
                this.connected = true;
                if (this.transport != null) {
                    if (this.transport.contains("_ble")) {
                        this.connected = eprNetBle.connect(ip);
                    }
                }
            }
        }
        return this.connected;
    }

    /**
     * The BLE disconnect uses ip before it is cleared below, so this order must be kept.
     */
    public final void disconnect() {
        if(transport != null) {
            if (transport.contains("_ble")) {
                WeaverSdk.mBleActionCallbacks.bleDisconnect(ip);
            }
        }
        authToken = null;
        ip = null;
        key = null;
        connected = false;
        new JSONObject();
    }

    /**
     * authToken must already be set, since it is sent with the request. login sets it before
     * calling this.
     */
    private boolean invokeLogin(String ip, String un, String pw) {
        boolean success = false;  // assume not
        username = un;
        password = pw;
        JSONObject params = new JSONObject();
        JSONObject result;

        params.put("auth_token",authToken);
        params.put("ip", ip);
        params.put("username", username);
        params.put("$username", username);
        params.put("password", password);
        // The reply must be a JSONObject or null. Any other type makes this cast throw
        // ClassCastException.
        result = (JSONObject) client.invokeAction("login", params);

        if (result != null) {
            // Defaults to 200, so a reply without ResponseCode counts as successful unless its
            // status says otherwise.
            int resCode = 200;
            if (result.has("ResponseCode")) {
                resCode = result.getInt("ResponseCode");
            } 
            // optString yields an empty string when "key" is absent, so the key is overwritten
            // even on a failed login.
            key = result.optString("key");
            this.ip = ip;
            success = checkSuccess(result);


            // The HTTP-style code overrides checkSuccess. For example, ResponseCode 404 with
            // status.success true still gives false.
            if(resCode >= 300 || resCode < 200)
            {
                success = false;
            }

            // Got login-info?
            if(result.has("login_info"))
            {
                JSONObject loginInfo = result.getJSONObject("login_info");
                // Type?
                if (loginInfo.has("type")) {
                    // loginType and loginMessage keep earlier values when the reply omits these
                    // fields.
                    loginType = loginInfo.getString("type");
                }
                // Timeout
                int timeout = 0;
                if (loginInfo.has("timeout")) {
                    timeout = loginInfo.getInt("timeout");
                }
                // Message
                if (loginInfo.has("message")) {
                    loginMessage = loginInfo.getString("message");
                }
            }
        }
        return success;
    }

    // The "devList" is a result object. If it does not exist, then the object should be returned.
    public JSONArray flattenDevices(Object obj) {
        JSONArray devices;
        JSONArray list;
        while (true) {

            devices = new JSONArray();
            if (obj instanceof JSONArray) {
                list = (JSONArray) obj;
                for (int i = 0, length = list.length(); i < length; i++) {
                    JSONArray deviceList = flattenDevices(list.get(i));
                    for (int j = 0, len = deviceList.length(); j < len; j++) {
                        devices.put(deviceList.getJSONObject(j));
                    }
                }
                return devices;
            } else if (obj instanceof JSONObject) {
                JSONObject jObj = (JSONObject) obj;
                // Continue on optional result object
                if (jObj.has("devList")) {
                    obj = jObj.get("devList");
                } else {
                    devices.put(jObj);
                    break;
                }
            } else {
                break;
            }
        }

        return devices;
    }
    /**
     * Starts at true, so input without a status.success flag counts as success. For arrays, the
     * results are ANDed, and short-circuiting skips the checks after the first false. Non-array
     * input must be a JSONObject or null, or the cast throws.
     */
    public final boolean checkSuccess(Object obj) {
        boolean success = true;
        JSONArray list;
        JSONObject status;
        if (obj instanceof JSONArray) {
            list = (JSONArray) obj;
            for (int i = 0, length = list.length(); i < length; i++) {
                success = success && checkSuccess(list.get(i));
            }
        } else {
            status = (JSONObject) obj;
            if (status != null) {
                if (status.has("status") ){
                    if(status.getJSONObject("status").has("success") )
                    success = status.getJSONObject("status").getBoolean("success");
                }
            }
        }
        return success;
    }

    /**
     * Keeps the first device for each (id, service) pair, using a quadratic scan of the kept list.
     * ids match only when both are Strings and equal, or both are Numbers with equal intValue, so
     * 1 and 1.7 collide. Devices without an id never match, so they are always kept. A missing
     * service compares as an empty string.
     */
    public JSONArray removeDuplicates(JSONArray devices) {
        JSONArray filtered = new JSONArray();
        for (int j = 0, length = devices.length(); j < length; j++) {
            JSONObject device = devices.getJSONObject(j);
            Object id = device.opt("id");
            String service = device.optString("service");
            // See if the service is included already
            boolean inserted = false;
            for(int k = 0, len = filtered.length(); (!inserted) && (k < len); k += 1) {
                JSONObject dObj = filtered.getJSONObject(k);
                Object nid = dObj.opt("id");
                String nservice = dObj.optString("service");
                if ( ((id instanceof String) && (nid instanceof String)) 
                     ? ((String)id).equals(nid)
                     : (id instanceof Number) && (nid instanceof Number)
                     ? ((Number)id).intValue() == ((Number)nid).intValue() : false) {
                    if (service.equals(nservice)) {
                        inserted = true;
                    }
                }
            }
            if (! inserted) {
                filtered.put(device);
            }
        }
        return filtered;
    }

    /**
     * Returns null when not connected and an empty array when the reply holds no devices. The id
     * is sent under both "id" and "$id".
     */
    public final JSONArray getServiceList(String id) {
        JSONArray devices = null;
        if (connected) {
            JSONObject params = new JSONObject();
            Object results;
            params.put("auth_token", authToken);
            params.put("ip", ip);
            params.put("key", key);
            params.put("id", id);
            params.put("$id", id);
            results = client.invokeAction("getList", params);
            devices = removeDuplicates(flattenDevices(results));
        }
        else
        {
            eprUtils.log("serviceGetList: Session not set");
        }
        return devices;
    }

    /**
     * Posts the iot_device to the WeaverSdk fetch-bindings URL. It returns the "binding" string on
     * success, and an empty string when success is false or the reply lacks the expected fields.
     * JSON errors are logged at debug level rather than thrown.
     */
    public static class BindingFetcher implements BindingSource {
        public String fetch(String iotDevice)
        {
            Boolean success = false;
            String errMessage = "";
            String bindingDevice = "";
            JSONObject params = new JSONObject();
            JSONObject response;
            WeaverSdk.setupConstantArgs(params);
            params.put("iot_device", iotDevice);
            WeaverSdk.ApiRequest apiRequester = new WeaverSdk.ApiRequest(38, WeaverSdk.URL_DEVICE_FETCH_BINDINGS(), params.toString(), "POST", -1, null);
            response = apiRequester.execute();
            try
            {
                success = response.getBoolean("success");
                if(success) {
                    bindingDevice = response.getString("binding");
                }
                else
                {
                    errMessage = response.getString("info");
                }
            }
            catch (JSONException e)
            {
                eprUtils.debug(0, e.toString());
            }
            return bindingDevice;
        }

    }

}
