package com.gameengine;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game engine, a separate native program that is not part of this project.
 * It records and logs every message the Java side sends it, can be paused and resumed, and gives
 * a plain view in place of the game's surface.
 */
public class GameEngine {

	private static final String TAG = "GameEngine";

	public static class Message {
		public final String object;
		public final String method;
		public final String arg;

		Message(String object, String method, String arg) {
			this.object = object;
			this.method = method;
			this.arg = arg;
		}

		@Override
		public String toString() {
			return object + " " + method + " " + arg;
		}
	}

	private static final List<Message> messages = new ArrayList<>();
	private static boolean paused = true;

	public static synchronized void sendMessage(String object, String method, String arg) {
		Message message = new Message(object, method, arg);
		messages.add(message);
		Log.i(TAG, "received: " + message);
	}

	public static synchronized List<Message> getMessages() {
		return new ArrayList<>(messages);
	}

	public static synchronized void clearMessages() {
		messages.clear();
	}

	public static synchronized void pause() {
		paused = true;
	}

	public static synchronized void resume() {
		paused = false;
	}

	public static synchronized boolean isPaused() {
		return paused;
	}

	public static View createView(Context context) {
		View view = new View(context);
		view.setBackgroundColor(Color.rgb(40, 90, 160));
		return view;
	}
}
