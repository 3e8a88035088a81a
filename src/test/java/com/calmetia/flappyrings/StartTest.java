package com.calmetia.flappyrings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsAsTheGamesPackage() {
		CustomActivity activity = Robolectric.buildActivity(CustomActivity.class).setup().get();
		assertEquals("com.calmetia.flappyrings", activity.getPackageName());
	}
}
