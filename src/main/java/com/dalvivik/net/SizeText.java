package com.dalvivik.net;

/**
 * Formats a byte count for display. It uses 1024-based units and integer division, so results are
 * truncated.
 */
public final class SizeText {
	/**
	* Formats the data size.
	* @param dataSize the data size
	* @return the data size as a string
	*/
	public static String formatSize(int dataSize) {
		String size = null;
	
		//check MB
		if (dataSize > 10*1024*1024) {
			size = (dataSize / (1024*1024)) + " MB";
		}
		else {
			//check KB
			if (dataSize > 10*1024) {
				size = (dataSize / 1024) + " KB";
			}
			else {
				//show size in bytes
				size = dataSize + " B";
			}
		}
	
		return size;
	}
	
	/**
	* Formats the data size.
	* @param dataSize the data size
	* @return the data size as a string
	*/
	public static String formatSize(long dataSize) {
		String size = null;
	
		//check MB
		if (dataSize > 10*1024*1024) {
			size = (dataSize / (1024*1024)) + " MB";
		}
		else {
			//check KB
			if (dataSize > 10*1024) {
				size = (dataSize / 1024) + " KB";
			}
			else {
				//show size in bytes
				size = dataSize + " B";
			}
		}
	
		return size;
	}
}
