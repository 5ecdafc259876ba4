package net.vrallev.android.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for android-task's TaskExecutor: runs each task on its own thread and hands the result
 * to the @TaskResult method of the activity or fragment it was started for, on the UI thread.
 */
public final class TaskExecutor
{
	private static final TaskExecutor instance = new TaskExecutor();

	private final Map<Integer, Task<?>> tasks = new ConcurrentHashMap<Integer, Task<?>>();
	private final AtomicInteger keys = new AtomicInteger();
	private final Handler ui = new Handler(Looper.getMainLooper());

	public static TaskExecutor getInstance()
	{
		return instance;
	}

	public Task<?> getTask(int key)
	{
		return tasks.get(key);
	}

	public int execute(Task<?> task, Activity activity)
	{
		task.activity = activity;
		return start(task, activity);
	}

	public int execute(Task<?> task, Fragment fragment)
	{
		task.fragment = fragment;
		return start(task, fragment);
	}

	private int start(final Task<?> task, final Object target)
	{
		final int key = keys.incrementAndGet();
		task.key = key;
		tasks.put(key, task);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Object result = task.execute();
				ui.post(new Runnable()
				{
					@Override
					public void run()
					{
						tasks.remove(key);
						if (!task.isCancelled())
						{
							// The result goes only to the same activity or fragment object that
							// was passed to execute. In this stub, an instance recreated after a
							// configuration change never receives it, unlike android-task, which
							// hands the result to the new instance.
							deliver(target, result, task);
						}
					}
				});
			}
		}).start();
		return key;
	}

	private static void deliver(Object target, Object result, Task<?> task)
	{
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
		{
			for (Method method : type.getDeclaredMethods())
			{
				Class<?>[] params = method.getParameterTypes();
				if (method.isAnnotationPresent(TaskResult.class) && params.length == 2 && params[1].isInstance(task)
						&& (result == null || params[0].isInstance(result)))
				{
					try
					{
						method.setAccessible(true);
						method.invoke(target, result, task);
					} catch (Exception e)
					{
						throw new IllegalStateException(e);
					}
					return;
				}
			}
		}
	}
}
