/*
 * Posts and removes status-bar notifications for a stored Activity. When tapped, a notification
 * opens an activity named by its class string. Each notification is keyed by the caller's id, so
 * showNotification and cancelNotification must use the same nid to act on the same entry.
 */
package com.zenletix.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

public class NotificationExtend {

	/**
	 * Used both as the builder's context and to reach NotificationManager, so it must be set
	 * before any call.
	 */
	private Activity context = null;

	public NotificationExtend(Activity context) {
		this.context = context;
	}
	
	// 在通知栏显示通知信息
	public void showNotification(int nid, String title, int icon,
			String text, String ticker, String activityClass) {
		
		// 通知构建器
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		mBuilder.setSmallIcon(icon); // 设置图标
		mBuilder.setContentTitle(title); // 设置标题
		mBuilder.setContentText(text); // 设置内容
		mBuilder.setTicker(ticker); // 出现在Ticker(滚动窗口)上的信息
		mBuilder.setAutoCancel(true); // 点击状态栏条目后，自动从状态中删除条目
		mBuilder.setWhen(System.currentTimeMillis());
		// Class.forName needs a fully qualified class name. If the name is unknown, the exception
		// is caught and printed, and no notification is posted.
		try 
		{
			// 额外信息的意图
			Intent notificationIntent = new Intent(context, Class.forName(activityClass));
			// With SINGLE_TOP, an instance already on top of the task receives the intent again
			// instead of a new copy being stacked.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent from an
		    // earlier call and updates it instead of creating another.
		    PendingIntent pendingIntent = PendingIntent.getActivity(context,0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    mBuilder.setContentIntent(pendingIntent); //设置点击后的动作
			
			Notification notification = mBuilder.getNotification();
			// 效果"正在运行"
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// Ongoing plus no-clear keeps the entry through "clear all". The auto-cancel set above
			// still removes it when tapped.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			// 显示通知灯
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// 默认通知灯效果
			notification.defaults = Notification.DEFAULT_LIGHTS;
			// 设置通知指示灯
			notification.ledARGB = Color.BLUE;
			// 设置notification的flags = FLAG_SHOW_LIGHTS，ledOnMS指定通知灯亮的毫秒数，ledOffMS指定通知灯暗的毫秒数
			notification.ledOnMS = 5000;
		    // 通过通知管理器发送通知
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
			// Posting again with an nid already shown replaces that notification instead of adding
			// a second one.
			notificationManager.notify(nid, notification);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	    
	}
	
	/**
	 * Removes whatever was posted under nid. An id with nothing showing is simply ignored by the
	 * manager.
	 */
	public void cancelNotification(int nid) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
		notificationManager.cancel(nid);
	}

}
