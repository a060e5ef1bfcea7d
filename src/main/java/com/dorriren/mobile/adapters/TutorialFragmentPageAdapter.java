/*
 * Supplies a pager with tutorial step pages. getCount reports the page count fixed at
 * construction. getItem builds a new TutorialStepFragment for positions 0 to 4 and passes the
 * position under TutorialStepFragment.SELECTED_STEP, so the fragment knows which step to show.
 * Each fragment it builds is also kept in the field for that step, and a later request for the
 * same position replaces it.
 */
package com.dorriren.mobile.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dorriren.mobile.TutorialStepFragment;

public class TutorialFragmentPageAdapter extends FragmentStatePagerAdapter {

    /**
     * Page count reported to the pager; getItem only builds fragments for positions 0 to 4 and
     * returns null for any other position, so counts above 5 reach that null path.
     */
    private int items;
    /**
     * Holds the most recent fragment built for its step; every getItem call for that position
     * overwrites it with a fresh instance.
     */
    private TutorialStepFragment tutorialStep1Fragment;
    private TutorialStepFragment tutorialStep2Fragment;
    private TutorialStepFragment tutorialStep3Fragment;
    private TutorialStepFragment tutorialStep4Fragment;
    private TutorialStepFragment tutorialStep5Fragment;

    public TutorialFragmentPageAdapter(FragmentManager fm, int items) {
        super(fm);

        this.items = items;
    }

    @Override
    public int getCount() {
        return items;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null when the position matches none of the cases below.
        TutorialStepFragment stepFragment = null;
        switch (position) {
            case 0:
                this.tutorialStep1Fragment = new TutorialStepFragment();
                Bundle args1 = new Bundle();
                // The stored step is the zero-based position itself, so the first page carries 0
                // and the fifth carries 4.
                args1.putInt(TutorialStepFragment.SELECTED_STEP, position);
                this.tutorialStep1Fragment.setArguments(args1);
                stepFragment = this.tutorialStep1Fragment;
                break;
            case 1:
                this.tutorialStep2Fragment = new TutorialStepFragment();
                Bundle args2 = new Bundle();
                args2.putInt(TutorialStepFragment.SELECTED_STEP, position);
                this.tutorialStep2Fragment.setArguments(args2);
                stepFragment = this.tutorialStep2Fragment;
                break;
            case 2:
                this.tutorialStep3Fragment = new TutorialStepFragment();
                Bundle args3 = new Bundle();
                args3.putInt(TutorialStepFragment.SELECTED_STEP, position);
                this.tutorialStep3Fragment.setArguments(args3);
                stepFragment = this.tutorialStep3Fragment;
                break;
            case 3:
                this.tutorialStep4Fragment = new TutorialStepFragment();
                Bundle args4 = new Bundle();
                args4.putInt(TutorialStepFragment.SELECTED_STEP, position);
                this.tutorialStep4Fragment.setArguments(args4);
                stepFragment = this.tutorialStep4Fragment;
                break;
            case 4:
                this.tutorialStep5Fragment = new TutorialStepFragment();
                Bundle args5 = new Bundle();
                args5.putInt(TutorialStepFragment.SELECTED_STEP, position);
                this.tutorialStep5Fragment.setArguments(args5);
                stepFragment = this.tutorialStep5Fragment;
                break;
        }
        return stepFragment;
    }
}
