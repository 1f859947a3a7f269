// Stand-in for the Baidu (Duoku) single-player game SDK's settings, not served by any repository.
package com.duoku.platform.single;

public class DKPlatformSettings {

	public enum SdkMode {
		SDK_PAY
	}
}
