/*
 * Static helpers that ask ActivityManager and PackageManager about running processes, tasks,
 * services and installed packages. They keep no state between calls. The process returned by
 * getForegroundApp can be passed to getActivityForApp to find the activity at the top of that
 * app's task.
 */
package com.braroria.sdk.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.braroria.sdk.log.SmartLog;

import java.util.Iterator;
import java.util.List;

public class AppChecker {
	
	private static final String TAG = AppChecker.class.getSimpleName();
	
	/**
	 * フォアグランドになっているアプリを取得する
	 * @param ctx
	 * @return アプリの情報
	 */
	public static ActivityManager.RunningAppProcessInfo getForegroundApp(Context ctx) {
		// Returns the first process, in the order the system lists them, whose importance is
		// FOREGROUND or VISIBLE. The result may belong to any package, not only this app. It is
		// null when no process qualifies. Logging this app's own importance has no effect on the
		// result.
		ActivityManager.RunningAppProcessInfo result = null, info = null;

		ActivityManager  activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List <ActivityManager.RunningAppProcessInfo> l = activityManager.getRunningAppProcesses();
		Iterator <ActivityManager.RunningAppProcessInfo> i = l.iterator();
		
		while(i.hasNext() ){
			info = i.next();
			
			if (info.processName.equals(ctx.getPackageName())){
				SmartLog.i(TAG ,"App status : " + info.importance );
			}
			
			if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					|| info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
					){
				result = info;
				break;
			}
		}
		return result;
	}
	
	/**
	 * 指定されたパッケージがすでに起動されているかどうか <br>
	 * 指定されたパッケージが起動されているプロセスがあるかどうかで判断する
	 * @param ctx
	 * @param packageName
	 * @return すでに起動されているとtrue
	 */
	public static boolean isRunning(Context ctx, String packageName){
		// Compares process names to packageName exactly, so a process named "pkg:remote" does not
		// count as a running "pkg".
		ActivityManager.RunningAppProcessInfo info = null;
		ActivityManager  activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List <ActivityManager.RunningAppProcessInfo> l = activityManager.getRunningAppProcesses();
		Iterator <ActivityManager.RunningAppProcessInfo> i = l.iterator();
		
		while(i.hasNext() ){
			info = i.next();
			if (info.processName.equals(packageName)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 *　指定されたプロセスが持っているActivityを調べる
	 * @param ctx
	 * @param target
	 * @return　プロセスが持つActivity　無い場合はnull
	 */
	public static ComponentName getActivityForApp(Context ctx, ActivityManager.RunningAppProcessInfo target){
		// A null target returns null before any query is made. Up to 9999 tasks are requested. The
		// first task whose base activity's package equals the target's process name supplies its
		// top activity. Null is also returned when no task matches.
		ComponentName result = null;
		ActivityManager.RunningTaskInfo info;
		
		if(target == null){
			return null;
		}
		
		ActivityManager  activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List <ActivityManager.RunningTaskInfo> l = activityManager.getRunningTasks(9999);
		Iterator <ActivityManager.RunningTaskInfo> i = l.iterator();
		
		while(i.hasNext() ){
			info = i.next();
			
			if(info.baseActivity.getPackageName().equals(target.processName) ){
				result = info.topActivity;
				break;
			}
		}
		
		return result;
	}

	
	/**
	 * 指定されたサービスがすでに起動されているかどうか チェックする
	 * @param processname
	 * @param ctx
	 * @return サービスが起動されているとtrue
	 */
	public static boolean isRunningService(String processname, Context ctx){
		
		// A null or empty name returns false without querying the system. Otherwise each running
		// service's process name must match exactly.
		if (processname == null || processname.length() == 0){return false;}
		
		ActivityManager activityManager =(ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> l = activityManager.getRunningServices(9999);
		Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
		
		while (i.hasNext()){
			ActivityManager.RunningServiceInfo service = i.next();
			if (service.process.equals(processname)){
				return true; 
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param ctx
	 * @return　アプリがフォアグランドにあるかどうか
	 */
	public static boolean isForeground(Context ctx){
		// Unlike getForegroundApp, only this app's own process counts, and only with VISIBLE or
		// FOREGROUND importance. Any exception during the scan is printed and the method returns
		// false.
		boolean isforground = false;
		ActivityManager.RunningAppProcessInfo info = null;
		
		ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		try{
			List<ActivityManager.RunningAppProcessInfo> l = activityManager.getRunningAppProcesses();
			Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator(); 
			
			while (i.hasNext()){
				info = i.next();
				
				if (info.processName.equals(ctx.getPackageName())){
					SmartLog.i(TAG, ctx.getPackageName() + " App status : " + info.importance);
				}
				
				if((info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE && info.processName.equals(ctx.getPackageName()) )
						|| (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName.equals(ctx.getPackageName()) )){
					isforground = true; 
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return isforground;
	}
	
	/**
	 * アプリがインストールされているかどうか調べる
	 * @param ctx
	 * @param uri
	 * @return アプリが既にインストールされていればtrue
	 */
	public static boolean appInstalledOrNot(Context ctx, String uri) {
	    // uri is used as a package name. A NameNotFoundException means the package is not
	    // installed and returns false. Any other exception reaches the caller.
	    PackageManager pm = ctx.getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed;
	}
}
