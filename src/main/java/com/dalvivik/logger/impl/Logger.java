/*
 * Writes level-prefixed lines to standard output and keeps the last 30 info, warn and error lines
 * in a list that getHistory returns. LEVEL and HISTORY are static, so all Logger instances share
 * them, and each new instance resets the level for every other one. Only debug consults the level;
 * info, warn and error always print.
 */
package com.dalvivik.logger.impl;

import java.util.Vector;

/**
 * A basic logging enviroment for the J2ME platform
 */
public final class Logger {
	protected static int LEVEL;
	protected static Vector HISTORY = new Vector();
	
	public Logger(String clazz, int level) {
		setLevel(level);
	}
	
	public final void info(String message) {
		log(message, 1);
	}
	
	public final void debug(String message) {
		if(isDebugEnabled()) {
			log(message, 0);
		}
	}
	
	public final void warn(String message) {
		log(message, 2);
	}
	
	public final void logException(String message, Throwable t) {
		log(message, 3);
		// Continuation lines use level -1, so they are printed but never kept in the history.
		log("Exception: "+t, -1);
		log("Message: "+t.getMessage(), -1);
	}

	public final void error(String message) {
		log(message, 3);
	}
	
	// FIXME: this is rather an instance property...
	private static boolean isDebugEnabled() {
		// Debug output appears only when the shared level is 0 or below; a Logger built with level
		// 1 suppresses debug for every instance.
		return LEVEL <= 0 ? true : false;
	}


	private static void setLevel(int level) {
		LEVEL = level;
	}
	
	// Levels: -1 = continuation line, 0 = debug, 1 = info, 2 = warn, 3 = error
	private static void log(String message, int level) {
		String outMessage;
    	switch(level) {
			case 3:
				outMessage = "[ERROR] ";
				break;
			case 2:
				outMessage = "[WARN]  ";
				break;
			case 1:
				outMessage = "[INFO]  ";
				break;
			case 0:
				outMessage = "[DEBUG] ";
				break;
			case -1:
				outMessage = "        ";
				break;
			default:
				outMessage = "[UNKNO] ";
				break;
		}
		outMessage += message;
		// Only info and above are kept in the history
		if(level > 0) {
			HISTORY.addElement(outMessage);
			// Trimming after each add keeps the list at 30 at most: adding the 31st entry evicts
			// the oldest one at index 0.
			if(HISTORY.size() > 30) {
				HISTORY.removeElementAt(0);
			}			
		}
		System.out.println(outMessage);
    }
    
    public final String[] getHistory() {
    	// Copies the entries into a new array, oldest first.
    	String[] lines = new String[HISTORY.size()];
    	for(int i = 0; i < HISTORY.size(); i++) {
    		lines[i] = (String)HISTORY.elementAt(i);
    	}
    	return lines;
    }

}
