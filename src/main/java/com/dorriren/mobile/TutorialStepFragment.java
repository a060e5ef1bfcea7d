/*
 * Renders one tutorial page, where the step index from the SELECTED_STEP argument picks an image,
 * a top title and a bottom title. The index arrives through setArguments before the fragment is
 * attached. onCreate reads it again when the framework restores the fragment, so the field is set
 * before onCreateView builds the view. Indexes 0 to 4 map to step resources; any other index
 * leaves the layout's own content.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TutorialStepFragment extends Fragment {
    public static final String SELECTED_STEP = "selected_step";
    /**
     * Defaults to 0, so the first step shows when no argument sets it.
     */
    private int selectedStep = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored by the framework gets its arguments back without setArguments.
        if (getArguments() != null) selectedStep = getArguments().getInt(SELECTED_STEP);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * arguments must not be null. A missing key gives step 0.
     */
    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        // Stored immediately, so the index is known even before onCreate runs.
        selectedStep = arguments.getInt(SELECTED_STEP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = null;
        view = inflater.inflate(R.layout.tutorial_step_fragment, container, false);
        eventsDefinition(view);
        return view;
    }

    private void eventsDefinition(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.HowToFragmentImage);
        TextView textViewTopTitle = (TextView) view.findViewById(R.id.HowToFragmentTopTitle);
        TextView textViewBottomTitle = (TextView) view.findViewById(R.id.HowToFragmentBottomTitle);

        // Pager order differs from resource numbering: position 2 shows the step4 resources, 3
        // shows step5 and 4 shows step3.
        switch (selectedStep) {
            case 0:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tutorial_step1));
                textViewTopTitle.setText(getString(R.string.how_to_step1_top_title));
                textViewBottomTitle.setText(getString(R.string.how_to_step1_bottom_title));
                break;
            case 1:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tutorial_step2));
                textViewTopTitle.setText(getString(R.string.how_to_step2_top_title));
                // The lengths of the two halves set the span ranges in the joined text, which has
                // a single space between the halves.
                int gray_size = getString(R.string.how_to_step2_bottom_title1).length();
                int yellow_size = getString(R.string.how_to_step2_bottom_title2).length();
                Spannable spannable = new SpannableString(
                        getString(R.string.how_to_step2_bottom_title1) + " "
                                + getString(R.string.how_to_step2_bottom_title2));
                // Gray covers index 0 up to gray_size, end exclusive, so only the first half.
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.gray)), 0,
                        gray_size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The second half starts after the space, at gray_size + 1. For example, halves of
                // 10 and 6 characters give 17 characters in all: gray over 0 to 10, the space at
                // 10, and yellow over 11 to 17.
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(
                        R.color.kuik_yellow_color)), gray_size + 1, gray_size
                        + yellow_size + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The second half is also drawn at 70% of the surrounding text size.
                spannable.setSpan(new RelativeSizeSpan(.7f), gray_size + 1, gray_size
                        + yellow_size + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewBottomTitle.setText(spannable);
                // Only this step sets the bottom title size explicitly, to 15sp.
                textViewBottomTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                break;
            case 2:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tutorial_step4));
                textViewTopTitle.setText(getString(R.string.how_to_step4_top_title));
                textViewBottomTitle.setText(getString(R.string.how_to_step4_bottom_title));
                break;
            case 3:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tutorial_step5));
                textViewTopTitle.setText(getString(R.string.how_to_step5_top_title));
                textViewBottomTitle.setText(getString(R.string.how_to_step5_bottom_title));
                break;
            case 4:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tutorial_step3));
                textViewTopTitle.setText(getString(R.string.how_to_step3_top_title));
                textViewBottomTitle.setText(getString(R.string.how_to_step3_bottom_title));
                break;
        }
    }
}
