package com.melrarix.sdk;

import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Timer task that, when it fires, passes the stored params to TaskHandler.runTask on the timer's
 * thread.
 */
public final class WeaverSdk$4 extends TimerTask
{

	private WeaverSdk.TaskHandler owner;
	private JSONObject params;

	public WeaverSdk$4(WeaverSdk.TaskHandler taskhandler, JSONObject jsonobject)
	{
		super();
		owner = taskhandler;
		params = jsonobject;
	}

	@Override
	public final void run()
	{
		WeaverSdk.TaskHandler.runTask(owner, params);
	}
}
