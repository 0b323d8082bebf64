package dk.melnetix.lib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;

/**
 * Represents an absolute id. An absolute id is a string which uniquely identifies an object by tagging it
 * with a customer ID. Customer IDs could for example be made up of a company name and the ID of the implementation project.
 * So, if a company had an implementation project called XYZ and each object had a local ID of 123, the absolute ID could
 * be "Company-XYZ::123".
 */
public class AbsoluteId implements Parcelable {
	
	/**
	 * Reads customerId first, then id, in the same order writeToParcel writes them. The
	 * two-argument constructor validates again, so a parcel with an empty part throws.
	 */
	public static final Parcelable.Creator<AbsoluteId> CREATOR= new Parcelable.Creator<AbsoluteId>() {
		
        public AbsoluteId createFromParcel(Parcel source) {
        	String customerId = source.readString();
        	String id = source.readString();
        	
        	return new AbsoluteId(customerId, id);
        }

        public AbsoluteId[] newArray(int size) {
                return new AbsoluteId[size];
        }

};
	
	private String absIdStr;
	private String id;
	private String customerId;
	
	/**
	 * Creates a new instance by parsing an absolute id string.
	 * @param absId the absolute id string to create an instance representation of.
	 * @throws RuntimeException if the specified string cannot be parsed.
	 */
	public AbsoluteId(String absId) throws RuntimeException {
		AbsoluteId id;
		try {
			// Parsing is delegated to fromString; its checked ParseException is rethrown as an
			// unchecked RuntimeException.
			id = AbsoluteId.fromString(absId);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		this.id = id.id;
		this.customerId = id.customerId;
		this.absIdStr = this.customerId + "::" + this.id;
		validate();
	}
	
	/**
	 * Creates a new instance from a id and customer id.
	 * @param customerId the customerId portion of the id.
	 * @param id the id portion of the id.
	 */
	public AbsoluteId (String customerId, String id) throws RuntimeException {
		this.id = id;
		this.customerId = customerId;
		this.absIdStr = this.customerId + "::" + this.id;
		validate();
	}
	
	/**
	 * Skips validate, so fromString can create an empty instance and fill it only after its own
	 * checks pass.
	 */
	private AbsoluteId() {
		this.id = "";
		this.customerId = "";
		this.absIdStr = "";
	}
	
	private void validate() throws RuntimeException {
		// Both parts must be non-empty; a null part throws NullPointerException here.
		if (customerId.length() <= 0 || id.length() <= 0) {
			throw new RuntimeException("Invalid AbsoluteId created");
		}
	}
	
	public static AbsoluteId fromString(String absId) throws ParseException {
		// Only exactly one "::" separator is accepted: "A::1" gives two parts, while "A::1::2"
		// gives three and is rejected below.
		String[] parts = TextUtils.split(absId, "::");
		AbsoluteId aid = new AbsoluteId();
		
		if (parts.length != 2) throw new ParseException("Failed to parse " + absId + " as absoluteId", 1);
		if (parts[0].length() <= 0) throw new ParseException("Invalid customer id in absolute id string " + absId, 1);
		if (parts[1].length() <= 0) throw new ParseException("Invalid id in absolute id string " + absId, 1);
		
		aid.customerId = parts[0];
		aid.id = parts[1];
		aid.absIdStr = aid.customerId + "::" + aid.id;
		
		return aid;
	}
	
    /**
     * Both hashCode and equals use only the joined string, so instances with the same customerId
     * and id are interchangeable as map keys.
     */
    public int hashCode() { return absIdStr.hashCode(); } 
    public boolean equals(Object o) {
    	if (o instanceof AbsoluteId) {
    		return absIdStr.equals( ((AbsoluteId)o).absIdStr);
    	} else {
    		return false;
    	}
    }
    public String toString() { return absIdStr; }
	public String getId() { return id; }
	public String getCustomerId() { return customerId; }
	public int describeContents() { return 0; }
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(customerId);
		dest.writeString(id);
	}
	
}
