/*
 * Holds one library as parsed from an XML-RPC struct by fromMap(), which returns null when a
 * required key is missing or a field has the wrong type. Instances move between Android components
 * as Parcelables, with writeToParcel() and CREATOR handling the fields in the same fixed order.
 * compareTo() orders libraries by descending priority with null priorities first; LibraryModel
 * uses it to sort the list it returns, and findByAbbr() resolves an id back to its Library.
 */
package dk.melnetix.libraryapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import dk.melnetix.lib.log.Log;

import java.util.List;
import java.util.Map;

/** 
 * Data holder class for library information 
 */
public class Library implements android.os.Parcelable, Comparable<Library> {
	private String id;
	private String name;
	private String street;
	private String city;
	private String phone;
	private String fax;
	/**
	 * Boxed, so a value missing from the map stays null; isOpen() unboxes it.
	 */
	private Boolean open;
	/**
	 * Null when the map had no priority key; compareTo() handles that case explicitly.
	 */
	private Integer priority;
	private static final String logTag = "Library";
	
	/** 
	 * Helper method to look up a library in a list of libraries, matching by library abbreviation (id).
	 * This is useful for resolving library id's (abbreviations) to the full library name.
	 * @param haystack A List&lt;Library&gt; of libraries
	 * @param needle A library abbreviation (id)
	 * @return The Library object matching the given id, or null if no such object was found
	 */
	public static Library findByAbbr(List<Library> haystack, String needle) {
		// Linear scan that returns the first Library whose id equals needle; an empty haystack or
		// no match returns null.
		for (Library library : haystack) {
			if (library.id.equals(needle)) {
				return library;
			}
		}
		return null;
	}
	
	/**  
	 * Create a Library object from an unpacked Map of the contents of an expected XML-RPC <code>struct</code> result. 
	 * Here the map represents a library object.
	 * 
	 * Validates that sufficient data is present and logs errors to explain any exceptions. 
	 * @param map The map object to convert
	 * @return The resultingLibrary object, or null if the conversion failed 
	 */
	@SuppressWarnings("boxing")
	public static Library fromMap(Map<String, Object> map) {			
		Library library;
		try {
			library = new Library();
			// Required keys are checked in this order, and only the first missing one is logged.
			// containsKey() accepts a key whose value is null, so such a field passes the check
			// and ends up null.
			if (!map.containsKey("id")) {
				Log.e(logTag, "id field missing in library map");
				library = null;
			} else if (!map.containsKey("fax")) {
				Log.e(logTag, "fax field missing in library map");
				library = null;
			} else if (!map.containsKey("city")) {
				Log.e(logTag, "city field missing in library map");
				library = null;
			} else if (!map.containsKey("street")) {
				Log.e(logTag, "street field missing in library map");
				library = null;
			} else if (!map.containsKey("name")) {
				Log.e(logTag, "name field missing in library map");
				library = null;
			} else if (!map.containsKey("phone")) {
				Log.e(logTag, "phone field missing in library map");
				library = null;
			} else {
				// A missing priority field is only logged, not treated as a failure
				if (!map.containsKey("priority")) {
					Log.e(logTag, "priority field missing in library map");
				}
				// Each cast can throw ClassCastException when the backend sends another type; the
				// catch below then discards the partly filled object and returns null.
				library.id = (String)map.get("id");
				library.name = (String)map.get("name");
				library.city = (String)map.get("city");
				library.fax = (String)map.get("fax");
				library.phone = (String)map.get("phone");
				// open is not among the checked keys, so when it is absent get() yields null and
				// the field stays null.
				library.open = (Boolean)map.get("open");
				library.street = (String)map.get("street");
				library.priority = (Integer)map.get("priority");
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
			Log.e(logTag, "Failed to convert field in library map: " + e.getMessage());
			library = null;
		}
		return library;
	}
	
	/** 
	 * @return The id of this Library (an abbreviation)
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * @return The priority of this Library
	 */
	public int getPriority() {
		// Throws NullPointerException when priority is null, as fromMap() leaves it when the key
		// is absent.
		return priority.intValue();
	}
	
	/** 
	 * @param id The id (abbreviation) of this Library
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/** 
	 * @return The city of this Library
	 */
	public String getCity() {
		return city;
	}
	/**
	 * @param city The city of this Library
	 */
	public void setCity(String city) {
		this.city = city;
	}
	
	/** 
	 * @return The phone number of this Library
	 */
	public String getPhone() {
		return phone;
	}
	
	/** 
	 * @param phone The phone number of this Library
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	/** 
	 * @return The fax number of this Library
	 */
	public String getFax() {
		return fax;
	}
	
	/** 
	 * @param fax The fax number of this Library
	 */
	public void setFax(String fax) {
		this.fax = fax;
	}
	
	/**
	 * @return The name of this Library
	 */
	public String getName() {
		return name;
	}
	
	/** 
	 * @param name The name of this Library 
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/** 
	 * Determine whether the Library is open or not
	 * @return true if the library is open, or false if it is closed
	 */
	public boolean isOpen() {
		// Unboxes open, so a Library built from a map without "open" throws NullPointerException
		// here.
		return open;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Parcel is read back by position, so this order must match createFromParcel() exactly;
		// a new field has to go at the same position in both.
		dest.writeString(id);
		dest.writeString(city);
		dest.writeString(phone);
		dest.writeString(fax);
		dest.writeString(name);
		dest.writeString(street);
		// writeValue() lets a null priority or open survive the round trip, which writeInt() or
		// writeByte() could not carry.
		dest.writeValue(priority);
		dest.writeValue(open);
	}

	/**
	 * Object creation callback used by Android framework.
	 */
	public static final Parcelable.Creator<Library> CREATOR =
        new Parcelable.Creator<Library>() {
			@Override
			public Library createFromParcel(Parcel source) {
				Library l = new Library();
				l.id = source.readString();
				l.city = source.readString();
				l.phone = source.readString();
				l.fax = source.readString();
				l.name = source.readString();
				l.street = source.readString();
				// readValue(null) uses the default class loader, which is enough for Integer and
				// Boolean.
				l.priority = (Integer) source.readValue(null);
				l.open = (Boolean) source.readValue(null);
				return l;
			}
			
			@Override
			public Library[] newArray(int size) {
				return new Library[size];
			}
		};

	/** 
	 * @return The street of this Library (including street number)
	 */
	public String getStreet() {
		return street;
	}

	/** 
	 * @param street The street of this Library (including street number)
	 */
	public void setStreet(String street) {
		this.street = street;
	}
	
	/**
	 * Order libraries based on their priority.
	 * Libraries with higher priority will obtain the lower ordinal (that is, will be first in an ordered list). Libraries with a null priority are ordered before libraries with a non-null priority. 
	 * @param another The Library to compare with
	 * @return A negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object
	 */
	@SuppressWarnings("boxing")
	@Override
	public int compareTo(Library another) {
		// Null priorities sort first; otherwise Integer order is negated so larger priorities come
		// first. Example: priorities 5 and 2 give 5.compareTo(2) = 1, times -1 = -1, so the
		// library with 5 sorts ahead.
		return priority == null ? (another.priority == null ? 0 : -1) : another.priority == null ? 1 : priority.compareTo(another.priority) * -1;
	}	
}
