/*
 * Runs as one test that creates, starts, resumes and focuses the two activities in turn and
 * asserts nothing, so their startup can be watched.
 */
package jp.co.melvinor.android.raily;

import jp.co.cyroRia.FPTsukuren1412.AndroidInterface1412;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts each game's main activity as Android starts a launcher activity, its log on standard output. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() {
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(AndroidInterfaceCapTsukuren1412.class).setup().windowFocusChanged(true);
		Robolectric.buildActivity(AndroidInterface1412.class).setup().windowFocusChanged(true);
	}
}
