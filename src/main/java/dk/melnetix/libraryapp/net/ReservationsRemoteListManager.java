/*
 * Loads the user's reservations chunk by chunk from the web service for the RemoteListManager
 * base. The reply is checked step by step: standard result, data struct, inner data entry, array
 * and totalCount. A missing piece ends in chunkLoadFailed with a localized text, so those
 * positions go back to not loaded and can be requested again. A transport failure passes the
 * service message on instead. On success each struct becomes a Reservation, and the list goes to
 * chunkLoaded with the total count.
 */
package dk.melnetix.libraryapp.net;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;
import dk.melnetix.libraryapp.R;
import dk.melnetix.libraryapp.model.Reservation;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReservationsRemoteListManager extends RemoteListManager<Reservation> {
	protected static final String logTag = "ReservationsRemoteListManager";

	@Override
	public void loadListChunk(final int offset, final int count) {
		final XmlRpcClientResultListener xmlRpcClientResultListener = new XmlRpcClientResultListener() {

			public void callFailed(String message) {
				// Listeners receive the raw service message here, not the localized text used for
				// malformed replies.
				ReservationsRemoteListManager.this.chunkLoadFailed(offset, count, message);
				Log.e(logTag, "Failed to load reservations: "
						+ message);
			}

			public void callCompleted(Object resultObj) {
				XmlRpcResultDumper.dump(resultObj);
	
				List<Reservation> resultReservations = new ArrayList<Reservation>();
	
				Map<String, Object> result = XmlRpcResultUtils.unpackStandardResult(resultObj);
				if (result == null) {
					ReservationsRemoteListManager.this.chunkLoadFailed(
							offset, 
							count, 
							AppApplication.getAppContext().getResources().getString(R.string.failedToGetReservationsText)
					);
					return;
				}
				
				Map<String, Object> data = XmlRpcResultUtils.unpackStruct(result.get("data"));
				if (data == null) {
					ReservationsRemoteListManager.this.chunkLoadFailed(
							offset, 
							count, 
							AppApplication.getAppContext().getResources().getString(R.string.failedToGetReservationsText)
					);
					return;
				}
				
				// An absent inner data entry fails the chunk before unpackArray is tried.
				Object dataObj = data.get("data");
				if ( dataObj == null) {
					ReservationsRemoteListManager.this.chunkLoadFailed(
							offset, 
							count, 
							AppApplication.getAppContext().getResources().getString(R.string.failedToGetReservationsText)
					);
					return;
				}
				
				Object[] reservationObjs = XmlRpcResultUtils.unpackArray(dataObj);
				if (reservationObjs == null) {
					ReservationsRemoteListManager.this.chunkLoadFailed(
							offset, 
							count, 
							AppApplication.getAppContext().getResources().getString(R.string.failedToGetReservationsText)
					);
					return;
				}
				
				// The total becomes the list length. Without it chunkLoaded cannot size the list,
				// so the whole chunk fails even when items arrived.
				int resultCount = 0;
				Object totalCountObj = data.get("totalCount");
				if (totalCountObj != null) {
					resultCount = (Integer) totalCountObj;
				} else {
					ReservationsRemoteListManager.this.chunkLoadFailed(
							offset, 
							count, 
							AppApplication.getAppContext().getResources().getString(R.string.failedToGetReservationsText)
					);
					return;
				}
					
	
				for(int i=0; i<reservationObjs.length; i++) {
					Object reservationObj = reservationObjs[i];
					// Each entry is cast as a struct and read with the service's key spelling,
					// e.g. "hasSelfServicePickUpNo" feeds setHasSelfServicePickupNo.
					Map<String, Object> reservationMap = XmlRpcResultUtils.unpackStruct(reservationObj);
					
					Reservation reservation = new Reservation();
					reservation.setAuthor((String) reservationMap.get("author"));
					reservation.setHasPickupExpireDate((Boolean) reservationMap.get("hasPickupExpireDate"));
					reservation.setHasQueueNo((Boolean) reservationMap.get("hasQueueNo"));
					reservation.setHasSelfServicePickupNo((Boolean) reservationMap.get("hasSelfServicePickUpNo"));
					// The reply gives seconds, scaled to milliseconds in long. The value is read
					// whatever hasPickupExpireDate says, so the reply must carry it as an integer.
					reservation.setPickupExpireDate(new Date(1000L * (Integer) reservationMap.get("pickupExpireDate")));
					reservation.setQueueNo((String) reservationMap.get("queueNo"));
					reservation.setReservationId((String) reservationMap.get("reservationId"));
					reservation.setReservationOk((Boolean) reservationMap.get("reservationOk"));
					reservation.setReservationPickupBranch((String) reservationMap.get("reservationPickUpBranch"));
					reservation.setSelfServicePickupNo((String) reservationMap.get("selfServicePickUpNo"));
					reservation.setTitle((String) reservationMap.get("title"));
					
					resultReservations.add(reservation);
				}
				
				// offset plus the number of reservations must not exceed resultCount, or
				// chunkLoaded throws.
				ReservationsRemoteListManager.this.chunkLoaded(offset, resultCount, resultReservations);			
			}
		};
	
		XmlRpcClient xmlRpcClient = XmlRpcClient.getInstance();
		xmlRpcClient.getReservations(AppConfiguration.getInstance().getCustomerId(), AppConfiguration.getInstance().getApiKey(),  count, offset, xmlRpcClientResultListener);
	}	
}
