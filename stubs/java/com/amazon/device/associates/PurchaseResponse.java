// Stand-in for the Amazon Associates SDK: the outcome of a purchase.
package com.amazon.device.associates;

public class PurchaseResponse {

	public enum Status {
		SUCCESSFUL, FAILED, PENDING, INVALID_ID, NOT_SUPPORTED
	}

	private Status status;

	public Status getStatus() {
		return status;
	}
}
