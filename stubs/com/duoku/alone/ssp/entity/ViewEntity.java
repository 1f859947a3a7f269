package com.duoku.alone.ssp.entity;

/**
 * Stand-in for the Duoku (Baidu) SSP ad SDK's ad request, which is not served by any public
 * repository: the kind of ad, its place on screen, the screen direction and the ad seat.
 */
public class ViewEntity {

	private int type;
	private int postion;
	private int direction;
	private int seatId;

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setPostion(int postion) {
		this.postion = postion;
	}

	public int getPostion() {
		return postion;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getDirection() {
		return direction;
	}

	public void setSeatId(int seatId) {
		this.seatId = seatId;
	}

	public int getSeatId() {
		return seatId;
	}
}
