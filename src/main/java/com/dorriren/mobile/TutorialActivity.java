/*
 * Hosts the tutorial pager as a standalone screen that the splash opens while the tutorial flag is
 * set. It clears that flag, places a TutorialFragment in the main container, and leaves to
 * MainActivity through either the fragment's close button or the back key.
 */
package com.dorriren.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dorriren.mobile.model.DataModel;

public class TutorialActivity extends FragmentActivity {

    private TutorialFragment tutorialFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        tutorialFragment = new TutorialFragment();
        tutorialFragment.setInTutorialActivity(true);
        // After this, later getShowTutorial checks, like the splash's, send the user to
        // MainActivity instead.
        DataModel.getInstance().setShowTutorial(false);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.MainContainer, tutorialFragment).commit();
        } else {
            // Re-created: the fragment shown is the one the fragment manager restored.
            ((TutorialFragment) getSupportFragmentManager().findFragmentById(R.id.MainContainer)).setInTutorialActivity(true);
        }
    }

    public void startMain() {
        // Start MainActivity
        finish();
        Intent i = new Intent().setClass(this, MainActivity.class);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back never returns to a previous screen; after the default handling it continues to
        // MainActivity.
        startMain();
    }
}
