/*
 * Shows a list of UserProductTrack entries, one row per entry, and reuses recycled rows through a
 * ViewHolder kept in each row's tag. Each call to getView fills in the product name, the lowest
 * current price and the site offering it, the target price and the wait period. It also starts an
 * image load for the row. The buy and remove buttons get listeners from the hosting MainActivity.
 * The name and details views get a listener built here that opens ItemDetailActivity.
 */
package com.belritra.android.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.android.ItemDetailActivity;
import com.belritra.android.MainActivity;
import com.belritra.android.R;
import com.belritra.android.beans.model.ProductOnProvider;
import com.belritra.android.beans.model.UserProductTrack;
import com.belritra.android.utils.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserProductTrackArrayAdapter extends ArrayAdapter<UserProductTrack> {

	private final MainActivity activity;
	/**
	 * getView reads rows from this array by position instead of calling getItem, so it must be the
	 * same array that was handed to the superclass.
	 */
	private final UserProductTrack[] tracks;

	public UserProductTrackArrayAdapter(MainActivity activity, UserProductTrack[] tracks, String productNameToView) {
		super(activity, R.layout.list_view_items_tracking, tracks);
		this.activity = activity;
		this.tracks = tracks;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// lets recycle the view
		if (rowView == null) {

			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.list_view_items_tracking, parent, false);
			// new element
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) rowView.findViewById(R.id.itemImage);
			holder.name = (TextView) rowView.findViewById(R.id.itemName);
			holder.currentPrice = (TextView) rowView.findViewById(R.id.itemCurrentPrice);
			holder.currentPriceOn = (TextView) rowView.findViewById(R.id.itemCurrentPriceLabelOn);
			holder.currentPriceProviderImage = (ImageView) rowView.findViewById(R.id.itemCurrentPriceProvider);
			holder.txtItemCurrentPriceSite = (TextView) rowView.findViewById(R.id.itemCurrentPriceSite);
			holder.targetPrice = (TextView) rowView.findViewById(R.id.itemTargetPrice);
			holder.timeLeft = (TextView) rowView.findViewById(R.id.itemTimeLeft);
			holder.buyNow = (Button) rowView.findViewById(R.id.btnBuyNow);
			holder.details = (Button) rowView.findViewById(R.id.btnDetails);
			holder.remove = (Button) rowView.findViewById(R.id.btnRemove);

			// Storing the holder in the tag lets later binds of a recycled row skip the
			// findViewById lookups.
			rowView.setTag(holder);

		}

		// now lets populate fields with data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		UserProductTrack productTrack = tracks[position];

		// populate data
		holder.name.setText(productTrack.product.name);

		// set listener for a detailed view
		holder.name.setOnClickListener(getOnClickDetailListener(productTrack));

		// getLowestPrice returns UNAVAILABLE_PRODUCT_PRICE when no listing has a positive price,
		// so the row shows the unavailable text instead of a price.
		if (productTrack.product.getLowestPrice().equals(ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE)) {
			holder.currentPrice.setText(" " + activity.getResources().getString(R.string.currently_unavailable));
			holder.currentPriceOn.setVisibility(View.INVISIBLE);
			holder.currentPriceProviderImage.setVisibility(View.INVISIBLE);
			holder.txtItemCurrentPriceSite.setVisibility(View.INVISIBLE);
		} else {
			holder.currentPrice.setText(" " + activity.getResources().getString(R.string.currency_sign) + UiUtils.formatDecimal(productTrack.product.getLowestPrice()));
			// Visibility is set in both branches because a recycled row may still be hidden from
			// an unavailable product it showed earlier.
			holder.currentPriceOn.setVisibility(View.VISIBLE);
			holder.currentPriceProviderImage.setVisibility(View.VISIBLE);
			holder.txtItemCurrentPriceSite.setVisibility(View.VISIBLE);
			// In this branch the lowest price is positive, so this finds a listing that holds that
			// same price.
			ProductOnProvider productOnProvider = productTrack.product.getProductOnProviderForLowestPrice();
			if (productOnProvider != null) {
				Drawable productOnProviderImage = productOnProvider.getSiteImage(activity);
				Log.i("---------------------------", "site: " + productOnProvider.site + " - image:" + productOnProviderImage);
				// A site with a bundled logo shows the logo and blanks the text. Any other site
				// clears the logo and shows its name instead, so a reused row keeps neither from
				// its earlier product.
				if (productOnProviderImage != null) {
					holder.currentPriceProviderImage.setImageDrawable(productOnProviderImage);
					holder.txtItemCurrentPriceSite.setText("");
				} else {
					holder.currentPriceProviderImage.setImageDrawable(null);
					holder.txtItemCurrentPriceSite.setText(productOnProvider.site);
				}
			}
		}
		holder.targetPrice.setText(" " + activity.getResources().getString(R.string.currency_sign) + UiUtils.formatDecimal(productTrack.targetPrice));
		// Joins the localized label, the wait value and the unit with spaces, for example the
		// label, then 3, then the unit's text.
		holder.timeLeft.setText(activity.getResources().getString(R.string.time_left) + " " + productTrack.waitPeriodValue + " " + productTrack.waitPeriodUnit);

		// load image from the internet
		String imageUrl = productTrack.product.getImageUrl();
		// getImageUrl gives the first non-empty image URL among the listings, or null when none
		// has one.
		if (imageUrl != null) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(productTrack.product.getImageUrl(), holder.image);
		} else {
			// a recycled row drops the previous product's image, also one still loading
			ImageLoader.getInstance().displayImage(null, holder.image);
		}
		// set listeners for the action buttons
		holder.buyNow.setOnClickListener(activity.getOnClickBuyNowListener(productTrack));
		// The listeners are set again on each bind so that every button acts on the track now in
		// the row, not on the one the view was first built for.
		holder.details.setOnClickListener(getOnClickDetailListener(productTrack));
		holder.remove.setOnClickListener(activity.getOnClickRemoveTrackListener(productTrack));
		return rowView;
	}

	/**
	 * Stores the track in MainActivity's static field before starting ItemDetailActivity with the
	 * same track as an extra, so the field is already set when that activity starts.
	 */
	private View.OnClickListener getOnClickDetailListener(final UserProductTrack productTrack) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.lastProductTrackOnDetail = productTrack;
				Intent i = new Intent(activity, ItemDetailActivity.class);
				i.putExtra("ItemDetailActivity_EXTRA_ITEM_TO_DETAIL", productTrack);
				activity.startActivity(i);
			}
		};
	}

	/**
	 * One instance per inflated row, kept in the row's tag and read back on every bind.
	 */
	static class ViewHolder {
		public TextView name;

		public ImageView image;
		public TextView currentPriceOn;
		public TextView currentPrice;
		public ImageView currentPriceProviderImage;
		public TextView txtItemCurrentPriceSite;
		public TextView targetPrice;

		public TextView timeLeft;
		public Button details;
		public Button buyNow;
		public Button remove;
	}
}
