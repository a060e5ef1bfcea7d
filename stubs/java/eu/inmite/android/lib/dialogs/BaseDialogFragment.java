// Stand-in for the styled dialogs library's (eu.inmite.android.lib.dialogs) BaseDialogFragment: a support DialogFragment whose AlertDialog is filled by build(Builder).
package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

public abstract class BaseDialogFragment extends DialogFragment {
	protected abstract Builder build(Builder builder);

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A platform AlertDialog, where the library draws its own styled dialog layout.
		return build(new Builder(getActivity())).create();
	}

	/** Who the buttons report to: the target fragment, else the activity. */
	protected Object getListener() {
		return getTargetFragment() != null ? getTargetFragment() : getActivity();
	}

	/** The dialog's content. Its buttons run their View.OnClickListener and close the dialog only when that says so. */
	public static class Builder {
		private static final int[] BUTTONS = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
				DialogInterface.BUTTON_NEUTRAL };
		private final AlertDialog.Builder alertBuilder;
		private final View.OnClickListener[] listeners = new View.OnClickListener[BUTTONS.length];

		public Builder(Context context) {
			alertBuilder = new AlertDialog.Builder(context);
		}

		public Builder setTitle(CharSequence title) {
			alertBuilder.setTitle(title);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			alertBuilder.setMessage(message);
			return this;
		}

		public Builder setView(View view) {
			alertBuilder.setView(view);
			return this;
		}

		public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
			alertBuilder.setPositiveButton(text, null);
			listeners[0] = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
			alertBuilder.setNegativeButton(text, null);
			listeners[1] = listener;
			return this;
		}

		public Builder setNeutralButton(CharSequence text, View.OnClickListener listener) {
			alertBuilder.setNeutralButton(text, null);
			listeners[2] = listener;
			return this;
		}

		Dialog create() {
			final AlertDialog alertDialog = alertBuilder.create();
			// The buttons exist once the dialog is shown; their own listener would close it at once.
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					for (int i = 0; i < BUTTONS.length; i++) {
						if (listeners[i] != null) {
							alertDialog.getButton(BUTTONS[i]).setOnClickListener(listeners[i]);
						}
					}
				}
			});
			return alertDialog;
		}
	}

	/** Collects a dialog's settings into the fragment's arguments and shows it. */
	@SuppressWarnings("unchecked")
	public abstract static class ArgumentsBuilder<T extends ArgumentsBuilder<T>> {
		final Context context;
		final FragmentManager fragmentManager;
		final BaseDialogFragment fragment;
		final Bundle args = new Bundle();

		ArgumentsBuilder(Context context, FragmentManager fragmentManager, BaseDialogFragment fragment) {
			this.context = context;
			this.fragmentManager = fragmentManager;
			this.fragment = fragment;
		}

		T setText(String key, int resId) {
			args.putCharSequence(key, context.getText(resId));
			return (T) this;
		}

		public T setTitle(int resId) {
			return setText("title", resId);
		}

		public T setPositiveButtonText(int resId) {
			return setText("positive", resId);
		}

		public T setNegativeButtonText(int resId) {
			return setText("negative", resId);
		}

		public T setCancelable(boolean cancelable) {
			fragment.setCancelable(cancelable);
			return (T) this;
		}

		public T setTargetFragment(Fragment target, int requestCode) {
			fragment.setTargetFragment(target, requestCode);
			return (T) this;
		}

		public void show() {
			fragment.setArguments(args);
			fragment.show(fragmentManager, "dialog");
		}
	}
}
