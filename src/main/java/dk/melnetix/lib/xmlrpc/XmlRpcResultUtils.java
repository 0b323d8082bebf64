package dk.melnetix.lib.xmlrpc;

import dk.melnetix.lib.log.Log;

import java.util.Map;

/**
 * This does various stuff to make the below sighting less 
 * frequent:
 * 
 * java.lang.ClassCastException
 * 
 */
public class XmlRpcResultUtils {
    
    private static final String logTag = "XmlRpcResultUtils";

    /**
     * Ensures that the given object is an
     * Object[]
     * 
     * Fails sanely if it's not.
     */
    public static Object[] unpackArray(Object result) {
        // Stays null on a type mismatch, so callers must check for null.
        Object[] array = null;
        try {
            // A null result casts without exception and comes back as null.
            array = (Object[])result;
        } catch (ClassCastException e) {
            Log.w(logTag, "Failed to convert object to array. Dumping actual data structure.");
            // The dump runs synchronously on the calling thread before the stack trace is printed.
            XmlRpcResultDumper.dump(result);
            e.printStackTrace();
        }
        return array;
    }
    
    /**
     * Ensures that the given object is a 
     * Map<String, Object>
     * 
     * Fails sanely if it's not.
     */
    public static Map<String, Object> unpackStruct(Object struct) {
        Map<String, Object> result = null;
        try {
            // Only the Map part of this cast is checked at runtime. Key and value types are not
            // checked here.
            result = (Map<String, Object>)struct;
        } catch (ClassCastException e) {
            Log.w(logTag, "Failed to unpack struct from object of unknown type: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * Checks whether the given object looks like a standard
     * result. If so it returns the object cast into a map.
     * If not it returns null.
     * 
     * A standard object:
     * 
     * {
     *  result: xxx
     *  message: some string
     *  data: object
     * }
     */
    public static Map<String, Object> unpackStandardResult(Object result) {
        // Is result even a map?
        Map<String, Object> mapResult = null;
        // instanceof is false for null, so null input logs a warning and returns null.
        if (result instanceof Map<?, ?>) {
            mapResult = (Map<String, Object>)result;
            // Does it contain the right fields?
            if (!mapResult.containsKey("result")) {
                Log.w(logTag, "Missing result field in result object");
                mapResult = null;
            } else if (!mapResult.containsKey("message")) {
                Log.w(logTag, "Missing message field in result object");
                mapResult = null;
            } else if (!mapResult.containsKey("data")) {
                Log.w(logTag, "Missing data field in result object");
                mapResult = null;
            }                
        } else {
            Log.w(logTag, "Result is not a standard object");
        }
        return mapResult;
    }
}
