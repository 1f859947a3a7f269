package com.ixtenix.funnetworks.util;

/**
 * How {@link ActionUtils} opened a link.
 */
public enum ActionOpenType {
	NORMAL, O7MSG, O7WARDROBE, O7TALKINGAPP
}
