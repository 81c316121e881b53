/*
 * Routes system and app broadcasts to the WfcConnectivityTLS singleton. A loaded SIM or a finished
 * boot triggers simSwapCheck, an absent SIM triggers cleanup, and two app actions fire the
 * web-sheet timer and the entitlement-state handler. Broadcasts that arrive before the singleton
 * exists are dropped.
 */
package com.lge.wfcconnectivity.telus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lge.wfcsupport.CommonConfig;

public class EnablerReceiver extends BroadcastReceiver {
	private static boolean sDEBUG = CommonConfig.sDEBUG;

	@Override
	public void onReceive(Context context, Intent intent) {

		if(intent == null || context == null){
			WfcLog.d("Receiver Error non intent and non context");
			return;
		}
		if(sDEBUG)
			WfcLog.i("action = " + intent.getAction());
		String action = intent.getAction();
		WfcConnectivityTLS service;
		service = WfcConnectivityTLS.getInstance();
		if (service == null) {
			WfcLog.e("No WfcConnectivityTLS");
			return;
		}

		if("android.intent.action.SIM_STATE_CHANGED".equals(action)){
			String sim_state = intent.getStringExtra("ss");
			// SIM states other than LOADED and ABSENT are ignored.
			if ("LOADED".equals(sim_state)) {
				if(sDEBUG)
					WfcLog.d("SIM_STATE_CHANGED : "+ sim_state);
				service.simSwapCheck();
			}else if ("ABSENT".equals(sim_state)) {
				if(sDEBUG)
					WfcLog.d("SIM_STATE_CHANGED : "+ sim_state);
				service.cleanup();
			}
		} else if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
			service.simSwapCheck();
		} else if ("com.lge.wfcconnectivity.action.WFC_WEBSHEET_TIMER".equals(action)) {
			service.webSheetTimerExpired();
		} else if ("com.lge.wfcservice.action.WFC_GET_ENTILEMENTS_STATE".equals(action)) {
			service.OnGetEntitlementsStateProcess();
		}

		return;
	}

}
