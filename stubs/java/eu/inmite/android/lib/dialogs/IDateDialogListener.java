// Stand-in for the styled dialogs library's (eu.inmite.android.lib.dialogs) IDateDialogListener: told the date picked in a date or time dialog.
package eu.inmite.android.lib.dialogs;

import java.util.Date;

public interface IDateDialogListener {
	void onPositiveButtonClicked(int requestCode, Date date);

	void onNegativeButtonClicked(int requestCode, Date date);
}
