/*
 * Holds one reservation's display data: ids, author and title, pickup branch and numbers, a pickup
 * expiry date, and flags saying which optional values are meaningful. It is a Parcelable so it can
 * be passed between Android components. writeToParcel() and CREATOR must handle the same fields in
 * the same order, with booleans carried as "1"/"0" strings and the date as an int from DateUtils.
 */
package dk.melnetix.libraryapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import dk.melnetix.lib.utils.DateUtils;

import java.util.Date;

/**
 * Data holder class for reservations 
 */
public class Reservation implements android.os.Parcelable {
	/**
	 * Most string fields start as empty strings rather than null; title alone has no initializer
	 * and is null until set.
	 */
	private String reservationId = "";
	private boolean remoteLoan;
	private String author = "";
	/**
	 * hasPickupExpireDate, hasQueueNo and hasSelfServicePickupNo tell whether the matching value
	 * is meaningful, because those values always hold a default and are never null on their own.
	 */
	private boolean hasPickupExpireDate;
	private boolean hasQueueNo;
	private boolean reservationOk;
	/**
	 * Defaults to the moment the object is created; check hasPickupExpireDate() before relying on
	 * it.
	 */
	private Date pickupExpireDate = new Date();
	private String selfServicePickupNo = "";
	private String reservationPickupBranch = "";
	private String queueNo = "";
	private boolean hasSelfServicePickupNo;
	private String title;
	
	@Override
	public String toString() {
		// Only the id and author are included; the title and pickup details are left out.
		return "{Reservation id=" + reservationId + ", author=" + author + "}";
	} 
	
	/** 
	 * @return The id of this reservation
	 */
	public String getReservationId() {
		return reservationId;
	}
	/** 
	 * @param reservationId The id to set of this reservation
	 */
	public void setReservationId(String reservationId) {
		this.reservationId = reservationId;
	}
	/** 
	 * @return True if this reservation represents a remote loan, or false otherwise
	 */
	public boolean isRemoteLoan() {
		return remoteLoan;
	}
	/** 
	 * @param remoteLoan The remote loan status of this reservation (true or false)
	 */
	public void setRemoteLoan(boolean remoteLoan) {
		this.remoteLoan = remoteLoan;
	}
	/** 
	 * @return The author of this reservation
	 */
	public String getAuthor() {
		return author;
	}
	/** 
	 * @param author The author of this reservation
	 */
	public void setAuthor(String author) {
		this.author = author;
	}
	/**
	 * @return Whether this reservation has a pickup expire date
	 */
	public boolean hasPickupExpireDate() {
		return hasPickupExpireDate;
	}
	/**
	 * @param hasPickupExpireDate Whether this reservation has a pickup expire date
	 */
	public void setHasPickupExpireDate(boolean hasPickupExpireDate) {
		this.hasPickupExpireDate = hasPickupExpireDate;
	}
	
	/**
	 * @return True if the reservation is ok, or false if some problem has been encountered
	 */
	public boolean isReservationOk() {
		return reservationOk;
	}
	/** 
	 * @param reservationOk The reservation ok status of this reservation
	 */
	public void setReservationOk(boolean reservationOk) {
		this.reservationOk = reservationOk;
	}
	
	/** 
	 * @return The queue number of this reservation
	 */
	public String getQueueNo() {
		return queueNo;
	}
	
	/** 
	 * @param queueNo The queue number of this reservation
	 */
	public void setQueueNo(String queueNo) {
		this.queueNo = queueNo;
	}
	/**
	 * @return The self service pickup number of this reservation
	 */
	public String getSelfServicePickupNo() {
		return selfServicePickupNo;
	}
	/**
	 * @param selfServicePickupNo The self service pickup number of this reservation
	 */
	public void setSelfServicePickupNo(String selfServicePickupNo) {
		this.selfServicePickupNo = selfServicePickupNo;
	}

