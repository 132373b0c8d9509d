/*
 * Holds one user preference as a plain name and value pair.
 */
package com.belritra.android.beans.model;

import com.belritra.android.beans.BaseBean;

public class UserPreference extends BaseBean  {
	
	private static final long serialVersionUID = -3504732233462899029L;
	public String name;
	public String value;
}
