// Stand-in for the SimpleAlertDialog library's com.oblano.SimpleAlertDialog: the AlertDialog a SimpleAlertDialogFragment shows, and its button listener.
package com.oblano;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class SimpleAlertDialog extends AlertDialog {
	/** view: the dialog's input view (its EditText has the id android.R.id.text1). */
	public interface OnClickListener {
		void onDialogPositiveButtonClicked(SimpleAlertDialog dialog, int requestCode, View view);

		void onDialogNegativeButtonClicked(SimpleAlertDialog dialog, int requestCode, View view);
	}

	public SimpleAlertDialog(Context context) {
		super(context);
	}
}
