/*
 * Routes system and application broadcasts to the WfcConnectivityGlobal instance. SIM loaded and
 * boot completion trigger a SIM swap check, and SIM absence triggers cleanup. The device group,
 * provisioning timer and web sheet timer actions pass on their extras or their expiry.
 */
package com.lge.wfcconnectivity.att;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lge.wfcsupport.CommonConfig;

public class EnablerReceiver extends BroadcastReceiver {

	private static boolean sDEBUG = CommonConfig.sDEBUG;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || context == null) {
			WfcLog.d("Receiver Error non intent and non context");
			return;
		}

		if (sDEBUG) WfcLog.i("action = " + intent.getAction());
		String sim_state = null;
		String dev_group = null;
		boolean isFirst = false;

		String action = intent.getAction();

		final WfcConnectivityGlobal service;

		// If that instance has not been created yet, the broadcast is dropped, not queued.
		service = WfcConnectivityGlobal.getInstance();
		if (service == null) {
			WfcLog.e("No WfcConnectivityGlobal");
			return;
		}

		if( "android.intent.action.SIM_STATE_CHANGED".equals(action) ) {
			// SIM states other than LOADED and ABSENT are ignored, as are actions not matched
			// below.
			sim_state = intent.getStringExtra("ss");

			if( "LOADED".equals(sim_state) ) {
				if (sDEBUG) WfcLog.d("SIM_STATE_CHANGED : " + sim_state);
				service.simSwapCheck();
			}
			else if( "ABSENT".equals(sim_state) ) {
				if (sDEBUG) WfcLog.d("SIM_STATE_CHANGED : " + sim_state);
				service.cleanup();
			}
		}
		else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			service.simSwapCheck();
		} else if("com.lge.wfcservice.action.UPDATE_DEVICE_GROUP".equals(action) ) {
			dev_group = intent.getStringExtra("dev_group");
			service.setDeviceGroup(dev_group);
		} else if("com.lge.wfcservice.action.WFC_PROVISION_TIMER".equals(action)) {
			// A missing state extra counts as false.
			isFirst = intent.getBooleanExtra("state", false);
			service.ProcessProvisionedCheck(isFirst);
		} else if( "com.lge.wfcconnectivity.action.WFC_WEBSHEET_TIMER".equals(action) ) {
			service.webSheetTimerExpired();
		}
	}
}
