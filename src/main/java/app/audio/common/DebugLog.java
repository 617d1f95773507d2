/*
 * Collects short text entries in a shared queue and returns them as one string; append and dump
 * both lock the same queue, so they can run from different threads.
 */
package app.audio.common;

import java.util.LinkedList;
import java.util.Queue;


public class DebugLog {

    // keeps only the latest 20 entries
    public static Queue entries = new LinkedList();
    
    public static void append(String entry) {
        synchronized (DebugLog.entries) {
        	DebugLog.entries.add(entry);
        	if (DebugLog.entries.size() > 20)
        		DebugLog.entries.poll();
        }
    }
    
    public static String dump() {
    	StringBuffer sb = new StringBuffer(); 
        synchronized (DebugLog.entries) {
        	while (!DebugLog.entries.isEmpty()) {
        		// Polling drains the queue, so a second dump with no new appends returns only the
        		// "stack:" prefix.
        		sb.append((String)DebugLog.entries.poll()).append(" ");
        	}
        }
        return new StringBuilder("stack:").append(sb.toString()).toString();
    }
}
