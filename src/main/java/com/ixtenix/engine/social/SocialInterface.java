/*
 * Contract for a social network: setup, login state, login, logout, user data and app-using
 * friends.
 */
package com.ixtenix.engine.social;

public interface SocialInterface {

    public void init();
    public boolean isLoggedIn();
    public void logIn();
    public void logOut();
    public String getUser();
    public void getAppUsingFriends();

}
