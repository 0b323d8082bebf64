/*
 * Holds a pickup branch's id and name, with a static lookup that walks a list of branches in order
 * and returns the first whose id matches.
 */
package dk.melnetix.libraryapp.model;

import java.util.List;

/**
 * Data holder class for a branch where reservations can be picked up
 */
public class ReservationBranch {
	private String id;
	private String name;

	/**
	 * Helper method to look up a reservation branch in a list of branches, matching by id.
	 * @param haystack A List&lt;ReservationBranch&gt; of branches
	 * @param needle A branch id
	 * @return The ReservationBranch matching the given id, or null if no such object was found
	 */
	public static ReservationBranch findById(List<ReservationBranch> haystack, String needle) {
		// Returns the first match, so a later branch with a duplicate id is never found. An empty
		// list gives null, and a null haystack or a branch whose id is null throws
		// NullPointerException, because equals is called on branch.id.
		for (ReservationBranch branch : haystack) {
			if (branch.id.equals(needle)) {
				return branch;
			}
		}
		return null;
	}

	/**
	 * @return The id of this branch
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id The id of this branch
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return The name of this branch
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name The name of this branch
	 */
	public void setName(String name) {
		this.name = name;
	}
}
