// Stand-in for the styled dialogs library's (eu.inmite.android.lib.dialogs) TimePickerDialogFragment: the date dialog with a TimePicker.
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerDialogFragment extends DatePickerDialogFragment {
	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(context, fragmentManager, new TimePickerDialogFragment());
	}

	@Override
	protected View createPicker(Calendar calendar) {
		TimePicker picker = new TimePicker(getActivity());
		picker.setIs24HourView(getArguments().getBoolean("24h"));
		picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		return picker;
	}

	@Override
	protected void readPicker(View view, Calendar calendar) {
		TimePicker picker = (TimePicker) view;
		calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
		calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
	}
}
