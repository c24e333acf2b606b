/*
 * Runs the app from its launcher activity under Robolectric with native graphics, printing each
 * activity's simple name as Screens reports it, then saves the final screen to target/start.png.
 * It asserts nothing, so it fails only if the start or saving throws.
 */
package com.ralsarex.educloud.ah;

import android.app.Activity;

import com.ralsarex.educloud.ah.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: runs the app from its launcher activity under Robolectric against
 * the replacement server, prints each screen it reaches and saves a picture of the last one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity screen = Screens.startApp(a -> System.out.println("Screen: " + a.getClass().getSimpleName()));
		// The path is relative to the test's working directory.
		File picture = new File("target/start.png");
		Screens.savePicture(screen, picture);
		System.out.println("Reached " + screen.getClass().getSimpleName() + "; picture saved to " + picture);
	}
}
