/*
 * Shows a five-page swipeable tutorial: a ViewPager fed by TutorialFragmentPageAdapter, five
 * bullet images marking the current page, and a close button. The host activity must set
 * isInTutorialActivity before close is tapped. The flag decides whether closing casts the host to
 * TutorialActivity and starts MainActivity, or casts it to MainActivity and goes back.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorriren.mobile.adapters.TutorialFragmentPageAdapter;

public class TutorialFragment extends Fragment implements OnClickListener {
    /**
     * Used for both the adapter's page count and the offscreen limit. onPageSelected hard-codes
     * five bullets, so changing this value needs matching bullet views and branches.
     */
    private static final int ITEMS = 5;
    private TutorialFragmentPageAdapter mAdapter;
    private ViewPager mViewPager;
    /**
     * False unless set, and false makes onClick cast the host activity to MainActivity.
     */
    private boolean isInTutorialActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = null;
        view = inflater.inflate(R.layout.tutorial_fragment, container, false);
        eventsDefinition(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.TutorialClose:
                // The cast must match the flag; with a mismatched host it throws
                // ClassCastException.
                if (isInTutorialActivity) {
                    ((TutorialActivity) getActivity()).startMain();
                } else {
                    ((MainActivity) getActivity()).goBack();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void eventsDefinition(View view) {
        mAdapter = new TutorialFragmentPageAdapter(getFragmentManager(), ITEMS);
        mViewPager = (ViewPager) view.findViewById(R.id.HowToPager);
        // A limit equal to the page count keeps all five pages created while swiping, so each step
        // view is built once.
        mViewPager.setOffscreenPageLimit(ITEMS);
        mViewPager.setAdapter(mAdapter);
        // The bullets are updated only from this listener.
        mViewPager.setOnPageChangeListener(pageChangeListener);
        view.findViewById(R.id.TutorialClose).setOnClickListener(this);
    }

    /**
     * Bullet N (1 to 5) turns active when position equals N minus one and inactive otherwise. For
     * example, position 2 activates HowToStep3Bullet and deactivates the other four. Views are
     * looked up through getView, so the fragment's view must exist when a page is selected.
     */
    private SimpleOnPageChangeListener pageChangeListener = new SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.HowToStep1Bullet);
            if (position == 0) {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_how_to_step_active));
            } else {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_how_to_step_inactive));
            }
            imageView = (ImageView) getView().findViewById(R.id.HowToStep2Bullet);
            if (position == 1) {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_how_to_step_active));
            } else {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_how_to_step_inactive));
            }
            imageView = (ImageView) getView().findViewById(R.id.HowToStep3Bullet);
            if (position == 2) {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_how_to_step_active));
            } else {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_how_to_step_inactive));
            }
            imageView = (ImageView) getView().findViewById(R.id.HowToStep4Bullet);
            if (position == 3) {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_how_to_step_active));
            } else {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_how_to_step_inactive));
            }
            imageView = (ImageView) getView().findViewById(R.id.HowToStep5Bullet);
            if (position == 4) {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_how_to_step_active));
            } else {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_how_to_step_inactive));
            }
        }

    };

    public boolean isInTutorialActivity() {
        return isInTutorialActivity;
    }

    /**
     * TutorialActivity calls this on a new fragment and again on the restored one after
     * re-creation, because a plain field is not kept with the fragment's saved state.
     */
    public void setInTutorialActivity(boolean isInTutorialActivity) {
        this.isInTutorialActivity = isInTutorialActivity;
    }
}
