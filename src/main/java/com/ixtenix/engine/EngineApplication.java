package com.ixtenix.engine;

import android.app.Application;

public class EngineApplication extends Application {

	public static EngineHelper nativeActivity;
}
