/*
 * Keeps two parallel lists, of Activity objects and of their names, as a page stack behind a
 * lazily created shared instance. An activity's id is its 1-based position in the list, so closing
 * one shifts the ids of all later entries down. exit() finishes and removes every entry from the
 * end.
 */
package libs;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * 这是一个单例类
 * 
 */
public class SysApplication extends Application {

	private List<Activity> mList = new LinkedList<Activity>();	//页面栈
	private List<String> mList_name = new LinkedList<String>();	//页面栈的名字
	private static SysApplication instance;

	private SysApplication() {
	}

	// 单例模式中获取唯一的SysApplication实例
	public static synchronized SysApplication getInstance() {
		if (null == instance) {
			instance = new SysApplication();
		}
		return instance;

	}

	// 添加Activity到容器中
	public void addActivity(Activity activity,String activity_name) {
		mList.add(activity);
		// Both lists grow together, so index i in one always pairs with index i in the other.
		mList_name.add(activity_name);
	}

	public void getActivityId(Activity  activity){


	}

	//获取栈中Activity的数量
	public int getActivitySize(Activity  activity){

		// The parameter is ignored; the result is simply the stack size.
		return mList.size();
	}
	//通过Activity的id获取对应的Activity
	public Activity getActivity(int activityId){
		// Id 1 maps to index 0; an id below 1 or above the size throws IndexOutOfBoundsException.
		Activity activity=mList.get(activityId-1);
		return activity;
	}

	//通过Activity的id关闭制定Activity
	public boolean closeActivity(int activityId){

		Activity activity=mList.get(activityId-1);
		if(activity!=null){
			try {
				activity.finish();
				// After removal later ids shift, e.g. closing id 2 of three entries makes the
				// former id 3 become id 2.
				mList.remove(activityId-1);
				mList_name.remove(activityId-1);
				// If finish() throws, the removals are skipped, the entry stays in both lists, and
				// false is returned.
				return true;
			}catch (Exception e){
			}
		}

		return false;
	}


	public void exit() {
		// Walking from the end means each removal does not shift the indices still to be visited.
		for (int i=mList.size()-1;i>=0;i--) {
			Activity activity=mList.get(i);
			mList.remove(i);
			mList_name.remove(i);
			if(activity!=null) {
				try {
					activity.finish();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}
}
