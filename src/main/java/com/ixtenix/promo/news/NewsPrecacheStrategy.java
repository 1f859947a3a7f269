/*
 * Six precache strategy values; the enum holds no behavior.
 */
package com.ixtenix.promo.news;

public enum NewsPrecacheStrategy {
    NONE,
    ALL_ON_OPEN,
    FIRST,
    FIRST_THEN_OPEN,
    FIRST_THEN_ALL,
    ALL
}
