/*
 * Persists TaskInfo records as JSON strings in one named preferences file through PrefUtils, each
 * under the task's query key. The key itself is not written into the JSON: parseTaskInfo restores
 * it from the preference entry, so saveTaskInfo relies on taskInfo.key being set. getNoShowTasks
 * keeps only entries still flagged unshown, which is what AskTaskManager polls; getAllTasks
 * returns every entry that parses. Both read methods return null instead of throwing if the scan
 * fails.
 */
package com.pelvevik.autorun.server.task;

import android.content.Context;
import android.text.TextUtils;

import app.download.AppInfo;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public class TaskInfoStore
{
	/**
	 * Values of TaskInfo.taskShow; AskTaskManager switches a task to STATUS_SHOWN once its final
	 * state has been toasted.
	 */
	public static final int STATUS_UNSHOWN = 0;
	public static final int STATUS_SHOWN = 1;
	private static final String TAG = "com.pelvevik.autorun.server.task.b";
	private static final String PREF_FILE_NAME = "save_task_file";
	public static class TaskInfo {
		/**
		 * 任务类型
		 */
		public String taskType;
		/**
		 * 游戏id
		 */
		public String gameId;
		/**
		 * 游戏名称
		 */
		public String gameName;
		/**
		 * 游戏图片
		 */
		public String gameImage;
		/**
		 * 下载地址
		 */
		public String downloadUrl;
		/**
		 * 查询详情的key
		 */
		public String key;
		
		/**
		 * 任务状态
		 */
		public int taskState;
		
		/**
		 * 是否弹窗
		 * {@link TaskInfoStore#STATUS_UNSHOWN} 
		 * {@link TaskInfoStore#STATUS_SHOWN}
		 */
		public int taskShow;
		
		public TaskInfo(){}
		
		/**
		 * A null appInfo leaves every field at its default, including a null taskType; key is
		 * never set here and must be assigned before saving.
		 */
		public TaskInfo(AppInfo appInfo,String taskType){
			if(appInfo!=null){
				this.gameId=appInfo.id;
				this.gameName=appInfo.name;
				this.downloadUrl=appInfo.downloadUrl;
				this.gameImage=appInfo.iconUrl;
				this.taskType=taskType;
				this.taskState=0;
				this.taskShow=STATUS_UNSHOWN;
			}
		}
	}
	
	private static final String KEY_TASK_TYPE="task_type";
	private static final String KEY_GAME_ID="game_id";
	private static final String KEY_GAME_NAME="game_name";
	private static final String KEY_GAME_IMAGE="game_image";
	private static final String KEY_DOWNLOAD_URL="download_url";
	private static final String KEY_TASK_STATE="task_state";
	private static final String KEY_TASK_SHOW="task_show";
	
	public static void clearTasks(Context context){
		PrefUtils.clear(context, PREF_FILE_NAME);
	}
	
	public static boolean hasTask(Context context,String key){
		return PrefUtils.contains(context, PREF_FILE_NAME, key);
	}

	/**
	 * 查询未弹窗的任务信息
	 * @param context 上下文
	 * @return
	 */
	public static List<TaskInfo> getNoShowTasks(Context context){
		try
		{
			Logger.log(TAG, "getAllNoShowTaskInfo");
			Map<String, ?>  all=PrefUtils.getAll(context, PREF_FILE_NAME);
			List<TaskInfo> list=new ArrayList<TaskInfo>();
			Set<? extends Entry<String, ?>> entrySet=all.entrySet();
			for (Entry<String, ?> entry : entrySet)
			{
				// A non-string value throws ClassCastException, and malformed JSON throws on the
				// next lines; both abort the whole scan, and the method returns null rather than a
				// partial list.
				String jsonStr = (String) entry.getValue();
				if(!TextUtils.isEmpty(jsonStr)){
					JSONObject json=new JSONObject(jsonStr);
					// Unlike a parse error above, a missing field only makes parseTaskInfo return
					// null, and that one entry is skipped.
					TaskInfo task = parseTaskInfo(json, entry.getKey());
					if (task!= null && task.taskShow == STATUS_UNSHOWN)
					{
						list.add(task);
					}
				}
			}
			Logger.log(TAG, "getAllNoShowTaskInfo list.size=" + list.size());
			return list;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 查询所有任务信息
	 * @param context 上下文
	 * @return
	 */
	public static List<TaskInfo> getAllTasks(Context context){
		try
		{
			Logger.log(TAG, "getAllTaskInfo");
			Map<String, ?>  all=PrefUtils.getAll(context, PREF_FILE_NAME);
			List<TaskInfo> list=new ArrayList<TaskInfo>();
			Set<? extends Entry<String, ?>> entrySet=all.entrySet();
			for (Entry<String, ?> entry : entrySet)
			{
				String jsonStr = (String)entry.getValue();
				if(!TextUtils.isEmpty(jsonStr)){
					JSONObject json=new JSONObject(jsonStr);
					TaskInfo task = parseTaskInfo(json, entry.getKey());
					if (task!= null)
					{
						list.add(task);
					}
				}
			}
			Logger.log(TAG, "getAllTaskInfo list.size=" + list.size());
			return list;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 *  移除对应的任务信息
	 * @param context 上下文
	 * @param key 查询详情的key
	 * @return
	 */
	public static boolean removeTask(Context context,String key){
		return PrefUtils.remove(context, PREF_FILE_NAME, key);
	}
	
	public static TaskInfo parseTaskInfo(JSONObject json,String key){
		if(json!=null){
			try
			{
				TaskInfo info=new TaskInfo();
				// Any absent field, or a state or show value that is not an integer, makes a get
				// call throw; the catch turns this into a null result.
				info.gameId=json.getString(KEY_GAME_ID);
				info.gameName=json.getString(KEY_GAME_NAME);
				info.gameImage=json.getString(KEY_GAME_IMAGE);
				info.downloadUrl=json.getString(KEY_DOWNLOAD_URL);
				info.taskType=json.getString(KEY_TASK_TYPE);
				info.taskState=json.getInt(KEY_TASK_STATE);
				info.taskShow=json.getInt(KEY_TASK_SHOW);
				// The preference entry key becomes the task key, which AskTaskManager appends to
				// its query URL.
				info.key=key;
				return info;
			}
			catch (Exception e)
			{
				Logger.log(TAG, "praseToJsonString exception");
				e.printStackTrace();
			}
		}
		return null;
	}
	private static String toJsonString(TaskInfo taskInfo){
		try
		{
			JSONObject json=new JSONObject();
			json.put(KEY_GAME_ID, taskInfo.gameId);
			// Name, image and URL are replaced by empty strings when null so they survive a round
			// trip. gameId and taskType are put as they are; org.json drops a null value, so
			// parseTaskInfo would later reject the entry.
			json.put(KEY_GAME_NAME, taskInfo.gameName != null ? taskInfo.gameName : "");
			json.put(KEY_GAME_IMAGE, taskInfo.gameImage != null ? taskInfo.gameImage : "");
			json.put(KEY_DOWNLOAD_URL, taskInfo.downloadUrl != null ? taskInfo.downloadUrl : "");
			json.put(KEY_TASK_TYPE, taskInfo.taskType);
			json.put(KEY_TASK_STATE, taskInfo.taskState);
			json.put(KEY_TASK_SHOW, taskInfo.taskShow);
			return json.toString();
		}
		catch (Exception e)
		{
			Logger.log(TAG, "praseToJsonString exception");
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 储存任务信息
	 * @param taskInfo 任务信息对象
	 * @return
	 */
	public static boolean saveTaskInfo(Context context,TaskInfo taskInfo){
		Logger.log(TAG, "saveTaskInfo");
		if(taskInfo!=null){
			Logger.log(TAG, "saveTaskInfo 1111");
			String content= toJsonString(taskInfo);
			if(!TextUtils.isEmpty(content)){
				// Returns whatever PrefUtils.put reports; a null task or an empty serialized form
				// gives false without writing.
				return PrefUtils.put(context, PREF_FILE_NAME, taskInfo.key, content);
			}else{
				Logger.log(TAG, "saveTaskInfo: content is null");
			}
		}else{
			Logger.log(TAG, "saveTaskInfo is null");
		}
		return false;
	}
}
