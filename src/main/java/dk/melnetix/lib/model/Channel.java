/*
 * Channel holds one channel's id, customer id, names by language and info objects keyed by their
 * AbsoluteId. fromMap builds a channel from an XML-RPC struct, and getXml and fromXml turn it into
 * an XML string and back. fromXml restores only the id, customer id and names, so any info objects
 * must be added again through addInfoObject.
 */
package dk.melnetix.lib.model;

import android.text.TextUtils;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Channel {

	private static final String logTag = "Channel";
	
	private String id;
	private String customerId;
	/**
	 * Keyed by language code, which is the value of the language attribute in the XML form.
	 */
	private Map<String, String> names = new HashMap<String, String>();
	/**
	 * Because AbsoluteId compares its "customer::id" string, adding an object whose absolute id
	 * equals an earlier one replaces that earlier entry.
	 */
	private Map<AbsoluteId, InfoObject> infoObjects = new HashMap<AbsoluteId, InfoObject>();
	
	/**
	 * Instances come only from fromMap and fromXml, so id and customerId stay null until one of
	 * them sets them.
	 */
	private Channel() {
		
	}
	
	/**
	 * Returns null if channelId or customerId is missing. A missing channelNames or infoObjects
	 * key is only logged, and the channel is still built.
	 */
	public static Channel fromMap(Map<String, Object> map) {
		if (!map.containsKey("channelId")) {
			Log.e(logTag, "Channel map missing chanelId key");
			return null;
		}
		
		if (!map.containsKey("channelNames")){
			Log.e(logTag, "Channel map missing channelNames key");
		}
		
		if (!map.containsKey("customerId")) {
			Log.e(logTag, "Channel map missing customerId key");
			return null;
		}
		
		if (!map.containsKey("infoObjects")) {
			Log.e(logTag, "Channel map missing infoObjects key");	
		}
		
		//
		// OK, the element in the map are okay. Create the channel and fill the values from the map.
		//
		
		Channel c = new Channel();
		// A channelId, customerId or name value that is not a String throws ClassCastException
		// here, and the whole result becomes null.
		try {
			c.setId((String) map.get("channelId"));
			c.setCustomerId((String) map.get("customerId"));
			
			// If the names cannot be unpacked, the error is logged and the channel keeps its
			// initial empty names map.
			Map<String, Object> channelNames = XmlRpcResultUtils.unpackStruct(map.get("channelNames"));
			if (channelNames != null) {
				c.setNames(new HashMap<String, String>());
				
				for(String key : channelNames.keySet()) {
					String name = (String)channelNames.get(key);
					c.names.put(key, name);
				}
			} else {
				Log.e(logTag, "Unable to convert channelNames to map");
			}
		} catch (ClassCastException e) {
			return null;
		}
				
		return c;
	}
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public Map<String, String> getNames() {
		return names;
	}

	public void setNames(Map<String, String> names) {
		this.names = names;
	}
	
	public String getXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<channel>");
		sb.append("<id>" + id + "</id>");
		sb.append("<customer-id>" + customerId + "</customer-id>");
		sb.append("<names>");
		for(String language : names.keySet()) {
			// Only name values are HTML-encoded. For id "7", customer "C" and names {"da": "A&B"},
			// the output is <channel><id>7</id><customer-id>C</customer-id><names><name
			// language="da">A&amp;B</name></names></channel>.
			sb.append("<name language=\"" + language + "\">" + TextUtils.htmlEncode(names.get(language)) + "</name>");
		}
		for (AbsoluteId id : infoObjects.keySet()) {
			// Writes each id as "customer::id" through AbsoluteId.toString.
			sb.append("<infoobject-id>" + id.toString() + "</infoobject-id>");
		}
		sb.append("</names>");
		sb.append("</channel>");
		return sb.toString();
	}
	
	public void addInfoObject(InfoObject io) { 
		Log.d(logTag, "Adding info object with absolute id hashcode " + io.getAbsoluteId().hashCode() + " to map");
		Log.d(logTag, "Absolute id is: " + io.getAbsoluteId().toString());
		Log.d(logTag, "Info object list size before put: " + infoObjects.size());
		this.infoObjects.put(io.getAbsoluteId(), io);
		Log.d(logTag, "Info object list size after put: " + infoObjects.size());
	}
	
	public AbsoluteId getAbsoluteId() {
		// Builds a new AbsoluteId on each call. The constructor throws RuntimeException if id or
		// customerId is empty.
		return new AbsoluteId(this.customerId, this.id);
	}
	
	public void removeAllInfoObjects() {
		this.infoObjects.clear();
	}
	
	public Map<AbsoluteId, InfoObject> getInfoObjects() { return this.infoObjects; }
	
	/**
	 * These values record which element's text the parser expects next, because pull parsers
	 * deliver a tag's text as a separate event.
	 */
	private static final int NEXT_TEXT_NONE = 0;
	private static final int NEXT_TEXT_INFOOBJECT_ID = 1;
	private static final int NEXT_TEXT_CHANNEL_NAME = 2;
	private static final int NEXT_TEXT_ID = 3;
	private static final int NEXT_TEXT_CUSTOMER_ID = 4;
	
	public static Channel fromXml(String xml) {
		try {
		    /* Get a factory instance */
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    factory.setNamespaceAware(false);
		    
		    XmlPullParser xpp = factory.newPullParser();
		    xpp.setInput( new StringReader( xml ) );
		   
		    Channel c = new Channel();
		    
		    String language = "";
		    
		    int nextText = NEXT_TEXT_NONE;
		    while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
		        switch(xpp.getEventType()) {
		        case XmlPullParser.START_TAG:
		        	if (xpp.getName().equals("name")) {
		        		// The language is remembered so that the next text event is stored under
		        		// it.
		        		language = xpp.getAttributeValue(null, "language");
		        		nextText = NEXT_TEXT_CHANNEL_NAME;
		        	} else if (xpp.getName().equals("infoobject-id")) {
		        		nextText = NEXT_TEXT_INFOOBJECT_ID;
		        	} else if (xpp.getName().equals("id")) {
		        		nextText = NEXT_TEXT_ID;
		        	} else if (xpp.getName().equals("customer-id")) {
		        		nextText = NEXT_TEXT_CUSTOMER_ID;
		        	}
		        	break;
		        case XmlPullParser.TEXT:
		        	String text = xpp.getText();
		        	switch(nextText) {
		        	// The text of infoobject-id is read but not stored, so the parsed channel has
		        	// no info objects.
		        	case NEXT_TEXT_INFOOBJECT_ID:
		        		break;
		        	case NEXT_TEXT_NONE:
		        		break;
		        	case NEXT_TEXT_CHANNEL_NAME:
		        		Log.d(logTag, "Setting channel name to " + text + " for language " + language + " during load from XML");
		        		c.names.put(language, xpp.getText());
		        		break;
		        	case NEXT_TEXT_ID:
		        		c.id = text;
		        		break;
		        	case NEXT_TEXT_CUSTOMER_ID:
		        		c.customerId = text;
		        		break;
		        	}
		        	break;
		        }
		        // Moves to the next event, and the loop stops at END_DOCUMENT.
		        xpp.next();
		    }
			
		    return c;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only after a parse or read error. Callers get null.
		return null;
	}
	
}
