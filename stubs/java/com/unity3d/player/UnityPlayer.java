package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Unity engine's player: records and prints each UnitySendMessage that reaches it. */
public class UnityPlayer {
	public static final List<String[]> messages = new ArrayList<String[]>();

	public static void UnitySendMessage(String object, String method, String message) {
		synchronized (messages) {
			messages.add(new String[] { object, method, message });
		}
		System.out.println("[UnitySendMessage] " + object + "." + method + ": " + message);
	}
}
