/*
 * Video unit of the layout; it adds nothing to UnitConfiguration's unit type and slot plan.
 */
package com.ixtenix.gamewall.configuration;

public class VideoConfiguration extends UnitConfiguration {
}
