/*
 * Runs a task on a new background thread and delivers its result on the main thread. execute marks
 * the optional SDKContext as pending, so a second call on the same context gets RET_BUSY until the
 * worker finishes. The worker runs the task, waits on the optional prerequisite's latch and clears
 * the pending flag. It then posts the result to done through a main-looper Handler, with the value
 * carried in the message's what field.
 */
package com.telsarix.enginesdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.CountDownLatch;

class PendingTaskThread
{
	interface TaskRunnable
	{
		int execute();
		void done(int result);
	}

	private void releaseContextPending(@Nullable SDKContext context)
	{
		if (context != null) context.setStatePending(false);
	}

	private boolean setContextPending(@Nullable SDKContext context)
	{
		if (context != null)
		{
			if (context.isPending()) return false;
			context.setStatePending(true);
		}

		return true;
	}

	private void waitTask(PrePendingTask task)
	{
		if (task == null) return;

		CountDownLatch lock = task.getLock();
		if (lock == null || lock.getCount() == 0) return;

		try
		{
			lock.await();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	protected int execute(@Nullable final SDKContext sdkContext, @NonNull final TaskRunnable taskRunnable, @Nullable final PrePendingTask prePendingTask)
	{
		int result;

		if (taskRunnable == null)
		{
			throw new IllegalArgumentException("Input Parameter error.");
		}

		if (!setContextPending(sdkContext))
		{
			// Already pending task
			result = SDKResultCode.RET_BUSY;
		}
		else
		{
			try
			{
				final Handler doneHandler = new Handler(Looper.getMainLooper())
				{
					@Override
					public void handleMessage(Message msg)
					{
						taskRunnable.done(msg.what);
					}
				};

				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						int ret = taskRunnable.execute();
						waitTask(prePendingTask);
						// The flag is cleared before done is posted, so done can start a new task
						// on the same context without getting RET_BUSY.
						releaseContextPending(sdkContext);
						doneHandler.sendEmptyMessage(ret);
					}
				};

				thread.start();
				result = SDKResultCode.RET_PENDING;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				// Undoing the flag here keeps the context from staying busy when thread setup
				// fails.
				releaseContextPending(sdkContext);
				result = SDKResultCode.RET_INTERNAL_ERROR;
			}
		}

		return result;
	}

}
