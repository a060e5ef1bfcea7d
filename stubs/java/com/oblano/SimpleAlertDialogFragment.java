// Stand-in for the SimpleAlertDialog library's com.oblano.SimpleAlertDialogFragment: a platform DialogFragment showing a SimpleAlertDialog, optionally with an EditText.
package com.oblano;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;

public class SimpleAlertDialogFragment extends DialogFragment {
	private SimpleAlertDialog.OnClickListener listener;

	/** Who the buttons report to. */
	public void setOnClickListener(SimpleAlertDialog.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final SimpleAlertDialog dialog = new SimpleAlertDialog(getActivity());
		final FrameLayout view = new FrameLayout(getActivity());
		dialog.setTitle(args.getCharSequence("title"));
		dialog.setMessage(args.getCharSequence("message"));
		if (args.containsKey("edit_text")) {
			EditText editText = new EditText(getActivity());
			editText.setId(android.R.id.text1);
			editText.setInputType(args.getInt("input_type"));
			editText.setText(args.getCharSequence("edit_text"));
			view.addView(editText);
			dialog.setView(view);
		}
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (listener == null) {
					return;
				}
				if (which == DialogInterface.BUTTON_POSITIVE) {
					listener.onDialogPositiveButtonClicked(dialog, args.getInt("request_code"), view);
				} else {
					listener.onDialogNegativeButtonClicked(dialog, args.getInt("request_code"), view);
				}
			}
		};
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, args.getCharSequence("positive"), click);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, args.getCharSequence("negative"), click);
		return dialog;
	}

	public static class Builder {
		private final Bundle args = new Bundle();

		public Builder setTitle(CharSequence title) {
			args.putCharSequence("title", title);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			args.putCharSequence("message", message);
			return this;
		}

		public Builder setEditText(CharSequence text, int inputType) {
			args.putCharSequence("edit_text", text);
			args.putInt("input_type", inputType);
			return this;
		}

		public Builder setRequestCode(int requestCode) {
			args.putInt("request_code", requestCode);
			return this;
		}

		public Builder setPositiveButton(CharSequence text) {
			args.putCharSequence("positive", text);
			return this;
		}

		public Builder setNegativeButton(CharSequence text) {
			args.putCharSequence("negative", text);
			return this;
		}

		public SimpleAlertDialogFragment create() {
			SimpleAlertDialogFragment fragment = new SimpleAlertDialogFragment();
			fragment.setArguments(args);
			return fragment;
		}
	}
}
