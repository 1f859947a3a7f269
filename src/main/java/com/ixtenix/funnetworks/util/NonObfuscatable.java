package com.ixtenix.funnetworks.util;

/**
 * Marks classes whose names and members must stay as written (read by reflection, e.g. JSON).
 */
public interface NonObfuscatable {
}
