// Stand-in for the Baidu (Duoku) single-player game SDK's item to pay for, not served by any repository.
package com.duoku.platform.single.item;

public class GamePropsInfo {

	private final String propsId;
	private final String price;
	private final String title;
	private final String userData;
	private String thirdPay;

	public GamePropsInfo(String propsId, String price, String title, String userData) {
		this.propsId = propsId;
		this.price = price;
		this.title = title;
		this.userData = userData;
	}

	public void setThirdPay(String thirdPay) {
		this.thirdPay = thirdPay;
	}

	@Override
	public String toString() {
		return "GamePropsInfo{propsId=" + propsId + ", price=" + price + ", title=" + title + ", userData=" + userData
				+ ", thirdPay=" + thirdPay + "}";
	}
}
