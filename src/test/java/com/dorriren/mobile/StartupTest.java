package com.dorriren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1, the launch, and job 2, the tutorial. */
public class StartupTest extends AppTestCase {

	@Test
	public void firstStartShowsTheTutorialThenTheMap() {
		assertEquals(TutorialActivity.class, LaunchApp.start().getClass());
		MainActivity main = (MainActivity) LaunchApp.start();
		assertTrue(screenTexts(main), text(main, R.id.MapFragmentAddress).length() > 0);
	}
}
