/*
 * Shows one library's details and its weekly opening hours. The Library arrives as a parcelable
 * intent extra, and onCreate fills in name, street, city, phone and fax, then starts an XML-RPC
 * request. The reply is unpacked as a "result" flag, then a "data" array of weeks. From the first
 * week it takes the struct stored under this library's id, which holds an "open" flag and a "days"
 * struct keyed "mon" to "sun". Each day's struct becomes that day's line through
 * createOpeningHoursString. Tapping the line shows the day's notes from
 * createOpeningHoursNoteString as a toast. loading and setLoadingError switch the screen between
 * progress bar, hours table and error text.
 */
package dk.melnetix.libraryapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;
import dk.melnetix.libraryapp.model.Library;
import dk.melnetix.libraryapp.utils.ResourceUtils;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import java.util.Map;

public class LibraryDetailsActivity extends dk.melnetix.libraryapp.activityutils.LibraryAppActivity {

	/**
	 * Callers must put the Library parcelable under this key; onCreate reads it from there.
	 */
	public static final String extraKeyLibrary = "library";       

	private static final String logTag = "LibraryDetailsActivity";

	/**
	 * Set in onCreate and read later by the map button and the request callbacks.
	 */
	private Library library = null;

	@Override  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        

		setContentView(R.layout.librarydetails);

		Bundle extras = getIntent().getExtras();
		library = (Library)extras.getParcelable(extraKeyLibrary);

		// Shows the progress bar and hides the hours table until the request callback calls
		// loading(false).
		loading(true);

		final TextView libraryDetailsNameTextView = (TextView)findViewById(R.id.libraryDetailsNameTextView);
		final TextView libraryDetailsAddressTextView = (TextView)findViewById(R.id.libraryDetailsAddressTextView);
		final TextView libraryDetailsAddress2TextView = (TextView)findViewById(R.id.libraryDetailsAddress2TextView);
		final TextView libraryDetailsPhoneNumberTextView = (TextView)findViewById(R.id.libraryDetailsPhoneNumberTextView);
		final TextView libraryDetailsFaxNumberTextView = (TextView)findViewById(R.id.libraryDetailsFaxNumberTextView);

		libraryDetailsNameTextView.setText(library.getName());    
		libraryDetailsAddressTextView.setText(library.getStreet());
		libraryDetailsAddress2TextView.setText(library.getCity());
		
		// An empty phone or fax string is shown as "Nej" rather than left blank.
		if ( library.getPhone().length() == 0 ) {
			libraryDetailsPhoneNumberTextView.setText("Nej");
		}
		else {
			libraryDetailsPhoneNumberTextView.setText(library.getPhone());
		}

		if ( library.getFax().length() == 0 ) {
			libraryDetailsFaxNumberTextView.setText("Nej");
		}
		else {
			libraryDetailsFaxNumberTextView.setText(library.getFax());
		}

		final ImageView wideLogoImageView = (ImageView)findViewById(R.id.libraryDetailsWideLogoImageView);
		wideLogoImageView.setImageResource(ResourceUtils.getWideLogoResourceId());

