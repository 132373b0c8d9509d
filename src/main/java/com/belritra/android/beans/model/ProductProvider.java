/*
 * Known product sources; getLogo returns the bundled icon for the first constant and null for any
 * other provider, null included.
 */
package com.belritra.android.beans.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belritra.android.R;

public enum ProductProvider {
	AMAZON,
	SEM_3
	;
	
	public static Drawable getLogo(Context context, ProductProvider provider) {
		return AMAZON.equals(provider) ? context.getResources().getDrawable(R.drawable.amazon_icon) : null;
	}
}
