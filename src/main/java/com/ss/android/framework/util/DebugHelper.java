/*
 * Keeps static per-tag counters in two maps, raised by attached and created, lowered by detached
 * and destryoed, and logged at info level by dump.
 */
package com.ss.android.framework.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DebugHelper {

	private static Map<String, Integer> attachedMap = new HashMap<String, Integer>();
	private static Map<String, Integer> createdMap = new HashMap<String, Integer>();

	public static void attached(String tag){
		if (!attachedMap.containsKey(tag))
			attachedMap.put(tag, new Integer(1));
		
		// A tag seen for the first time is seeded with 1 and then incremented, so its first call
		// leaves 2.
		attachedMap.put(tag, attachedMap.get(tag) + 1);
	}
	
	public static void detached(String tag){
		if (!attachedMap.containsKey(tag))
			attachedMap.put(tag, new Integer(-1));
		
		// An unseen tag is seeded with -1 and then decremented, so its first call leaves -2.
		attachedMap.put(tag, attachedMap.get(tag) - 1);
	}
	
	public static void created(String tag){
		if (!createdMap.containsKey(tag)){
			createdMap.put(tag, new Integer(1));
		}
		createdMap.put(tag, createdMap.get(tag) + 1);
	}
	
	public static void destryoed(String tag){
		if (!createdMap.containsKey(tag))
			createdMap.put(tag, new Integer(-1));
		
		createdMap.put(tag, createdMap.get(tag) - 1);
	}
	
	public static void dump(){
		for (String s: attachedMap.keySet())
			Log.i("DebugHelper", "Attach count: " + s + " = " + attachedMap.get(s));
		
		for (String s: createdMap.keySet())
			Log.i("DebugHelper", "Create count: " + s + " = " + createdMap.get(s));
	}
	
}
