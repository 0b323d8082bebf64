/*
 * Mutable holder for one loan: its id, the author and title of the material, whether it can be
 * renewed, and its loan and due dates. Strings start empty and both dates start at the moment the
 * Loan is constructed, so a fresh Loan returns no nulls until a setter is given one.
 */
package dk.melnetix.libraryapp.model;

import java.util.Date;

/**
 * Data holder class for loans
 */
public class Loan {
	private String loanId = "";
	private String author = "";
	private String title = "";
	private boolean loanIsRenewable;
	/**
	 * Both dates default to the time the object is created and keep that value until their setters
	 * are called.
	 */
	private Date loanDate = new Date();
	private Date loanDueDate = new Date();

	/**
	 * @return The id of this loan
	 */
	public String getLoanId() {
		return loanId;
	}
	/**
	 * @param loanId The id of this loan
	 */
	public void setLoanId(String loanId) {
		this.loanId = loanId;
	}
	/**
	 * @return The author of the loaned material
	 */
	public String getAuthor() {
		return author;
	}
	/**
	 * @param author The author of the loaned material
	 */
	public void setAuthor(String author) {
		this.author = author;
	}
	/**
	 * @return The title of the loaned material
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title The title of the loaned material
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return True if this loan can be renewed, or false otherwise
	 */
	public boolean getLoanIsRenewable() {
		return loanIsRenewable;
	}
	/**
	 * @param loanIsRenewable Whether this loan can be renewed
	 */
	public void setLoanIsRenewable(boolean loanIsRenewable) {
		this.loanIsRenewable = loanIsRenewable;
	}
	/**
	 * @param loanDate The date the material was loaned
	 */
	public void setLoanDate(Date loanDate) {
		this.loanDate = loanDate;
	}
	/**
	 * @return The date the material must be returned
	 */
	public Date getLoanDueDate() {
		// The same Date object is returned each time, so changing it through the caller also
		// changes this loan.
		return loanDueDate;
	}
	/**
	 * @param loanDueDate The date the material must be returned
	 */
	public void setLoanDueDate(Date loanDueDate) {
		// Only the reference is stored, so later changes made to the caller's Date also show here.
		this.loanDueDate = loanDueDate;
	}
}
