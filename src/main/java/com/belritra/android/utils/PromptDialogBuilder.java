/*
 * Stores string-resource ids and a listener through chained setters that each return the builder,
 * then show builds and displays an AlertDialog whose only view is a new text field. The setters
 * only store values, so the message and button texts must be set before show. The listener field
 * is read when the positive button is clicked, not when show runs.
 */
package com.belritra.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Builds a dialog with a text field: the positive button hands the typed text to the listener, the
 * negative one closes the dialog.
 */
public class PromptDialogBuilder {

	/**
	 * Called with the field's text only when the positive button is clicked; the negative button
	 * has no listener, so it just closes the dialog.
	 */
	public interface PromptListener {
		void onInputProvided(String inputString);

		/**
		 * Base for the listeners of callers.
		 */
		abstract class Impl implements PromptListener {
		}
	}

	private final Context context;
	private int positiveButton;
	private int negativeButton;
	private int message;
	private PromptListener promptListener;

	public PromptDialogBuilder(Context context) {
		this.context = context;
	}

	public PromptDialogBuilder setPositiveButton(int textId) {
		positiveButton = textId;
		return this;
	}

	public PromptDialogBuilder setNegativeButton(int textId) {
		negativeButton = textId;
		return this;
	}

	public PromptDialogBuilder setMessage(int messageId) {
		message = messageId;
		return this;
	}

	public PromptDialogBuilder setPromptListener(PromptListener listener) {
		promptListener = listener;
		return this;
	}

	public AlertDialog show() {
		// Each call to show creates a new field, so text typed in one dialog does not carry into
		// the next.
		final EditText input = new EditText(context);
		return new AlertDialog.Builder(context).setMessage(message).setView(input)
				.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						promptListener.onInputProvided(input.getText().toString());
					}
				}).setNegativeButton(negativeButton, null).show();
	}
}
