/*
 * Keeps one receiver for screen-on, screen-off and unlock broadcasts and relays each to a single
 * listener. init must come first: it stores the context and builds the filter, and without it
 * startListen and stopListen do nothing. setScreenStatusListener may come before or after
 * startListen, because the receiver reads the field on each broadcast.
 */
package com.dravirel.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ScreenUtils {
	
	public interface ScreenStatusListener {
		//亮屏
		public void onScreenOn();
		//锁屏
		public void onScreenOff();
		//解锁
		public void userPresent();
	}
	
	private static ScreenUtils _instance;

	private Context mContext;
	private IntentFilter mScreenStatusFilter = null;
	private ScreenStatusListener mScreenStatusListener = null;

	/**
	 * Created on the first call and reused after that, so a later init replaces the stored context
	 * and filter.
	 */
	public  static ScreenUtils getInstance() {
		if (null == _instance) {
			_instance = new ScreenUtils();
		}
		return _instance;
	}

	public ScreenUtils init(Context context) {
		this.mContext = context;
		mScreenStatusFilter = new IntentFilter();
		mScreenStatusFilter.addAction(Intent.ACTION_SCREEN_ON);
		mScreenStatusFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mScreenStatusFilter.addAction(Intent.ACTION_USER_PRESENT);//解锁
		return this;
	}

	public ScreenUtils setScreenStatusListener(ScreenStatusListener listener){
		mScreenStatusListener = listener;
		return this;
	}
	
	public void startListen(){
		if(mContext != null)
			mContext.registerReceiver(mScreenStatusReceiver, mScreenStatusFilter);
	}
	public void stopListen(){
		if(mContext != null)
			mContext.unregisterReceiver(mScreenStatusReceiver);
	}
	
	/*
	 * 监测锁屏的广播
	 */
	private BroadcastReceiver mScreenStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_SCREEN_ON.equals(action)) { //亮屏
				// With no listener set, the broadcast is dropped without notice; the same holds
				// for the two branches below.
				if (mScreenStatusListener != null) {
					mScreenStatusListener.onScreenOn();
				}


			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) { //锁屏
				if (mScreenStatusListener != null) {
					mScreenStatusListener.onScreenOff();
				}
			}else if (Intent.ACTION_USER_PRESENT.equals(action)) { //解锁
				if (mScreenStatusListener != null) {
					mScreenStatusListener.userPresent();
				}
			}
		}
		
	};
	
	

}
