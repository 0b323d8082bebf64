/*
 * Holds one image or video item with URLs, text fields and an AbsoluteId, filled field by field
 * through setters and passed between components as a Parcelable. writeToParcel and CREATOR use the
 * same field order and carry URLs as strings, and compareTo sorts items by title.
 */
package dk.melnetix.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

public class Media implements Parcelable, Comparable<Media> {
	public static final int TYPE_UNKNOWN = 0;
	/**
	 * Single-bit values, matching the mask test in InfoObject.getMedia.
	 */
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_VIDEO = 4;

	private int type;
	private URL url;
	
	private URL thumbUrl;
	
	private String title;
	private String inThePicture;
	private AbsoluteId id;
	private String description;
	private String artist;
	private String year;
	
	public String getTitle() {
		return title;		
	}

	public String getArtist() {
		return artist;
	}
	
	public void setArtist(String artist) {
		this.artist = artist;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public Media(int type) {
		this.type = type;		
	}

	/**
	 * Throws MalformedURLException if the string is not a valid URL.
	 */
	public Media(int type, String url) throws MalformedURLException {
		this.url = new URL(url);
		this.type = type;		
	}

	public Media(int type, URL url) {
		this.url = url;
		this.type = type;		
	}

	public URL getUrl() {
		return url;
	}

	public int getType() {
		return type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Null URLs are written as null strings so the reader can restore them as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(url == null ? null : url.toExternalForm());
		dest.writeString(thumbUrl == null ? null : thumbUrl.toExternalForm());
		dest.writeString(title);
		dest.writeString(inThePicture);
		dest.writeParcelable(id, flags);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<Media> CREATOR
	= new Parcelable.Creator<Media>() {
		// Both strings are read before they are parsed, so a malformed URL only leaves url or
		// thumbUrl null (thumbUrl too when url fails first), and the later fields are still read
		// from the right position.
		@Override
		public Media createFromParcel(Parcel in) {
			Media result = new Media(in.readInt());
			String url = in.readString();
			String thumbUrl = in.readString();
			try {
				result.url = url == null ? null : new URL(url);
				result.thumbUrl = thumbUrl == null ? null : new URL(thumbUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			result.title = in.readString();
			result.inThePicture = in.readString();
			result.id = in.readParcelable(AbsoluteId.class.getClassLoader());
			result.description = in.readString();
			result.artist = in.readString();
			result.year = in.readString();
			return result;
		}

		public Media[] newArray(int size) {
			return new Media[size];
		}
	};

	/**
	 * Orders by title, with a null title before any non-null one and two nulls equal; for example,
	 * titles null, "A", "B" are already in ascending order.
	 */
	@Override
	public int compareTo(Media another) {
		if (this.title == null && another.title != null) {
			return -1;
		} else if (this.title != null && another.title == null) {
			return 1;
		} else if (this.title == null && another.title == null) {
			return 0;
		} else {
			return this.title.compareTo(another.title);
		}
	}

	public String getInThePicture() {
		return inThePicture;
	}

	public void setInThePicture(String text) {
		inThePicture = text;
	}

	public void setUrl(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	public void setId(AbsoluteId absoluteId) {
		this.id = absoluteId;
	}

	public AbsoluteId getId() {
		return id;
	}
	
	/**
	 * Throws MalformedURLException for an invalid string and leaves the previous thumbnail URL in
	 * place.
	 */
	public void setThumbUrl(String url) throws MalformedURLException {
		thumbUrl = new URL(url);
	}
	
	public URL getThumbUrl() {
		return thumbUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}
	
	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

}
