/*
 * Gives every screen the same creation sequence: the subclass lays out its views, then the action
 * bar is hidden or kept, and its up arrow is shown for detail screens or when a parent is
 * reachable. After creation the toolbar hook gets -1 colours, and on a later UI turn the ad hook
 * runs unless the screen is finishing. The home button finds the parent through getParentClass,
 * which walks the class names a subclass returns, and either goes back to that parent or just
 * finishes. The other methods are defaults that subclasses override.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen through the no-argument setContentView() hook, sets up
 * the action bar and the up navigation to the parent screen, and tells the screen when its ads
 * may load and which colours the toolbar has.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Decides whether the parent screen that a screen names can be navigated to.
	 */
	public static class ParentReachability {

		/**
		 * Reachable means getParentClass found a screen class that differs from this screen's own
		 * class, so a screen that lists only itself is not reachable.
		 */
		public boolean isReachable(AndromoActivity activity, String styleName) {
			Class<?> parent = getParentClass(activity);
			return parent != null && parent != activity.getClass();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			// The up arrow shows for detail screens, which just finish, and for screens whose
			// parent can be opened; onOptionsItemSelected handles both cases.
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// no image gives the toolbar a swatch: -1 leaves the screen's own colours
		onToolbarSwatchReady(-1, -1);
		// Posting to the decor view moves the ad hook to a later turn of the UI thread, and a
		// screen that finished in the meantime skips it.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/**
	 * Lays out the screen; called by onCreate before the screen looks up its views.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		// This is an overload, not the framework callback: the base menu is built, but the method
		// returns whatever the caller passes, and that value decides whether the menu shows.
		super.onCreateOptionsMenu(menu);
		return showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = getParentClass(this);
			if (!isDetailActivity() && parent != null && isParentReachable()) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP with SINGLE_TOP brings back an existing instance of the parent and
				// closes the screens above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			// The screen always finishes, even when no parent was started, so a detail screen goes
			// back to whatever opened it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first class of getParentClassNamesArray() that is a screen of this app, else null. */
	static Class<?> getParentClass(AndromoActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					Class<?> parent = Class.forName(name);
					// Classes that are not screens are skipped. For example, with names
					// ["a.Missing", "a.Home"], the first throws and is passed over, and a.Home is
					// returned only if it extends AndromoActivity.
					if (AndromoActivity.class.isAssignableFrom(parent)) {
						return parent;
					}
				} catch (ClassNotFoundException e) {
					// not in this build: try the next one
				}
			}
		}
		return null;
	}

	/** Called once the screen is shown, when its banner ad may load. */
	public void onDelayedAdLoad() {
	}

	/** Called with the toolbar's colour and the colour of text on it; -1 when there is none. */
	protected void onToolbarSwatchReady(int swatchRgb, int titleRgb) {
	}

	public String[] getParentClassNamesArray() {
		return null;
	}

	protected String getActivityTitleForAnalytics() {
		// String.valueOf turns a null title into the text "null".
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}
}
