/*
 * Dialog click listener that cancels whichever dialog was clicked, whatever the button id.
 */
package com.cynevio.api;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
	final Setup setup;

	DialogCancelListener(Setup setup) {
		this.setup = setup;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {

		dialog.cancel();
	}
}