		loadOpeningHours();

	}


	/**
	 * Sends street and city joined by one space, e.g. "Main 1" and "Town" give "Main 1 Town", plus
	 * the library name as title.
	 */
	public void onShowMapButtonClicked(View v) {
		Log.d(logTag, "Showing map");
		Intent intent = new Intent(LibraryDetailsActivity.this, LibraryMapActivity.class);

		intent.putExtra("address", library.getStreet()+" "+library.getCity());
		intent.putExtra("title", library.getName());

		startActivity(intent);
	}


	/**
	 * Error state: hides both the table and the progress bar and shows only the message.
	 */
	private void setLoadingError(String message) {
		findViewById(R.id.libraryDetailsBottomTableLayout).setVisibility(View.GONE);
		findViewById(R.id.libraryDetailsProgressBar).setVisibility(View.GONE);
		findViewById(R.id.libraryDetailsErrorTextView).setVisibility(View.VISIBLE);
		
		((TextView)findViewById(R.id.libraryDetailsErrorTextView)).setText(message);
	}

	
	/**
	 * Always hides the error text. true shows only the progress bar, false shows only the hours
	 * table.
	 */
	private void loading(boolean loading) {
		findViewById(R.id.libraryDetailsErrorTextView).setVisibility(View.GONE);
		findViewById(R.id.libraryDetailsBottomTableLayout).setVisibility(loading ? View.GONE : View.VISIBLE);
		findViewById(R.id.libraryDetailsProgressBar).setVisibility(loading ? View.VISIBLE : View.GONE);
	}


	@SuppressWarnings("unchecked")
	private String createOpeningHoursNoteString(final Map<String,Object> openingHoursMap) {
		StringBuilder notes = new StringBuilder();
		String noteString = null;
		
		if ( openingHoursMap == null ) {
			noteString = "Ingen noter";			
			Log.e(logTag, "null map when creating opening hour string");
		}
		else {
			if ( openingHoursMap.containsKey("closed") ) {
				Boolean isClosed = (Boolean)openingHoursMap.get("closed");
				if ( isClosed ) {
					return "Ingen noter";
				}
			}
				
			if ( openingHoursMap.containsKey("schedule") ) {
				Object[] schedule = XmlRpcResultUtils.unpackArray(openingHoursMap.get("schedule"));
				if ( schedule != null ) {
					for ( Object scheduleItemObj : schedule ) {
						Map<String,Object> scheduleItem = (Map<String,Object>)scheduleItemObj;
						Log.d(logTag, "Found schedule item");

						if ( scheduleItem.containsKey("note") ) {
							String note = (String)scheduleItem.get("note");
							if ( note.length() > 0 ) {
								if ( scheduleItem.containsKey("open") ) {
									notes.append((String)scheduleItem.get("open"));
								} else {
									notes.append("--");
								}

								notes.append(" - ");
								if ( scheduleItem.containsKey("close") ) {
									notes.append((String)scheduleItem.get("close"));
								} else {
									notes.append("--");
								}
								notes.append(":\n");						

								notes.append(note+"\n");
							}
						}
					}
				} else {
					Log.e(logTag, "Schedule is not an array");
					// Discards any text built so far and returns a placeholder when the schedule
					// cannot be unpacked as an array.
					notes = new StringBuilder("-- - --");
				}
			}
			noteString = notes.toString();
		}

		return noteString;
	}
	
	
	@SuppressWarnings("unchecked")
	private Spannable createOpeningHoursString(final Map<String,Object> openingHoursMap) {
		SpannableStringBuilder dailyOpeningHours = new SpannableStringBuilder();
		Spannable openingHourSpannable = null;
		
		
		if ( openingHoursMap == null ) {
			openingHourSpannable = new SpannableString("Lukket");			
			Log.e(logTag, "null map when creating opening hour string");
		}
		else {
			if ( openingHoursMap.containsKey("closed") ) {
				Boolean isClosed = (Boolean)openingHoursMap.get("closed");
				if ( isClosed ) {
					return new SpannableString(getResources().getString(R.string.closedText));
				}
			}
				
			if ( openingHoursMap.containsKey("schedule") ) {
				Object[] schedule = XmlRpcResultUtils.unpackArray(openingHoursMap.get("schedule"));

				if ( schedule != null ) {
					for ( Object scheduleItemObj : schedule ) {
						Map<String,Object> scheduleItem = (Map<String,Object>)scheduleItemObj;
						Log.d(logTag, "Found schedule item");

						// Puts a line break between items but not before the first. Every item
						// appends at least " - ", so the builder is non-empty after the first
						// item.
						if ( dailyOpeningHours.length() > 0 ) {
							dailyOpeningHours.append("\n");
						}

						if ( scheduleItem.containsKey("note") ) {
							String note = (String)scheduleItem.get("note");
							if ( note.length() > 0 ) {
								dailyOpeningHours.append(Html.fromHtml("[<a href=\"#\">Note</a>]"));
							}
						}
						
						if ( scheduleItem.containsKey("open") ) {
							dailyOpeningHours.append((String)scheduleItem.get("open"));
						} else {
							dailyOpeningHours.append("--");
						}

						dailyOpeningHours.append(" - ");
						if ( scheduleItem.containsKey("close") ) {
							dailyOpeningHours.append((String)scheduleItem.get("close"));
						} else {
							dailyOpeningHours.append("--");
						}
					}
					
				} else {
					Log.e(logTag, "Schedule is not an array");
					dailyOpeningHours = new SpannableStringBuilder("-- - --");
				}
			}	
			openingHourSpannable = dailyOpeningHours;
		}
		
		return openingHourSpannable;
	}

	
	@SuppressWarnings("unchecked")
	private void loadOpeningHours() {   	
		// The request is made per customer, not per library; this library's entry is picked out of
		// the reply by its id.
		XmlRpcClient.getInstance().getOpeningHours(
				AppConfiguration.getInstance().getCustomerId(), 
				AppConfiguration.getInstance().getApiKey(), 
				new XmlRpcClientResultListener() {

			@Override
			public void callFailed(String message) {
				// loading(false) shows the table and hides the error text, so setLoadingError must
				// come after it for the error to stay visible.
				loading(false);
				
				Log.e(logTag, "Failed to retrieve opening hours for library with id"+library.getId());
				setLoadingError(message);
			}


			@Override
			public void callCompleted(Object resultObj) {
				// Generate output of full object structure
				XmlRpcResultDumper.dump(resultObj);

				// Runs before either branch; the failure branch then replaces this state through
				// setLoadingError.
				loading(false);

				Map<String,Object> result = 
						XmlRpcResultUtils.unpackStandardResult(resultObj);

				// A missing "result" key leaves isOK false and leads to the error branch. The
				// error text starts from a resource string.
				Boolean isOK = false;
				String maybeJustError = getResources().getString(R.string.libraryDetailsFailedToFetchOpeningHoursText);

				if ( result.containsKey("result") ) {
					isOK = (Boolean)result.get("result");
				} else {
					Log.d(logTag, "Failed to find result in response object");
				}

				if ( isOK ) {
					Log.d(logTag, "Found opening hours");

					// The reply may hold several weeks, but only the first element is read below.
					Object[] libraryOpeningHoursArr = XmlRpcResultUtils.unpackArray(result.get("data"));
					Log.d(logTag, "Found opening hours for "+libraryOpeningHoursArr.length+" weeks");


					Map<String,Object> libraryOpeningHoursMapWeek0 = 
							XmlRpcResultUtils.unpackStruct(libraryOpeningHoursArr[0]);

					Log.d(logTag, "Looking for opening hours for library with id "+library.getId());

					// Within a week, each library's struct is stored under its id.
					Map<String,Object> libraryOpeningHoursMap = 
							XmlRpcResultUtils.unpackStruct(libraryOpeningHoursMapWeek0.get(library.getId()));

					Boolean isOpen = (Boolean)libraryOpeningHoursMap.get("open");

					Map<String,Object> libraryDailyOpeningHoursMap = 						
							XmlRpcResultUtils.unpackStruct(libraryOpeningHoursMap.get("days"));

					Map<String,Object> mondayOpeningHoursMap = 
							XmlRpcResultUtils.unpackStruct(libraryDailyOpeningHoursMap.get("mon"));

					Map<String,Object> tuesdayOpeningHoursMap = 
							XmlRpcResultUtils.unpackStruct(libraryDailyOpeningHoursMap.get("tue"));

					Map<String,Object> wednesdayOpeningHoursMap = 
							XmlRpcResultUtils.unpackStruct(libraryDailyOpeningHoursMap.get("wed"));

					Map<String,Object> thursdayOpeningHoursMap = 
							XmlRpcResultUtils.unpackStruct(libraryDailyOpeningHoursMap.get("thu"));

					Map<String,Object> fridayOpeningHoursMap = 
							XmlRpcResultUtils.unpackStruct(libraryDailyOpeningHoursMap.get("fri"));

					Map<String,Object> saturdayOpeningHoursMap = 
							XmlRpcResultUtils.unpackStruct(libraryDailyOpeningHoursMap.get("sat"));

					Map<String,Object> sundayOpeningHoursMap = 
							XmlRpcResultUtils.unpackStruct(libraryDailyOpeningHoursMap.get("sun"));
					
					// Sets the open indicator early; the later call at the end of this branch
					// decides its final visibility.
					findViewById(R.id.libraryDetailsOpenTextView).setVisibility(isOpen ? View.VISIBLE : View.GONE);
					
					// Every day follows the same pattern. A null struct leaves that day's TextView
					// as the layout set it and only logs a warning.
					if ( mondayOpeningHoursMap != null ) {
						TextView tv = ((TextView)findViewById(R.id.libraryDetailsOpeningHoursMondayTextView));
						
						Spannable text = createOpeningHoursString(mondayOpeningHoursMap);
						tv.setText(text);

						// The note text is built once here and captured in the listener, so a tap
						// shows it without another request.
						final String popupText = createOpeningHoursNoteString(mondayOpeningHoursMap);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppApplication.toast(popupText, Toast.LENGTH_SHORT);								
							}
						});
					}
					else {
						Log.w(logTag, "No opening hours for monday for library with id "+library.getId());
					}

					
					if ( tuesdayOpeningHoursMap != null ) {
						TextView tv = ((TextView)findViewById(R.id.libraryDetailsOpeningHoursTuesdayTextView)); 
						
						Spannable text = createOpeningHoursString(tuesdayOpeningHoursMap);
						tv.setText(text);

						final String popupText = createOpeningHoursNoteString(tuesdayOpeningHoursMap);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppApplication.toast(popupText, Toast.LENGTH_SHORT);								
							}
						});
					}
					else {
						Log.w(logTag, "No opening hours for tuesday for library with id "+library.getId());
					}

					if ( wednesdayOpeningHoursMap != null ) {
						TextView tv = ((TextView)findViewById(R.id.libraryDetailsOpeningHoursWednesdayTextView));

						Spannable text = createOpeningHoursString(wednesdayOpeningHoursMap);
						tv.setText(text);

						final String popupText = createOpeningHoursNoteString(wednesdayOpeningHoursMap);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppApplication.toast(popupText, Toast.LENGTH_SHORT);								
							}
						});
					}
					else {
						Log.w(logTag, "No opening hours for wednesday for library with id "+library.getId());
					}

					if ( thursdayOpeningHoursMap != null ) {
						TextView tv = ((TextView)findViewById(R.id.libraryDetailsOpeningHoursThursdayTextView));
						Spannable text = createOpeningHoursString(thursdayOpeningHoursMap);
						tv.setText(text);

						final String popupText = createOpeningHoursNoteString(thursdayOpeningHoursMap);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppApplication.toast(popupText, Toast.LENGTH_SHORT);								
							}
						});
					}
					else {
						Log.w(logTag, "No opening hours for thursday for library with id "+library.getId());
					}

					if ( fridayOpeningHoursMap != null ) {
						TextView tv = ((TextView)findViewById(R.id.libraryDetailsOpeningHoursFridayTextView));
						Spannable text = createOpeningHoursString(fridayOpeningHoursMap);
						tv.setText(text);

						final String popupText = createOpeningHoursNoteString(fridayOpeningHoursMap);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppApplication.toast(popupText, Toast.LENGTH_SHORT);								
							}
						});
					}
					else {
						Log.w(logTag, "No opening hours for friday for library with id "+library.getId());
					}
					
					if ( saturdayOpeningHoursMap != null ) {
						TextView tv = ((TextView)findViewById(R.id.libraryDetailsOpeningHoursSaturdayTextView));
						Spannable text = createOpeningHoursString(saturdayOpeningHoursMap);
						tv.setText(text);

						final String popupText = createOpeningHoursNoteString(saturdayOpeningHoursMap);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppApplication.toast(popupText, Toast.LENGTH_SHORT);								
							}
						});
					}
					else {
						Log.w(logTag, "No opening hours for saturday for library with id "+library.getId());
					}

					// Sunday is the last day handled; the open indicator is set again after it.
					if ( sundayOpeningHoursMap != null ) {
						TextView tv = ((TextView)findViewById(R.id.libraryDetailsOpeningHoursSundayTextView));
						Spannable text = createOpeningHoursString(sundayOpeningHoursMap);
						tv.setText(text);

						final String popupText = createOpeningHoursNoteString(sundayOpeningHoursMap);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppApplication.toast(popupText, Toast.LENGTH_SHORT);								
							}
						});
					}
					else {
						Log.w(logTag, "No opening hours for sunday for library with id "+library.getId());
					}

					// Same "open" value as isOpen. This later call sets the final visibility:
					// INVISIBLE keeps the view's space, while the GONE above does not.
					Boolean isOpenNow = (Boolean)libraryOpeningHoursMap.get("open");
					findViewById(R.id.libraryDetailsOpenTextView).setVisibility(isOpenNow ? View.VISIBLE : View.INVISIBLE);
				}
				else {
					Log.e(logTag, "Failed to loading opening hours");
					// A server "message" is appended after a space to the resource text, e.g. base
					// text "Failed" and message "timeout" give "Failed timeout".
					if ( result.containsKey("message") ) {
						maybeJustError += " "+result.get("message");
					}
					Log.e(logTag, maybeJustError);
					setLoadingError(maybeJustError);
				}
			}
		});
	}	
}
