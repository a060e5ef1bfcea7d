// Stand-in for the styled dialogs library's (eu.inmite.android.lib.dialogs) SimpleDialogFragment: title, message and up to three buttons reporting to an ISimpleDialogListener.
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;

public class SimpleDialogFragment extends BaseDialogFragment {
	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(context, fragmentManager);
	}

	@Override
	protected Builder build(Builder builder) {
		builder.setTitle(getArguments().getCharSequence("title"));
		builder.setMessage(getArguments().getCharSequence("message"));
		CharSequence positive = getArguments().getCharSequence("positive");
		CharSequence negative = getArguments().getCharSequence("negative");
		CharSequence neutral = getArguments().getCharSequence("neutral");
		if (positive != null) {
			builder.setPositiveButton(positive, click(0));
		}
		if (negative != null) {
			builder.setNegativeButton(negative, click(1));
		}
		if (neutral != null) {
			builder.setNeutralButton(neutral, click(2));
		}
		return builder;
	}

	/** button: 0 positive, 1 negative, 2 neutral. */
	private View.OnClickListener click(final int button) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getListener() instanceof ISimpleDialogListener) {
					ISimpleDialogListener listener = (ISimpleDialogListener) getListener();
					if (button == 0) {
						listener.onPositiveButtonClicked(getTargetRequestCode());
					} else if (button == 1) {
						listener.onNegativeButtonClicked(getTargetRequestCode());
					} else {
						listener.onNeutralButtonClicked(getTargetRequestCode());
					}
				}
				dismiss();
			}
		};
	}

	public static class SimpleDialogBuilder extends ArgumentsBuilder<SimpleDialogBuilder> {
		SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
			super(context, fragmentManager, new SimpleDialogFragment());
		}

		public SimpleDialogBuilder setTitle(CharSequence title) {
			args.putCharSequence("title", title);
			return this;
		}

		public SimpleDialogBuilder setMessage(int resId) {
			return setText("message", resId);
		}

		public SimpleDialogBuilder setMessage(CharSequence message) {
			args.putCharSequence("message", message);
			return this;
		}

		public SimpleDialogBuilder setNeutralButtonText(int resId) {
			return setText("neutral", resId);
		}

		/** The stand-in adds no default button, so there is none to hide. */
		public SimpleDialogBuilder hideDefaultButton(boolean hide) {
			return this;
		}
	}
}
