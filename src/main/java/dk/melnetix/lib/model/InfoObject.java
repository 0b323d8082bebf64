/*
 * Builds a content item from an XML document and carries it between Android components as a
 * Parcelable. fromXml walks the document with a pull parser and keeps two pieces of static state,
 * both reset at the start of each call: a stack of open tags and a marker for which field the next
 * text node belongs to. From these it fills per-language headline, subheadline and body maps,
 * dates, ids, location, metadata and a list of Media. writeToParcel and CREATOR mirror each other
 * field by field, so their order must stay in step. The getters read the parsed state, and
 * getMedia filters media by a type bitmask.
 */
package dk.melnetix.lib.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.utils.DateUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class InfoObject implements Parcelable {
	private static final String logTag = "InfoObject";
	/**
	 * Type codes are distinct bits so they can be combined into masks; fromXml sets
	 * TYPE_ARRANGEMENT for a calendarelement root and TYPE_STANDARD for an element root.
	 */
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_STANDARD = 2;
	public static final int TYPE_ARRANGEMENT = 4;
	public static final int TYPE_POLL = 8;

	/**
	 * All bits set, which is -1 as an int, so ANDing any nonzero type code with it leaves that
	 * code unchanged.
	 */
	public static final int TYPE_ALL = 0xFFFFFFFF;

	private String category = "";
	/**
	 * Keyed by the language attribute of the enclosing element or calendarelement, which is null
	 * when that attribute is absent.
	 */
	private Map<String, String> headlines = new HashMap<String, String>();
	private Map<String, String> subHeadlines = new HashMap<String, String>();
	private String location = "";
	private int type = TYPE_UNKNOWN;
	private Map<String, String> bodies = new HashMap<String, String>();
	/**
	 * Both dates default to the moment the object was created and keep that value when the XML has
	 * no begin or end tag.
	 */
	private Date arrangementEndTime = new Date();
	private Date arrangementStartTime = new Date();
	private String id = "";
	private String customerId = "";
	/**
	 * The raw XML given to fromXml, kept unchanged and returned by getXml.
	 */
	private String xmlSource = "";
	private List<Media> media = new ArrayList<Media>();

	private Map<String, String> metaData = new HashMap<String, String>();

	/**
	 * Parser state shared by all fromXml calls: it says which field the next TEXT event fills, is
	 * set on a start tag and is cleared to NEXT_TEXT_NONE on every end tag.
	 */
	private static int nextText;
	private static final int NEXT_TEXT_NONE = 0;
	private static final int NEXT_TEXT_HEADLINE = 1;
	private static final int NEXT_TEXT_CATEGORY = 2;
	private static final int NEXT_TEXT_ARRANGEMENT_END = 3;
	private static final int NEXT_TEXT_ARRANGEMENT_BEGIN = 4;
	private static final int NEXT_TEXT_BODY = 5;
	private static final int NEXT_TEXT_ID = 6;
	private static final int NEXT_TEXT_MEDIA_SOURCE_URL = 7;
	private static final int NEXT_TEXT_MEDIA_TYPE = 8;
	private static final int NEXT_TEXT_SUB_HEADLINE = 9;
	private static final int NEXT_TEXT_MEDIA_IN_THE_PICTURE = 10;
	private static final int NEXT_TEXT_MEDIA_TITLE = 11;
	private static final int NEXT_TEXT_MEDIA_ID = 12;
	private static final int NEXT_TEXT_META_DATA_KEY = 13;
	private static final int NEXT_TEXT_META_DATA_VALUE = 14;
	private static final int NEXT_TEXT_MEDIA_THUMB_URL = 15;
	private static final int NEXT_TEXT_MEDIA_DESCRIPTION = 16;
	private static final int NEXT_TEXT_LOCATION = 17;
	private static final int NEXT_TEXT_MEDIA_ARTIST = 18;
	private static final int NEXT_TEXT_MEDIA_YEAR = 19;

	/**
	 * Names of the currently open tags, innermost on top; compareStackTops uses it to tell the
	 * same tag name apart by its parent.
	 */
	private static Stack<String> tagStack = new Stack<String>();

	/**
	 * Writes fields in a fixed order that createFromParcel reads back; each string map is copied
	 * into a Bundle, and dates are stored as ints from DateUtils.getUnixTime.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {	
		dest.writeString(category);

		Bundle bundle = new Bundle();		
		for (String language : headlines.keySet()) {
			bundle.putString(language, headlines.get(language));
		}		
		dest.writeBundle(bundle);
		
		bundle = new Bundle();
		for (String language : subHeadlines.keySet()) {
			bundle.putString(language, subHeadlines.get(language));
		}	
		dest.writeBundle(bundle);
		
		dest.writeInt(type);
		
		bundle = new Bundle();
		for (String language : bodies.keySet()) {
			bundle.putString(language, bodies.get(language));
		}	
		dest.writeBundle(bundle);
		
		dest.writeInt(DateUtils.getUnixTime(arrangementEndTime));
		dest.writeInt(DateUtils.getUnixTime(arrangementStartTime));
		dest.writeString(id);
		dest.writeString(customerId);
		dest.writeString(xmlSource);
		dest.writeList(media);
		
		bundle = new Bundle();
		for (String language : metaData.keySet()) {
			bundle.putString(language, metaData.get(language));
		}	
		dest.writeBundle(bundle);
		dest.writeString(location);
	}

	/**
	 * Rebuilds an InfoObject by reading fields in exactly the order writeToParcel wrote them;
	 * reading one out of order would shift every later value. Each Bundle is copied into a fresh
	 * HashMap.
	 */
	public static final Parcelable.Creator<InfoObject> CREATOR
	= new Parcelable.Creator<InfoObject>() {
		@Override
		public InfoObject createFromParcel(Parcel in) {
			InfoObject info = new InfoObject();
			info.category = in.readString();
			
			info.headlines = new HashMap<String, String>();
			Bundle bundle = in.readBundle();
			for (String key : bundle.keySet()) {
				info.headlines.put(key, bundle.getString(key));
			}
			
			info.subHeadlines = new HashMap<String, String>();
			bundle = in.readBundle();
			for (String key : bundle.keySet()) {
				info.subHeadlines.put(key, bundle.getString(key));
			}
			
			info.type = in.readInt();
			
			info.bodies = new HashMap<String, String>();
			bundle = in.readBundle();
			for (String key : bundle.keySet()) {
				info.bodies.put(key, bundle.getString(key));
			}
			
			info.arrangementEndTime = DateUtils.fromUnixTimeStamp(in.readInt());
			info.arrangementStartTime = DateUtils.fromUnixTimeStamp(in.readInt());
			
			info.id = in.readString();
			info.customerId = in.readString();
			info.xmlSource = in.readString();
			
			info.media = new ArrayList<Media>();
			// Media's class loader is passed so the list entries can be unparceled as Media.
			in.readList(info.media, Media.class.getClassLoader());
			
			info.metaData = new HashMap<String, String>();
			bundle = in.readBundle();
			for (String key : bundle.keySet()) {
				info.metaData.put(key, bundle.getString(key));
			}
			info.location = in.readString();

			return info;
		}

		public InfoObject[] newArray(int size) {
			return new InfoObject[size];
		}
	};

	public InfoObject() {

	}


	/**
	 * Parses the XML string and never returns null: on XmlPullParserException or IOException the
	 * stack trace is printed and the partly filled result is returned. START_TAG pushes the tag
	 * and picks the target field, TEXT stores the text there, and END_TAG pops and clears the
	 * target. Example: <element language="en"><headline> News </headline></element> gives type
	 * TYPE_STANDARD and headlines {"en" -> "News"}.
	 */
	public static InfoObject fromXml(String parseCandidate) {
		InfoObject result = new InfoObject();
		result.xmlSource = parseCandidate;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			// Reset the static target so a leftover from an earlier call that ended mid-document
			// does not apply here.
			nextText = NEXT_TEXT_NONE;

			xpp.setInput(new StringReader(parseCandidate));

			String currentLanguage = "";
			Media currentMedia = null;
			String currentMetaDataKey = null;
			// Clear tags left open by an earlier call that stopped on an exception.
			tagStack.clear();

			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xpp.getEventType()) {
				case XmlPullParser.START_TAG:
					String startTag = xpp.getName();
					tagStack.push(startTag);
					
					// The root tag decides the type and the language used for all later headlines,
					// subheadlines and bodies.
					if (startTag.equals("calendarelement")) {
						result.type = InfoObject.TYPE_ARRANGEMENT;						
						currentLanguage = xpp.getAttributeValue(null, "language");
					} else if (startTag.equals("element")) {
						result.type = InfoObject.TYPE_STANDARD;
						currentLanguage = xpp.getAttributeValue(null, "language");
					} else if (startTag.equals("headline")) {
						nextText = NEXT_TEXT_HEADLINE;
					} else if (startTag.equals("body")) {
						nextText = NEXT_TEXT_BODY;
					} else if (startTag.equals("begin")) {
						nextText = NEXT_TEXT_ARRANGEMENT_BEGIN;
					} else if (startTag.equals("end")) {
						nextText = NEXT_TEXT_ARRANGEMENT_END;
					} else if (startTag.equals("category")) {
						nextText = NEXT_TEXT_CATEGORY;
					} else if (startTag.equals("name")) {
						// A name counts as the location only when its parent is location;
						// otherwise the target is left as earlier events set it.
						if( compareStackTops(new String[] {"location", "name"})) {
							nextText = NEXT_TEXT_LOCATION;	
						}
					} else if (startTag.equals("id")) {
						// An id directly under the root sets the object's ids, while an id under
						// media completes the current media item.
						if (compareStackTops(new String[] {"element", "id"})) {
							nextText = NEXT_TEXT_ID;							
						} else if (compareStackTops(new String[] {"calendarelement", "id"})) {
							nextText = NEXT_TEXT_ID;
						} else if (compareStackTops(new String[] {"media", "id"})) {
							nextText = NEXT_TEXT_MEDIA_ID;
						}						
					} else if (startTag.equals("source")) {
						// Only a source inside urls is taken as the media URL.
						if (compareStackTops(new String[] {"urls", "source"})) {
							nextText = NEXT_TEXT_MEDIA_SOURCE_URL;							
						}
					} else if (startTag.equals("type")) {
						nextText = NEXT_TEXT_MEDIA_TYPE;		
					} else if (startTag.equals("subheadline")) {
						nextText = NEXT_TEXT_SUB_HEADLINE;		
					} else if (startTag.equals("inthepicture")) {
						nextText = NEXT_TEXT_MEDIA_IN_THE_PICTURE;
					} else if (startTag.equals("artist")) {
						nextText = NEXT_TEXT_MEDIA_ARTIST;
					} else if (startTag.equals("year")) {
						nextText = NEXT_TEXT_MEDIA_YEAR;
					} else if (startTag.equals("title")) {
						nextText = NEXT_TEXT_MEDIA_TITLE;
					} else if (startTag.equals("key")) {
						nextText = NEXT_TEXT_META_DATA_KEY;
					} else if (startTag.equals("value")) {
						nextText = NEXT_TEXT_META_DATA_VALUE;
					} else if (startTag.equals("thumb")) {
						nextText = NEXT_TEXT_MEDIA_THUMB_URL;
					} else if (startTag.equals("description")) {
						nextText = NEXT_TEXT_MEDIA_DESCRIPTION;
					} else {
						nextText = NEXT_TEXT_NONE;
					}					

					break;
				// Text is routed by nextText; whitespace after a closing tag is dropped because
				// the end tag reset the target to NEXT_TEXT_NONE.
				case XmlPullParser.TEXT:
					String text = xpp.getText();

					switch (nextText) {
					case NEXT_TEXT_NONE:
						break;
					case NEXT_TEXT_HEADLINE:
						// Only headlines trim both the language and the text; bodies, subheadlines
						// and the other fields keep surrounding whitespace.
						result.headlines.put(currentLanguage == null ? null : currentLanguage.trim(), text.trim());
						break;
					case NEXT_TEXT_CATEGORY:
						result.category = text;
						break;
					case NEXT_TEXT_ARRANGEMENT_BEGIN:
						result.arrangementStartTime = DateUtils.parseInfoObjectTime(text);
						break;
					case NEXT_TEXT_ARRANGEMENT_END:
						result.arrangementEndTime = DateUtils.parseInfoObjectTime(text);
						break;
					case NEXT_TEXT_BODY:
						result.bodies.put(currentLanguage, text);
						break;
					case NEXT_TEXT_ID:
						// AbsoluteId derives both the item id and the customer id from this one
						// text value.
						AbsoluteId absId = new AbsoluteId(text);
						result.id = absId.getId();
						result.customerId = absId.getCustomerId();
						break;
					case NEXT_TEXT_MEDIA_SOURCE_URL:
						// With no current media (none started, unknown type, or dropped), the URL
						// is ignored. A malformed URL removes the item from the list if it was
						// already added and makes later media fields be ignored until the next
						// type tag.
						if (currentMedia != null) {
							try {
								currentMedia.setUrl(text);
							} catch (MalformedURLException e) {
								Log.w(logTag, "Invalid media URL " + text + ". Skipping media.");
								result.media.remove(currentMedia);
								currentMedia = null;
							}
						}
						break;
					case NEXT_TEXT_MEDIA_TYPE:
						// A type text starts a new media item; only image and video are kept, and
						// any other type nulls currentMedia so the following media fields are
						// dropped.
						if (text.equals("image")) {
							currentMedia = new Media(Media.TYPE_IMAGE);							
						} else if (text.equals("video")) {
							currentMedia = new Media(Media.TYPE_VIDEO);
						} else {
							currentMedia = null;
							Log.w(logTag, "Ignoring media of type " + text);
						}
						break;
					case NEXT_TEXT_SUB_HEADLINE:
						result.subHeadlines.put(currentLanguage, text);
						break;
					case NEXT_TEXT_MEDIA_IN_THE_PICTURE:
						if (currentMedia != null) {
							currentMedia.setInThePicture(text);
						}
						break;
					case NEXT_TEXT_MEDIA_TITLE:
						if (currentMedia != null) {
							currentMedia.setTitle(text);
						}
						break;
					case NEXT_TEXT_MEDIA_DESCRIPTION:
						if (currentMedia != null) {
							currentMedia.setDescription(text);
						}
						break;
					case NEXT_TEXT_MEDIA_ARTIST:
						if (currentMedia != null) {
							currentMedia.setArtist(text);
						}
						break;
					case NEXT_TEXT_MEDIA_YEAR:
						if (currentMedia != null) {
							currentMedia.setYear(text);
						}
						break;						
					// setThumbUrl throws MalformedURLException, which is an IOException, so a bad
					// thumbnail URL lands in the outer catch and stops the parse, returning what
					// was read so far.
					case NEXT_TEXT_MEDIA_THUMB_URL:
						if (currentMedia != null) {
							currentMedia.setThumbUrl(text);
						}
						break;
					// The media id is what adds the item to the result, so an item without an id
					// is never added, and fields read after the id still update the same object.
					// addMedia skips ids already present.
					case NEXT_TEXT_MEDIA_ID:
						if (currentMedia != null) {
							currentMedia.setId(new AbsoluteId(text));
							result.addMedia(currentMedia);
						}						
						break;
					// Metadata is read as key/value pairs: the key is held until the next value,
					// and a value with no pending key is dropped.
					case NEXT_TEXT_META_DATA_KEY:
						currentMetaDataKey = text;
						break;
					case NEXT_TEXT_META_DATA_VALUE:
						if (currentMetaDataKey != null) {
							result.metaData.put(currentMetaDataKey, text);
							currentMetaDataKey = null;
						}
						break;
					case NEXT_TEXT_LOCATION:
						result.location = text;
						break;
					default:
						break;
					}
					break;
					
				// Popping clears the target so text after a closing tag is not stored into the
				// field just closed.
				case XmlPullParser.END_TAG:
					tagStack.pop();
					nextText = NEXT_TEXT_NONE;
					break;
				}

				// Advances the parser; the loop condition and switch then read the new event type.
				xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns null for an unknown language, the same result as a direct map lookup.
	 */
	public String getHeadline(String language) {
		if (headlines.containsKey(language)) {
			return headlines.get(language);
		} else {
			return null;
		}		
	}

	public String getId() {
		return id;
	}

	public String getCustomerId() {
		return customerId;
	}

	/**
	 * Checks whether the innermost open tags equal the given sequence, comparing from its last
	 * element backward against the top of tagStack. Example: with open tags element, media, id,
	 * the sequence {"media", "id"} matches id, then media, giving true, while {"element", "id"}
	 * fails at element versus media. The stack must hold at least as many tags as the sequence.
	 */
	private static boolean compareStackTops(String[] topOfOtherStack) {
		String[] tagStackArray = new String[tagStack.size()];
		tagStack.toArray(tagStackArray);		
		
		for (int i = 0; i < topOfOtherStack.length; i++) {
			int otherStackIdx = topOfOtherStack.length - i - 1;
			int myStackIdx = tagStackArray.length - i -1;
			if (!tagStackArray[myStackIdx].equals(topOfOtherStack[otherStackIdx])) {
				return false;
			}
		}		
		return true;
	}

	public String getXml() {
		return xmlSource;
	}

	/**
	 * Builds a new AbsoluteId from the stored parts on each call.
	 */
	public AbsoluteId getAbsoluteId() {
		return new AbsoluteId(customerId, id);
	}

	public int getType() {
		return type;
	}


	/**
	 * Returns the first image in insertion order, or null when there is none.
	 */
	public Media getFirstImageMedia() {
		for (Media media : this.media) {
			if (media.getType() == Media.TYPE_IMAGE) {
				return media;
			}
		}
		return null;
	}
	
	public Media getFirstVideoMedia() {
		for (Media media : this.media) {
			if (media.getType() == Media.TYPE_VIDEO) {
				return media;
			}
		}
		return null;
	}	
	
	public String getBody(String language) {
		return bodies.get(language);
	}

	public String getSubHeadline(String language) {
		return subHeadlines.get(language);
	}

	public Date getArrangementEndTime() {
		return arrangementEndTime;
	}

	public Date getArrangementStartTime() {
		return arrangementStartTime;
	}

	/**
	 * True only for a case-insensitive match with both values non-null, so "News" matches "news"
	 * but null never matches.
	 */
	public boolean hasCategory(String category) {
		if (category != null && this.category != null) {
			int res = this.category.compareToIgnoreCase(category);
			if (res == 0) {
				return true;
			}				
		}
		return false;
	}

	public boolean hasMetaDataKey(String key) {
		return metaData.containsKey(key);
	}

	public String getMetaData(String key) {
		return metaData.get(key);
	}

	public String getLocation() {
		return location;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Keeps items whose type shares a bit with the mask. For example, mask TYPE_IMAGE | TYPE_VIDEO
	 * = 6 keeps both kinds, while TYPE_UNKNOWN items (0) never match. Returns a new list, which is
	 * empty if nothing matches.
	 */
	public List<Media> getMedia(int bitmaskOfMediaTypes) {
		ArrayList<Media> result = new ArrayList<Media>();
		for (Media item : media) {
			if ((item.getType() & bitmaskOfMediaTypes) > 0) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Does nothing when a held item has an equal id, found by a linear scan. The given media must
	 * have an id, since its getId() is dereferenced.
	 */
	public void addMedia(Media media) {
		for (Media current : this.media) {
			if (media.getId().equals(current.getId())) {
				return;
			}
		}

		this.media.add(media);
	}
}
