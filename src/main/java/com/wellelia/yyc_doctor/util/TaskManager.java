/*
 * Holds one eagerly created instance that carries a boolean flag callers set and read, plus a
 * static check of whether any running task belongs to this app.
 */
package com.wellelia.yyc_doctor.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Title: TaskManager
 * Description: 任务管理
 *
 */
public class TaskManager {
	/**
	 * Created when the class loads, so getInstance needs no locking.
	 */
	private static final TaskManager taskManager = new TaskManager();
	/**
	 * 订单界面是否打开
	 */
	private boolean isOrderDetailActivityRunning = false;
	private TaskManager() {
	}

	public static TaskManager getInstance() {
		return taskManager;
	}

	/**
	 * 订单界面是否打开
	 * @return
	 */
	public boolean isOrderDetailActivityRunning() {
		return isOrderDetailActivityRunning;
	}
	public void setIsOrderDetailActivityRunning(boolean is) {
		this.isOrderDetailActivityRunning = is;
	}
	
	/**
	 * 
	 * @param context
	 * @return true表示应用在运行中
	 */
	public static boolean isAppRunning(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at up to 100 tasks; a task counts as this app's if either its top or its base
		// activity has this app's package name.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
		boolean isAppRunning = false;

		final String MY_PKG_NAME = context.getPackageName();
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info.topActivity.getPackageName().equals(MY_PKG_NAME)
					|| info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {
				isAppRunning = true;
				// find it, break
				break;
			}
		}
		return isAppRunning;
	}
}
