package com.talvenor.timebalance.utils.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Talks to the Tasker app: picks a task, and runs a task by its name as a broadcast.
 */
public class TaskerIntent extends Intent {
	public static final String TASKER_PACKAGE = "net.dinglisch.android.taskerm";
	public static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
	public static final String ACTION_TASK_SELECT = "net.dinglisch.android.tasker.ACTION_TASK_SELECT";
	public static final String EXTRA_TASK_NAME = "task_name";

	public enum Status { OK, NotInstalled, NoReceiver }

	/**
	 * The broadcast that runs the named task.
	 */
	public TaskerIntent(String taskName) {
		super(ACTION_TASK);
		putExtra(EXTRA_TASK_NAME, taskName);
	}

	/**
	 * Whether Tasker is installed.
	 */
	public static boolean isTaskerInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(TASKER_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The intent that lets the user pick a task; the result's data string is the task's name.
	 */
	public static Intent getTaskSelectIntent() {
		return new Intent(ACTION_TASK_SELECT);
	}

	/**
	 * OK only when Tasker is installed and receives the run broadcast.
	 */
	public static Status getStatus(Context context) {
		if (!isTaskerInstalled(context))
			return Status.NotInstalled;
		if (context.getPackageManager().queryBroadcastReceivers(new Intent(ACTION_TASK), 0).isEmpty())
			return Status.NoReceiver;
		return Status.OK;
	}
}
