package com.ixtenix.funnetworks.exceptions;

import android.content.Context;
import android.os.Build;

import com.ixtenix.funnetworks.util.Util;

/**
 * One crash or error report as it is stored and sent (JSON): when, where, and the trace lines.
 */
public class ErrorObject {

	public long ts;
	public String pid;
	public String appVersion;
	public String osVersion;
	public String device;
	public String[] stackTrace;

	public ErrorObject(Context context, String[] stackTrace, String pid) {
		// Time the report is built, in ms since the epoch.
		this.ts = System.currentTimeMillis();
		this.pid = pid;
		this.appVersion = Util.getVersionName(context);
		this.osVersion = Build.VERSION.RELEASE;
		// Maker and model, joined by one space.
		this.device = Build.MANUFACTURER + " " + Build.MODEL;
		this.stackTrace = stackTrace;
	}
}
