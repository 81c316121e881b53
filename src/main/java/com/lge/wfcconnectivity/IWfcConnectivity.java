/*
 * Hand-written Binder contract for the service's API. Stub is the receiving side: it turns each
 * transaction code into a call on the implementing object and replies with a no-exception header.
 * isProvisioningPending also returns a boolean encoded as an int. A client proxy must use the same
 * descriptor string, transaction codes and argument order, or its calls will be rejected or sent
 * to the wrong method.
 */
package com.lge.wfcconnectivity;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*
 * Aidl File for onBind() interface
 */

public interface IWfcConnectivity extends IInterface {

    public void OnActivationProcess() throws RemoteException;
    public void OnEntitlementProcess() throws RemoteException;
    public void onLocationUpdateProcess() throws RemoteException;
    public void OnDisableProcess() throws RemoteException;
    public void backGroundEntitlement(int method, int status) throws RemoteException;
    public boolean isProvisioningPending() throws RemoteException;
    public void OnGetEntitlementsStateProcess() throws RemoteException;
    public void onTNCReviewProcess() throws RemoteException;
    public void onE911AddressUpdateProcess() throws RemoteException;

    /**
     * Attaching under the descriptor means queryLocalInterface in the same process returns this
     * object itself, so local callers skip parceling.
     */
    public abstract class Stub extends Binder implements IWfcConnectivity {

        public Stub() {
            this.attachInterface(this, "com.lge.wfcconnectivity.IWfcConnectivity");
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Must match the string passed to attachInterface. enforceInterface rejects any parcel
            // whose written interface token differs.
            String descriptor = "com.lge.wfcconnectivity.IWfcConnectivity";
            boolean result;

            switch (code) {
                // Answers descriptor queries without calling enforceInterface, because the caller
                // writes no token for this code.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;

                case TRANSACTION_OnActivationProcess:
                    data.enforceInterface(descriptor);
                    this.OnActivationProcess();
                    reply.writeNoException();
                    result = true;
                    break;

                case TRANSACTION_OnEntitlementProcess:
                    data.enforceInterface(descriptor);
                    this.OnEntitlementProcess();
                    reply.writeNoException();
                    result = true;
                    break;

                case TRANSACTION_onLocationUpdateProcess:
                    data.enforceInterface(descriptor);
                    this.onLocationUpdateProcess();
                    reply.writeNoException();
                    result = true;
                    break;

                case TRANSACTION_OnDisableProcess:
                    data.enforceInterface(descriptor);
                    this.OnDisableProcess();
                    reply.writeNoException();
                    result = true;
                    break;

                case TRANSACTION_backGroundEntitlement:
                    data.enforceInterface(descriptor);
                    // Arguments are read in the order the caller writes them, method then status.
                    // Swapping the reads would silently swap the two values.
                    int method = data.readInt();
                    int status = data.readInt();
                    this.backGroundEntitlement(method, status);
                    reply.writeNoException();
                    result = true;
                    break;

                case TRANSACTION_isProvisioningPending:
                    data.enforceInterface(descriptor);
                    boolean tf = this.isProvisioningPending();
                    reply.writeNoException();
                    // The boolean is sent as 1 or 0 after the no-exception header, so the caller
                    // must call readException before readInt.
                    reply.writeInt(tf ? 1 : 0);
                    result = true;
                    break;

                case TRANSACTION_OnGetEntitlementsStateProcess:
                    data.enforceInterface(descriptor);
                    this.OnGetEntitlementsStateProcess();
                    reply.writeNoException();
                    result = true;
                    break;

                case TRANSACTION_onTNCReviewProcess:
                    data.enforceInterface(descriptor);
                    this.onTNCReviewProcess();
                    reply.writeNoException();
                    result = true;
                    break;

                case TRANSACTION_onE911AddressUpdateProcess:
                    data.enforceInterface(descriptor);
                    this.onE911AddressUpdateProcess();
                    reply.writeNoException();
                    result = true;
                    break;

                // Unknown codes go to Binder.onTransact, which handles framework codes such as
                // ping and dump and returns false for the rest.
                default:
                    result = super.onTransact(code, data, reply, flags);
            }

            return result;
        }
    }

    /**
     * The offsets do not follow the order in which the methods are declared above. For example,
     * OnGetEntitlementsStateProcess is +8 though declared seventh. Keep the codes by value when
     * editing, because both sides depend on them.
     */
    int TRANSACTION_OnActivationProcess = IBinder.FIRST_CALL_TRANSACTION + 0;
    int TRANSACTION_OnEntitlementProcess = IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_onLocationUpdateProcess = IBinder.FIRST_CALL_TRANSACTION + 2;
    int TRANSACTION_OnDisableProcess = IBinder.FIRST_CALL_TRANSACTION + 3;
    int TRANSACTION_backGroundEntitlement = IBinder.FIRST_CALL_TRANSACTION + 4;
    int TRANSACTION_isProvisioningPending = IBinder.FIRST_CALL_TRANSACTION + 5;
    int TRANSACTION_onTNCReviewProcess = IBinder.FIRST_CALL_TRANSACTION + 6;
    int TRANSACTION_onE911AddressUpdateProcess = IBinder.FIRST_CALL_TRANSACTION + 7;
    int TRANSACTION_OnGetEntitlementsStateProcess = IBinder.FIRST_CALL_TRANSACTION + 8;
}
