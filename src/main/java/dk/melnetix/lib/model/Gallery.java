package dk.melnetix.lib.model;

import dk.melnetix.lib.log.Log;

import java.util.Date;
import java.util.Map;

/**
 * Represents a gallery.
 */
public class Gallery {
	private static final String logTag = "Gallery";

	private String id;
	private Date created;
	private String description;
	private String name;
	private Date lastUpdated;
	private String ownerUserId;
	
	/**
	 * Instantiate a new Gallery from a map used in XML-RPC.
	 * @param map the map to create the instance from.
	 * @return a new instance of a Gallery if successful. <code>null</code> otherwise.
	 */
	public static Gallery fromMap(Map<String, Object> map) {
		// Fields are checked in a fixed order; only the first missing one is logged before null is
		// returned.
		Gallery g = null;
		
		if (!map.containsKey("id")) {
			Log.e(logTag, "Missing id field in gallery");
		} else if (!map.containsKey("created")) {
			Log.e(logTag, "Missing created field in gallery");
		} else if (!map.containsKey("description")) {
			Log.e(logTag, "Missing description field in gallery");
		} else if (!map.containsKey("name")) {
			Log.e(logTag, "Missing name field in gallery");
		} else if (!map.containsKey("lastUpdated")) {
			Log.e(logTag, "Missing lastUpdated field in gallery");
		} else if (!map.containsKey("ownerUserId")) {
			Log.e(logTag, "Missing ownerUserId field in gallery");
		} else {
			// Keys that are present but map to null are accepted. A value of the wrong type throws
			// ClassCastException out of this method; created and lastUpdated must already be Date
			// objects.
			g = new Gallery();
			
			g.setId((String)map.get("id"));
			g.setCreated((Date)map.get("created"));
			g.setDescription((String)map.get("description"));
			g.setName((String)map.get("name"));
			g.setLastUpdated((Date)map.get("lastUpdated"));
			g.setOwnerUserId((String)map.get("ownerUserId"));
		}
		
		return g;
	}
	
	/**
	 * Get id.
	 * @return id.
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Set id.
	 * @param id id.
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Get created.
	 * @return created.
	 */
	public Date getCreated() {
		return created;
	}
	
	/**
	 * Set created.
	 * @param created created.
	 */
	public void setCreated(Date created) {
		this.created = created;
	}
	
	/**
	 * Get description.
	 * @return Description.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Set description.
	 * @param description description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Get name.
	 * @return name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Set name.
	 * @param name name.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get last updated time.
	 * @return last updated time.
	 */
	public Date getLastUpdated() {
		return lastUpdated;
	}
	
	/**
	 * Set last updated time.
	 * @param lastUpdated last updated time.
	 */
	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
	/**
	 * Get owner user id.
	 * @return owner user id.
	 */
	public String getOwnerUserId() {
		return ownerUserId;
	}
	
	/**
	 * Set owner user id.
	 * @param ownerUserId owner user id.
	 */
	public void setOwnerUserId(String ownerUserId) {
		this.ownerUserId = ownerUserId;
	}
}
