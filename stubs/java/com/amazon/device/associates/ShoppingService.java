// Stand-in for the Amazon Associates SDK: the shopping service. The store answers unpaid: no
// purchase experience is supported, there is no user and no receipts.
package com.amazon.device.associates;

import android.os.Handler;
import android.os.Looper;

public class ShoppingService {

	private ShoppingListener listener;

	ShoppingService() {
	}

	public void setListener(ShoppingListener listener) {
		this.listener = listener;
	}

	/** Delivers the status to the listener on the main thread, as the SDK does. */
	public void getServiceStatus() {
		final ShoppingListener target = listener;
		new Handler(Looper.getMainLooper()).post(() -> target.onServiceStatusResponse(new ServiceStatusResponse()));
	}
}
