/*
 * Receiving side of IWfcConnectivity. Each call is logged and forwarded to the method with the
 * same name on the WfcConnectivityManager singleton, so the actual logic lives in the manager.
 * Remote calls arrive on Binder threads, and the manager's methods are called directly on those
 * threads, not through the main handler. If no manager exists, void calls do nothing and
 * isProvisioningPending reports false.
 */
package com.lge.wfcconnectivity;

/*
 ** this class is connect from Binded Service(Activation UI)
 */

public class WfcConnectivityImpl extends IWfcConnectivity.Stub {
    
    private static WfcConnectivityImpl sWfcConnImpl = null;

    /**
     * The private constructor forces use of getInstance. onCreate here only writes a log line.
     */
    private WfcConnectivityImpl() {
        onCreate();
    }
    
    public void onCreate() {
        WfcLog.i("");
    }
    
    /**
     * Creates the instance on the first call and returns the same one afterwards.
     * WfcConnectivity.onCreate makes that first call before any client can bind.
     */
    public static WfcConnectivityImpl getInstance() {
        if( sWfcConnImpl == null ) {
            sWfcConnImpl = new WfcConnectivityImpl();
        }
        return sWfcConnImpl;
    }
    
    public void OnActivationProcess() {
        WfcLog.i("");
        
        WfcConnectivityManager mgrWfcCon = WfcConnectivityManager.getInstance();
        if(mgrWfcCon != null)
        mgrWfcCon.OnActivationProcess();
    }

    public void OnEntitlementProcess() {
        WfcLog.i("");
        
        WfcConnectivityManager mgrWfcCon = WfcConnectivityManager.getInstance();
        if(mgrWfcCon != null)
        mgrWfcCon.OnEntitlementProcess();
    }

    public void onLocationUpdateProcess() {
        WfcLog.i("");
        
        WfcConnectivityManager mgrWfcCon = WfcConnectivityManager.getInstance();
        if(mgrWfcCon != null)
        mgrWfcCon.onLocationUpdateProcess();
    }

    public void OnDisableProcess() {
        WfcLog.i("");
        
        WfcConnectivityManager mgrWfcCon = WfcConnectivityManager.getInstance();
        if(mgrWfcCon != null)
        mgrWfcCon.OnDisableProcess();
    }

    /**
     * method and status are passed on exactly as read from the parcel, with no range check.
     */
    public void backGroundEntitlement(int method, int status) {
        WfcLog.i("");
        
        WfcConnectivityManager mgrWfcCon = WfcConnectivityManager.getInstance();
        if(mgrWfcCon != null)
        mgrWfcCon.backGroundEntitlement(method, status);
    }

    public boolean isProvisioningPending() {
        WfcLog.i("");
        
        WfcConnectivityManager mgrWfcCon = WfcConnectivityManager.getInstance();
        // Starts as false so that a missing manager reads as "not pending" to the remote caller.
        boolean pendingstate = false;
        if(mgrWfcCon != null)
        pendingstate = mgrWfcCon.isProvisioningPending();
        
        return pendingstate;
    }
    
    public void OnGetEntitlementsStateProcess(){
        WfcLog.i("");
        
        WfcConnectivityManager mgrWfcCon = WfcConnectivityManager.getInstance();
        if(mgrWfcCon != null)
        mgrWfcCon.OnGetEntitlementsStateProcess();
    }
    
    public void onTNCReviewProcess(){
        WfcLog.i("");
        
        WfcConnectivityManager mgrWfcCon = WfcConnectivityManager.getInstance();
        if(mgrWfcCon != null)
        mgrWfcCon.onTNCReviewProcess();
    }
    
    public void onE911AddressUpdateProcess(){
        WfcLog.i("");

        WfcConnectivityManager mgrWfcCon = WfcConnectivityManager.getInstance();
        if(mgrWfcCon != null)
        mgrWfcCon.onE911AddressUpdateProcess();
    }
}
