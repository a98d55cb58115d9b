package com.dalvivik.net;

/**
 * Utility class for URL encoding.
 */
public final class UrlEncoder {
    /**
     * Encodes the string so that all characters are safe for HTTP data.
     * 
     * @param url string to URL encode
     * @return  string containing only safe characters
     */
    public static String encode(String url) {
        // A null url throws here. An empty string gives an empty result.
        int length = url.length();
        String encodedString = new String();
        
        // check characters and encode unsafe characters
        for (int i = 0; i < length; i++) {
            char c = url.charAt(i);
            // Each listed character becomes %XX with its uppercase hex ASCII code, e.g. "a b/c"
            // gives "a%20b%2Fc". '%' is encoded as well, so encoded input is encoded again.
            switch (c) {
            	case ';': encodedString += "%3B" ; break;
            	
            	case '!': encodedString += "%21"; break;
            	case '"': encodedString += "%22"; break;
            	case '#': encodedString += "%23"; break;
            	case '$': encodedString += "%24"; break;
            	case '%': encodedString += "%25"; break;
            	case '&': encodedString += "%26"; break;
            	case '\'': encodedString += "%27"; break;
            	case '(': encodedString += "%28"; break;
            	case ')': encodedString += "%29"; break;
            	case '*': encodedString += "%2A"; break;
            	case '+': encodedString += "%2B"; break;
            	case ',': encodedString += "%2C"; break;
            	case '-': encodedString += "%2D"; break;
            	case '.': encodedString += "%2E"; break;
            	case '/': encodedString += "%2F"; break;
            	
            	case ':': encodedString += "%3A" ; break;
            	case '<': encodedString += "%3C" ; break;
            	case '=': encodedString += "%3D" ; break;
            	case '>': encodedString += "%3E" ; break;
            	case '?': encodedString += "%3F" ; break;
            	case '@': encodedString += "%40" ; break;
            	case ' ': encodedString += "%20" ; break;
                // Letters, digits, '_', '~', '[', ']' and all non-ASCII characters are copied
                // unchanged.
                default: encodedString += c; 
            }
        }
        return encodedString;
    }
}
