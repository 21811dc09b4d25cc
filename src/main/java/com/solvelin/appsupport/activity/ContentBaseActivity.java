/*
 * Hosts a single content fragment, tagged "frag", in R.id.container. The fragment class is the
 * second type argument, found at runtime through GenericClasses and created by reflection. When
 * the content layout is set up, an existing tagged fragment is reused, otherwise a new one is
 * added. After onPostCreate the fragment is told its initialisation is finished, and drawer
 * selections and consent-dialog closing are passed on to it.
 */
package com.solvelin.appsupport.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.javax.genericclasses.GenericClasses;

@Deprecated
public abstract class ContentBaseActivity<APP extends BaseApplication<?>, F extends BaseContentFragment<?, ?>, AS extends BaseActivityState>
		extends BaseActivity<APP, AS>
{
	@SuppressWarnings("unchecked")
	private <T> Class<T> _getBasicActivityGenericType(int index) {
		// Index follows the declared type parameters of ContentBaseActivity as resolved for this
		// subclass: 0 is APP, 1 is F, 2 is AS.
		return (Class<T>) GenericClasses.resolveRawArguments(ContentBaseActivity.class, this)[index];
	}

	public F frag;

	@Override
	protected int getLayoutId() {
		return hasDrawer() ? R.layout.activity_basic_content_with_drawer : R.layout.activity_basic_content;
	}

	@SuppressWarnings("unchecked")
	protected F getNewFragment() {
		try {
			// F needs an accessible no-argument constructor; reflection failures are rethrown
			// unchecked.
			return (F) _getBasicActivityGenericType(1).newInstance();
		}
		catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void initContentLayout() {
		super.initContentLayout();
		initFragment();
	}

	protected void initFragment() {
		FragmentManager fragManager = getSupportFragmentManager();

		// Looking up by tag first reuses the fragment the manager restored after recreation, so a
		// second copy is not added.
		frag = (F) fragManager.findFragmentByTag("frag");

		if (frag == null) {
			frag = getNewFragment();
			if (frag != null) {
				FragmentTransaction t = fragManager.beginTransaction();
				t.add(R.id.container, frag, "frag");
				// Commit is scheduled rather than immediate, so the fragment may not be attached
				// yet when this returns.
				t.commit();
			}
		}
	}

	@Override
	public boolean isFinishingOrDestroyed() {
		return false;
	}

	@Override
	protected void onConsentDialogClosed() {
		if (isFinishing())
			return;

		frag.onConsentDialogClosed();
	}

	@Override protected void onDestroy() {
		frag = null;
		super.onDestroy();
	}

	@Override
	public void onDrawerItemSelected(int position) {
		super.onDrawerItemSelected(position);

		if (frag != null)
			frag.onDrawerItemSelected(position);
	}

	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Skipped when already initialised, so onInitFinished is not repeated for a fragment that
		// is still initialised.
		if (frag != null && ! frag.initialised)
			frag.onInitFinished();
	}
}
