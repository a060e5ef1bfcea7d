// Stand-in for the styled dialogs library's (eu.inmite.android.lib.dialogs) ISimpleDialogListener: told which button of a SimpleDialogFragment was pressed.
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogListener {
	void onPositiveButtonClicked(int requestCode);

	void onNegativeButtonClicked(int requestCode);

	void onNeutralButtonClicked(int requestCode);
}
