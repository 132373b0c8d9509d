package com.belritra.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Toast;

import com.belritra.android.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for toasts, dialogs, sizes and the formats of prices and chart days.
 */
public class UiUtils {

	/**
	 * Shows a long toast on the main thread, also when called from a worker thread.
	 */
	public static void longMessage(final Context context, final String message) {
		Runnable show = new Runnable() {
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	public static void showYesNoDialog(Context context, String title, String message,
			DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.yes, yesListener).setNegativeButton(R.string.no, noListener).show();
	}

	public static void showMessageDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	public static Point getWindowSize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	public static int convertDpToPx(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/**
	 * The chart's day label; it holds the year, so each calendar day has its own label.
	 */
	public static String dateFormatForChart(Date date) {
		return new SimpleDateFormat("MM/dd/yy", Locale.US).format(date);
	}

	/**
	 * A price with two decimals and grouping, e.g. 1234.5 gives "1,234.50".
	 */
	public static String formatDecimal(Double value) {
		return new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.US)).format(value);
	}

	/**
	 * Turns a typed price into text for Double.valueOf: drops grouping, spaces and signs, and reads
	 * a lone comma before one or two last digits as the decimal point ("1,234.50" and "12,5" give
	 * "1234.50" and "12.5"). Text without a digit, such as ".", gives "0".
	 */
	public static String sanitizePrice(String price) {
		String result = price.replaceAll("[^0-9.,]", "");
		if (result.indexOf('.') < 0) {
			result = result.replaceFirst(",(\\d{1,2})$", ".$1");
		}
		result = result.replace(",", "");
		return result.matches(".*\\d.*") ? result : "0";
	}
}
