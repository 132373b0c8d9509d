/*
 * Filter for listing tracks that adds nothing to the inherited paging fields.
 */
package com.belritra.android.beans.filters;

public class UserProductTrackFilter extends FilterBase {
	private static final long serialVersionUID = -4754785605800143L;

	@Override
	public String toString() {
		return "UserProductTrackFilter []";
	}	
}
