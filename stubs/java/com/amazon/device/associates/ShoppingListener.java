// Stand-in for the Amazon Associates SDK: the listener of the shopping service's responses.
package com.amazon.device.associates;

public interface ShoppingListener {

	void onServiceStatusResponse(ServiceStatusResponse response);

	void onPurchaseResponse(PurchaseResponse response);

	void onReceiptsResponse(ReceiptsResponse response);

	void onSearchByIdResponse(SearchByIdResponse response);

	void onSearchResponse(SearchResponse response);
}
