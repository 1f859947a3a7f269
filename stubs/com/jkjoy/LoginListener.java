// Stand-in for the Jinke (jkjoy) user-centre SDK's login callback, not served by any repository.
package com.jkjoy;

public interface LoginListener {

	void onLogoutSuccess();

	void onLoginSuccess(String memberId, String age, int isLogin, String devId, String token);

	void onError(int code, String message);
}
