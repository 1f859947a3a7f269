package com.ixtenix.funnetworks.game;

/**
 * Game center of a store without game services: does nothing.
 */
public class DummyGameCenterImpl implements GameCenter {
}
