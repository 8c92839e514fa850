/*
 * Reads the query part of a URL into a map of parameter names to values.
 */
package com.braroria.sdk.util;

import java.util.HashMap;
import java.util.Map;

public class MiscUtil {

    private MiscUtil()
    {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * Only the text between the first and second "?" is read. A url that is null or has no "?"
     * throws inside the try, so the method prints the error and returns an empty map. Values are
     * not URL-decoded, and a repeated name keeps its last value: "a?x=1&y" gives {x=1, y=""}.
     */
    public static Map<String, String> parseParameter(String url) {
        Map<String, String> map = new HashMap<String, String>();
        try
        {
            String[] split = url.split("\\?");
            String[] params = split[1].split("&");
            for( String param : params )
            {
                String[] pair = param.split("=");
                String name = pair[0];
                // A parameter without a value maps to ""; a value containing "=" keeps only its
                // first segment.
                String value = pair.length > 1 ? pair[1] : "";
                map.put(name, value);
            }

        }
        catch( Exception exc) {
            exc.printStackTrace();
        }
        return map;
    }
}
