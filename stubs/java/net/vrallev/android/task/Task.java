package net.vrallev.android.task;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * STAND-IN for android-task's Task, which no registry serves (the Evernote SDK's sign-in runs on
 * it): work that TaskExecutor runs off the UI thread for an activity or fragment.
 */
public abstract class Task<RESULT>
{
	volatile Activity activity;
	volatile Fragment fragment;
	volatile int key;
	private volatile boolean cancelled;

	protected abstract RESULT execute();

	protected Activity getActivity()
	{
		return fragment != null ? fragment.getActivity() : activity;
	}

	protected Fragment getFragment()
	{
		return fragment;
	}

	/** The key that TaskExecutor.execute returned for this task */
	public int getKey()
	{
		return key;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void cancel()
	{
		cancelled = true;
	}
}
