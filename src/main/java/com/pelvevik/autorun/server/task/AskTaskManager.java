/*
 * Polls a server on a background thread for the outcome of stored tasks that have not been shown
 * yet. When the server reports a final state for a matching task, the result is written back
 * through TaskInfoStore and a toast is posted on the supplied Handler. start stores the context
 * and handler, sets running and launches the thread unless one is already active. destroy clears
 * both flags so the loop exits at its next check, and drops the singleton. Between passes the loop
 * sleeps 30 s if nothing was pending and 5 s if it handled tasks, with a 1 s pause between
 * individual requests.
 */
package com.pelvevik.autorun.server.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.server.task.TaskInfoStore.TaskInfo;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;

import java.util.List;

import org.json.JSONObject;

public class AskTaskManager
{
	private static final String TAG = "com.pelvevik.autorun.server.task.a";
	/**
	 * Thirty seconds is the wait after a pass that found no unshown task; a pass that handled at
	 * least one task waits five seconds instead.
	 */
	public static final int POLL_INTERVAL = 1000 * 30;
	private Context context;
	private volatile boolean running;
	private Handler handler;
	private Thread taskThread = null;
	/**
	 * Starts true and is set false just before the poll thread starts; the loop checks it on every
	 * pass, so either this becoming true or running becoming false ends the thread.
	 */
	private volatile boolean stopped = true;

	private static volatile AskTaskManager instance = new AskTaskManager();

	private AskTaskManager()
	{
		reset();
	}

	public static AskTaskManager getInstance()
	{
		// Double-checked creation matters after destroy sets the instance to null: the next call
		// builds a fresh manager whose flags are reset by the constructor.
		if (instance == null)
		{
			synchronized (AskTaskManager.class)
			{
				if (instance == null)
				{
					instance = new AskTaskManager();
				}
			}
		}
		return instance;
	}

	private void reset()
	{
		running = false;
		taskThread = null;
		stopped = true;
	}

	private void showToast(final TaskInfo taskInfo, final boolean succ, final String failMessage)
	{
		Logger.log(TAG, "showToast, taskInfo.taskType=" + taskInfo.taskType + ",succ=" + succ);
		// The context is read now, so the posted runnable keeps the one current at post time even
		// if destroy later clears the field. Only install tasks show a toast, with the server's
		// failure message appended on failure.
		final Context ctx = context;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					Logger.log(TAG, "showToast Runnable()");
					if (ctx != null && "install".equals(taskInfo.taskType))
					{
						Logger.log(TAG, "showToast install type");
						if (succ)
						{
							Toast.makeText(ctx, taskInfo.gameName + "已开始安装", Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(ctx, taskInfo.gameName + "安装失败," + failMessage, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
		else
		{
			Logger.log(TAG, "showToast mHandler == null");
		}
	}

	private void startGetTaskThread()
	{
		// Keeps a second poll thread from starting when start is called again while one is still
		// active.
		if (taskThread != null && !stopped)
		{
			Logger.log(TAG, "GetTaskThread running already");
			return;
		}

		Logger.log(TAG, "startGetTaskThread");
		taskThread = new Thread(new Runnable()
		{
			public void run()
			{
				while (running)
				{
					if (stopped)
					{
						break;
					}
					int sleep = POLL_INTERVAL;
					try
					{
						Logger.log(TAG, "AskTaskManager running");
						List<TaskInfo> taskList = TaskInfoStore.getNoShowTasks(context);
						if (taskList != null && taskList.size() > 0)
						{
							Logger.log(TAG, "还没有轮询处理的任务:size=" + taskList.size());
							for (int i = 0; i < taskList.size(); i++)
							{
								// Any task in the list lowers the later wait to five seconds, so
								// newly finished tasks are picked up sooner.
								sleep = 1000 * 5;
								TaskInfo taskInfo = taskList.get(i);
								Logger.log(TAG, "开始轮询处理的任务:i=" + i + " ,gameName" + taskInfo.gameName);
								String url = AppConstants.getBaseUrl() + AppConstants.GET_TASK_INFO_API + taskInfo.key;
								Logger.log(TAG, "get task url=" + url);
								try
								{
								final String jsonStr = NetworkUtils.readContent(NetworkUtils.request(url));
								Logger.log(TAG, "task data="+jsonStr);
								if (jsonStr != null)
								{
									JSONObject jsonObject = new JSONObject(jsonStr);
									// A response without a code makes getString throw; the inner
									// catch skips just this task for this pass.
									String code = jsonObject.getString("code");
									if ("200".equals(code))
									{
										JSONObject data = JsonUtils.getJsonObject("data", jsonObject);
										String taskId = JsonUtils.getString("task_id", data);
										String task_cmd = JsonUtils.getString("task_cmd", data);
										int state = JsonUtils.getInt("state", data);
										Logger.log(TAG, "get Task succ：taskId=" + taskId + " ,task_cmd=" + task_cmd + " ,state=" + state);
										// The server result applies only when its task_cmd equals
										// the stored task type; otherwise the task stays unshown
										// and is queried again.
										if (taskInfo.taskType.equals(task_cmd))
										{
											// State 2 means failure and state 3 success. Both
											// store taskState 0 or 1, mark the task shown, toast
											// it and save it, so it drops out of the next
											// getNoShowTasks result; any other state leaves it
											// pending.
											if (2 == state)
											{
												int fcode = JsonUtils.getInt("fcode", data);
												String fmsg = JsonUtils.getString("fmsg", data);
												taskInfo.taskState = 0;
												taskInfo.taskShow = TaskInfoStore.STATUS_SHOWN;
												showToast(taskInfo, false, fmsg);
												TaskInfoStore.saveTaskInfo(context, taskInfo);
											}
											else if (3 == state)
											{
												taskInfo.taskState = 1;
												taskInfo.taskShow = TaskInfoStore.STATUS_SHOWN;
												showToast(taskInfo, true, "");
												TaskInfoStore.saveTaskInfo(context, taskInfo);
											}
										}
										else
										{
											Logger.log(TAG, "get Task succ，but task_cmd not same");
										}
									}
								}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								// An interrupt during the one-second pause is caught by the outer
								// catch, which ends the rest of this pass early.
								if (running && !stopped)
								{
									//稍微停顿下，避免请求过于紧凑
									Thread.sleep(1000);
									continue;
								}
								else
								{
									break;
								}

							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					try
					{
						Thread.sleep(sleep);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				Logger.log(TAG, "get Task Thread end");
			}
		});
		stopped = false;
		taskThread.start();

	}

	public void destroy()
	{
		try
		{
			context = null;
			running = false;
			taskThread = null;
			stopped = true;
			// Clearing the singleton means the next getInstance call builds a new manager, which
			// needs start again before it polls.
			instance = null;
			Logger.log(TAG, "AskTaskManager destroy");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public boolean isRunning()
	{
		return running && !stopped;
	}

	/**
	 * The handler must belong to a thread with a Looper, since toasts are posted through it.
	 */
	public void start(Context context, Handler handler)
	{
		this.context = context;
		this.running = true;
		this.handler = handler;
		startGetTaskThread();
	}
	static class TaskRef
	{
		String type;
		String key;
	}
}
