package dk.melnetix.lib.xmlrpc;

import dk.melnetix.lib.log.Log;

import java.util.Map;

/**
 * An attempt at dumping the results of the somewhat untyped
 * results from an XmlRpc call. Intended for puzzling out 
 * data types. Simply call dump(). It's synchronous, so 
 * send it to a separate thread to avoid grinding the UI to a 
 * halt.
 * 
 */
public class XmlRpcResultDumper {

    private static final String logTag = "XmlRpcResultDumper";

    /**
     * Dumps the given object to System.out.
     */
    public static void dump(Object xmlRpcResult) {
        Log.d(logTag, "Generating XmlRpc result dump");
        StringBuilder output = new StringBuilder();
        // Indentation grows by two spaces per level. For example, a value in a map inside an array
        // is printed at four spaces, two for the array and two for the map key.
        recursiveDump(xmlRpcResult, output, "");
        System.out.println(output.toString());
        Log.d(logTag, "Successfully took dump. Aah, relief.");
    }

    /**
     * Recursively does the actual dumping. Don't call this
     * directly. Use dump() instead.
     */
    private static void recursiveDump(Object xmlRpcResult, StringBuilder output, String indent) {
        // Is it a map?
        if (xmlRpcResult instanceof Map<?,?>) {
            output.append(indent + "{\n");
            // Keys are taken as Strings, as XML-RPC struct member names are.
            Map<String,Object> map = (Map<String,Object>)xmlRpcResult;
            for (String key : map.keySet()) {
                output.append(indent + key + ": \n");
                recursiveDump(map.get(key), output, indent + "  ");
            }
            // A "," line follows the map's entries, just as one follows each array element.
            output.append(indent + ",\n");
            output.append(indent + "}\n");
        // Maybe it's an array?
        } else if (xmlRpcResult instanceof Object[]) {
            output.append(indent + "[\n");
            for (Object o : ((Object[])xmlRpcResult)) {
                recursiveDump(o, output, indent + "  ");
                output.append(indent + ",\n");
            }
            output.append(indent + "]\n");
        } else {
            // Leaves print their class and toString(), for example "(java.lang.Integer) '5'".
            output.append(indent + "(" + (xmlRpcResult == null ? null : xmlRpcResult.getClass().getName()) + ") '" + xmlRpcResult + "'\n");
        }
    }
}
