/*
 * Holds one search hit's string fields (title, date, creator, type, identifier, abstract, cover
 * id) and a map of nested child hits. fromMap builds an item from an unpacked XML-RPC struct and
 * recurses into its "children" entry, so each child is parsed as a full item. The Parcelable
 * methods carry only the seven string fields, in one fixed order, so an item read back from a
 * Parcel has a null children map.
 */
package dk.melnetix.libraryapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;

import java.util.HashMap;
import java.util.Map;

public class SearchResultDataItem implements Parcelable {
	private static final String logTag = "SearchResultDataItem";

	private String title;

	private String date;

	private String creator;

	private String type;

	private String identifier;

	private String abstractText;

	private String coverId;
	
	/**
	 * Keyed by the struct keys of the "children" entry; fromMap always sets it to a map, which is
	 * empty when that entry cannot be unpacked.
	 */
	private Map<String, SearchResultDataItem> children;
	
	
	/**
	 * Each field is cast to String, so a value of another type throws ClassCastException, while a
	 * missing key leaves the field null. Child values are unpacked and fed back into fromMap, so
	 * the nesting depth follows the response.
	 */
	public static  SearchResultDataItem fromMap(Map<String, Object> map) {
		
		SearchResultDataItem srdi = new SearchResultDataItem();
		srdi.setTitle((String) map.get("title"));
		srdi.setDate((String) map.get("date"));
		srdi.setType((String) map.get("type"));
		srdi.setIdentifier((String) map.get("identifier"));
		srdi.setAbstract((String) map.get("abstract"));
		srdi.setCreator((String) map.get("creator"));
		
		srdi.setCoverId((String) map.get("coverId"));
		
		Map<String, Object> children = XmlRpcResultUtils.unpackStruct(map.get("children"));
		// Created before the null check so callers get an empty map rather than null when there
		// are no children.
		srdi.children = new HashMap<String, SearchResultDataItem>();
		if (children != null) {
			
			for(String childObjId : children.keySet()) {
				Object childObj = children.get(childObjId);
				srdi.children.put(childObjId, fromMap(XmlRpcResultUtils.unpackStruct(childObj)));
			}
		} else {
			// Only the children are lost here; the item with its own fields is still returned.
			Log.w(logTag, "Failed to parse children array");
		}

		return srdi;
	}
	
	@Override
	public String toString() {
		return "{SearchResultDataItem: title="+getTitle()+"}";
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getAbstract() {
		return abstractText;
	}

	public void setAbstract(String shortAbstract) {
		this.abstractText = shortAbstract;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in createFromParcel; a new field has to go in at
	 * the same position in both.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.date);
		dest.writeString(this.creator);
		dest.writeString(this.type);
		dest.writeString(this.identifier);
		dest.writeString(this.abstractText);
		dest.writeString(this.coverId);
	}

	public static final Parcelable.Creator<SearchResultDataItem> CREATOR = new Parcelable.Creator<SearchResultDataItem>() {
		// Reads the fields in the order writeToParcel wrote them; children is not restored and
		// stays null.
		public SearchResultDataItem createFromParcel(Parcel source) {
			SearchResultDataItem srdi = new SearchResultDataItem();
			srdi.title = source.readString();
			srdi.date= source.readString();
			srdi.creator = source.readString();
			srdi.type = source.readString();
			srdi.identifier = source.readString();
			srdi.abstractText  = source.readString();
			srdi.coverId= source.readString();
			return srdi;
		}

		public SearchResultDataItem[] newArray(int size) {
			return new SearchResultDataItem[size];
		}
	};

	/**
	 * @return the coverId
	 */
	public String getCoverId() {
		return coverId;
	}

	/**
	 * @param coverId the coverId to set
	 */
	public void setCoverId(String coverId) {
		this.coverId = coverId;
	}
}
