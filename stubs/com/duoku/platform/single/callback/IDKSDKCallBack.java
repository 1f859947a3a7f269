// Stand-in for the Baidu (Duoku) single-player game SDK's callback, not served by any repository.
package com.duoku.platform.single.callback;

public interface IDKSDKCallBack {

	void onResponse(String response);
}