	/**
	 * @return True if this reservation has a self service pickup number, or false otherwise
	 */
	public boolean isHasSelfServicePickupNo() {
		return hasSelfServicePickupNo;
	}
	/** 
	 * @param hasSelfServicePickupNo True if this reservation has a self service pickup number, or false otherwise
	 */
	public void setHasSelfServicePickupNo(boolean hasSelfServicePickupNo) {
		this.hasSelfServicePickupNo = hasSelfServicePickupNo;
	}
	/**
	 * @return The pickup branch of this reservation
	 */
	public String getReservationPickupBranch() {
		return reservationPickupBranch;
	}
	/** 
	 * @param reservationPickupBranch The pickup branch of this reservation
	 */
	public void setReservationPickupBranch(String reservationPickupBranch) {
		this.reservationPickupBranch = reservationPickupBranch;
	}
	
	/** 
	 * @return True if this reservation has a queue number, or false otherwise
	 */
	public boolean hasQueueNo() {
		return hasQueueNo;
	}
	
	/** 
	 * @param hasQueueNo True if this reservation has a queue number, or false otherwise
	 */
	public void setHasQueueNo(boolean hasQueueNo) {
		this.hasQueueNo = hasQueueNo;
	}
	
	/** 
	 * @return The pickup expire date of this reservation
	 */
	public Date getPickupExpireDate() {
		return pickupExpireDate;
	}
	/** 
	 * @param pickupExpireDate The pickup expire date of this reservation
	 */
	public void setPickupExpireDate(Date pickupExpireDate) {
		this.pickupExpireDate = pickupExpireDate;
	}
	
	/** 
	 * @param title The title of the reservation
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/** 
	 * @return The title of the reservation
	 */
	public String getTitle() {
		return title;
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
		dest.writeString(reservationId);
		// Booleans are written as "1" or "0" strings; createFromParcel() treats anything other
		// than "1" as false.
		dest.writeString(remoteLoan ? "1" : "0");
		dest.writeString(author);
		dest.writeString(hasPickupExpireDate ? "1" : "0");
		// DateUtils.getUnixTime() yields an int, so the date keeps only the precision that method
		// preserves; createFromParcel() reverses it with DateUtils.fromUnixTimeStamp().
		dest.writeInt(DateUtils.getUnixTime(pickupExpireDate));
		dest.writeString(hasSelfServicePickupNo ? "1" : "0");
		dest.writeString(selfServicePickupNo);
		dest.writeString(reservationPickupBranch);
		dest.writeString(hasQueueNo ? "1" : "0");
		dest.writeString(queueNo);
		dest.writeString(reservationOk ? "1" : "0");
		// Title may be null; Parcel's writeString() and readString() carry null through unchanged.
		dest.writeString(title);		
	}
	
	/**
	 * Object creation callback used by Android framework.
	 */
	public static final Parcelable.Creator<Reservation> CREATOR =
		new Parcelable.Creator<Reservation>() {
			@Override
			public Reservation createFromParcel(Parcel source) {
				Reservation r = new Reservation();
				// Reads must follow writeToParcel()'s order exactly, because reordering would
				// shift every later field and mismatch the string and int reads.
				r.reservationId = source.readString();
				// equals() is called on the string just read, so this relies on writeToParcel()
				// always writing "1" or "0" rather than null.
				r.remoteLoan = source.readString().equals("1");
				r.author = source.readString();
				r.hasPickupExpireDate = source.readString().equals("1");
				// The date is parcelled as unix time in seconds
				r.pickupExpireDate = DateUtils.fromUnixTimeStamp(source.readInt());
				r.hasSelfServicePickupNo = source.readString().equals("1");
				r.selfServicePickupNo = source.readString();
				r.reservationPickupBranch = source.readString();
				r.hasQueueNo = source.readString().equals("1");
				r.queueNo = source.readString();
				r.reservationOk = source.readString().equals("1");
				r.title = source.readString();
				return r;
			}
			
			@Override
			public Reservation[] newArray(int size) {
				return new Reservation[size];
			}
		};
}
