/*
 * Wraps a single success flag; DEFAULT is one shared instance set to true.
 */
package com.belritra.android.beans;

public class SuccessResponse extends BaseBean {
	private static final long serialVersionUID = -2124785605800143L;
	public static final SuccessResponse DEFAULT = new SuccessResponse(true);
	/**
	 * The initial value true is always overwritten by the single constructor.
	 */
	public boolean success = true;	
	public SuccessResponse(boolean b) {
		super();
		this.success = b;
	}
	@Override
	public String toString() {
		return "SuccessResponse [success=" + success + ", toString()=" + super.toString() + "]";
	}
}
