// Stand-in for the styled dialogs library's (eu.inmite.android.lib.dialogs) DatePickerDialogFragment: a DatePicker whose buttons report the date to an IDateDialogListener.
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DatePickerDialogFragment extends BaseDialogFragment {
	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(context, fragmentManager, new DatePickerDialogFragment());
	}

	/** The picker showing the calendar's date (the time picker's subclass shows its time). */
	protected View createPicker(Calendar calendar) {
		DatePicker picker = new DatePicker(getActivity());
		picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		return picker;
	}

	/** Sets the calendar to what the user picked. */
	protected void readPicker(View view, Calendar calendar) {
		DatePicker picker = (DatePicker) view;
		calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
	}

	@Override
	protected Builder build(Builder builder) {
		final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(getArguments().getString("time_zone")));
		calendar.setTimeInMillis(getArguments().getLong("date"));
		final View picker = createPicker(calendar);
		builder.setTitle(getArguments().getCharSequence("title"));
		builder.setView(picker);
		builder.setPositiveButton(getArguments().getCharSequence("positive"), click(picker, calendar, true));
		builder.setNegativeButton(getArguments().getCharSequence("negative"), click(picker, calendar, false));
		return builder;
	}

	private View.OnClickListener click(final View picker, final Calendar calendar, final boolean positive) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readPicker(picker, calendar);
				if (getListener() instanceof IDateDialogListener) {
					IDateDialogListener listener = (IDateDialogListener) getListener();
					if (positive) {
						listener.onPositiveButtonClicked(getTargetRequestCode(), calendar.getTime());
					} else {
						listener.onNegativeButtonClicked(getTargetRequestCode(), calendar.getTime());
					}
				}
				dismiss();
			}
		};
	}

	public static class SimpleDialogBuilder extends ArgumentsBuilder<SimpleDialogBuilder> {
		SimpleDialogBuilder(Context context, FragmentManager fragmentManager, DatePickerDialogFragment fragment) {
			super(context, fragmentManager, fragment);
		}

		public SimpleDialogBuilder setDate(Date date) {
			args.putLong("date", date.getTime());
			return this;
		}

		public SimpleDialogBuilder setTimeZone(String timeZoneId) {
			args.putString("time_zone", timeZoneId);
			return this;
		}

		public SimpleDialogBuilder set24hour(boolean is24hour) {
			args.putBoolean("24h", is24hour);
			return this;
		}
	}
}
