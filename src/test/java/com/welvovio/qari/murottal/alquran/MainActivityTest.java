/*
 * Robolectric tests of the launcher screen and of the app's Glide setup. The first test builds
 * MainActivity and checks that screen_list has one row per entry of launcher_screens, each showing
 * the matching launcher_titles entry. It then checks that tapping row i starts the activity named
 * by this package plus screens[i]. The second test reads Glide's decode format to confirm that the
 * app's Glide configuration was applied.
 */
package com.welvovio.qari.murottal.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheScreensAndOpensTheOneTapped() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] screens = launcher.getResources().getStringArray(R.array.launcher_screens);
		String[] titles = launcher.getResources().getStringArray(R.array.launcher_titles);
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		assertEquals(screens.length, list.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			assertEquals(titles[i], ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
			list.performItemClick(null, i, i);
			// getNextStartedActivity removes the intent it returns, so each pass of the loop sees
			// only the activity its own tap started.
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals(getClass().getPackage().getName() + "." + screens[i], started.getComponent().getClassName());
		}
	}

	@Test
	public void glideAppliesGlideConfiguration() throws Exception {
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		// getDecodeFormat is not public, so reflection is used to call it on the Glide instance
		// built for the Robolectric application.
		decodeFormat.setAccessible(true);
		assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
	}
}
