/*
 * Retries work with exponentially growing delays. start sets an exact wakeup alarm on elapsed
 * realtime, and when it fires, this receiver, registered by the constructor for its own action,
 * sends the carried Message to the handler. start stops after ten attempts until reset is called.
 */
package com.lge.wfcconnectivity.telus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public class EntitlementRefresher extends BroadcastReceiver {
	private Context mContext;
	private AlarmManager mAlarmManager;
	private Handler mHandler;
	private PendingIntent mPi;
	private String mAction;

	private final int MAX_COUNT = 10;
	private final long INIT_SEC = 10*1000L;
	private long mCurrentDuration = INIT_SEC;
	private int mCount = 0;

	public EntitlementRefresher(Context context, Handler handler, String packageName) {
		mContext = context;
		mHandler = handler;
		if(mAlarmManager == null)
			mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

		mAction = mAction+"."+packageName;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(mAction);
		mContext.registerReceiver(this, intentFilter);
	}

	public void reset() {
		mCurrentDuration = INIT_SEC;
		mCount = 0;
	}

	/**
	 * Example: the first call waits 10 s, then 20, 40 and so on, so the tenth waits 10 s × 2^9 =
	 * 5120 s; the eleventh returns false and schedules nothing.
	 */
	public boolean start(Message msg) {
		WfcLog.d("retry count : "+mCount);
		if(mCount == MAX_COUNT){
			return false;			
		}

		if(mCount != 0)
			mCurrentDuration *= 2;
		mCount++;
		// Cancels any pending alarm so only one retry is outstanding at a time.
		stop();

		setAlarm(msg, mCurrentDuration);

		return true;		
	}

	private void setAlarm(Message msg, long duration) {
		WfcLog.d("msg="+msg.toString()+" duration="+duration);
		Intent i = new Intent(mAction);
		i.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
		i.putExtra("MESSAGE", msg);
		// msg.what is the request code and FLAG_CANCEL_CURRENT is set, so a later alarm with the
		// same what replaces the earlier PendingIntent.
		mPi = PendingIntent.getBroadcast(mContext, msg.what, i, PendingIntent.FLAG_CANCEL_CURRENT);
		mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+duration, mPi);
	}

	public void stop(){		
		WfcLog.i("");

		if(mContext == null)
			return;

		if(mAlarmManager == null)
			mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

		if(mPi != null) {
			WfcLog.i("cancel");
			mAlarmManager.cancel(mPi);
			mPi=null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Message m = intent.getParcelableExtra("MESSAGE");

		//alarm cancel check
		if(mPi == null) {
			WfcLog.e("Already Canceled alarm");
			return;
		}

		if(m != null) {
			WfcLog.d("message : "+m.what);
			mHandler.sendMessage(m);
		}
	}
}
