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
                // ASCII letters, digits, '_' and '~' are copied unchanged; any other character
                // becomes %XX for each byte of its UTF-8 form, e.g. "[x]" gives "%5Bx%5D" and the
                // letter U+00F8 gives "%C3%B8".
                default:
                    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '~') {
                        encodedString += c;
                    } else if (c < 0x80) {
                        encodedString += hex(c);
                    } else if (c < 0x800) {
                        encodedString += hex(0xc0 | c >> 6) + hex(0x80 | c & 0x3f);
                    } else {
                        encodedString += hex(0xe0 | c >> 12) + hex(0x80 | c >> 6 & 0x3f) + hex(0x80 | c & 0x3f);
                    }
            }
        }
        return encodedString;
    }

    private static String hex(int b) {
        return "%" + Integer.toHexString(0x100 | b).substring(1).toUpperCase();
    }
}
