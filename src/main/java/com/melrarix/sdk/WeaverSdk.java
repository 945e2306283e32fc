package com.melrarix.sdk;

import com.melrarix.eprServer.eprNetBle;
import com.melrarix.weaverlinuxsdk.BleActions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BindingSource;
import unnamed.DeviceSession;

public final class WeaverSdk {

	public static final String PLATFORM = "linux";
	public static final String SDK_VERSION = "1.0.0";

	/**
	 * BleActions is the only implementation on Linux, so the SDK registers it itself.
	 */
	public static eprNetBle.eprBleActionCallbacks mBleActionCallbacks = new BleActions();
	public static BindingSource mSdkFetchBindings = new DeviceSession.BindingFetcher();

	private static final Timer mTimer = new Timer("WeaverSdk", true);

	public interface WeaverSdkCallback {
		void onTaskCompleted(int taskId, JSONObject result);
	}

	public static class TaskHandler {
		private final int mTaskId;
		private final WeaverSdkCallback mCallback;

		public TaskHandler(int taskId, WeaverSdkCallback callback) {
			mTaskId = taskId;
			mCallback = callback;
		}

		static void runTask(TaskHandler owner, JSONObject params) {
			owner.mCallback.onTaskCompleted(owner.mTaskId, params);
		}
	}

	/**
	 * Timer task that, when it fires, passes the stored params to TaskHandler.runTask on the timer's
	 * thread.
	 */
	public static final class CallbackTask extends TimerTask {

		private TaskHandler owner;
		private JSONObject params;

		public CallbackTask(TaskHandler owner, JSONObject params) {
			this.owner = owner;
			this.params = params;
		}

		@Override
		public final void run() {
			TaskHandler.runTask(owner, params);
		}
	}

	/**
	 * One JSON call to the cloud. execute() never returns null: a failed request or a reply that
	 * is not a JSON object gives {"success": false, "info": reason}.
	 */
	public static class ApiRequest {
		private final int mTaskId;
		private final String mUrl;
		private final String mBody;
		private final String mMethod;
		private final int mTimeout;
		private final WeaverSdkCallback mCallback;

		/**
		 * @param timeout milliseconds, -1 for the default
		 * @param callback when not null, also gets the result on the timer's thread
		 */
		public ApiRequest(int taskId, String url, String body, String method, int timeout,
				WeaverSdkCallback callback) {
			mTaskId = taskId;
			mUrl = url;
			mBody = body;
			mMethod = method;
			mTimeout = timeout;
			mCallback = callback;
		}

		public JSONObject execute() {
			JSONObject result;
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(mUrl).openConnection();
				if (mTimeout != -1) {
					con.setConnectTimeout(mTimeout);
					con.setReadTimeout(mTimeout);
				}
				con.setRequestMethod(mMethod);
				con.setRequestProperty("Content-Type", "application/json");
				if (mBody != null && !mMethod.equals("GET")) {
					con.setDoOutput(true);
					try (OutputStream out = con.getOutputStream()) {
						out.write(mBody.getBytes(StandardCharsets.UTF_8));
					}
				}
				InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
				String reply = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				result = new JSONObject(reply);
			} catch (IOException | JSONException e) {
				result = new JSONObject().put("success", false).put("info", e.toString());
			}
			if (mCallback != null) {
				mTimer.schedule(new CallbackTask(new TaskHandler(mTaskId, mCallback), result), 0);
			}
			return result;
		}
	}

	/**
	 * The fields every cloud call carries.
	 */
	public static void setupConstantArgs(JSONObject params) {
		params.put("platform", PLATFORM);
		params.put("sdk_version", SDK_VERSION);
	}

	/**
	 * The cloud's base URL comes from the system property weaver.server.
	 */
	public static String URL_DEVICE_FETCH_BINDINGS() {
		return System.getProperty("weaver.server", "http://127.0.0.1:8080") + "/api/device/bindings";
	}
}
