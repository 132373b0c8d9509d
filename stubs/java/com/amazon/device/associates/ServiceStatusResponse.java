// Stand-in for the Amazon Associates SDK: the service status of the stand-in store, which
// supports no purchase experience, has no user and gives no receipts.
package com.amazon.device.associates;

import java.util.Collections;
import java.util.List;

public class ServiceStatusResponse {

	public interface UserData {
		String getUserId();
	}

	ServiceStatusResponse() {
	}

	public List<String> getSupportedPurchaseExperiences() {
		return Collections.emptyList();
	}

	public UserData getUserData() {
		return null;
	}

	public boolean canGetReceipts() {
		return false;
	}
}
