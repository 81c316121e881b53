/*
 * Process-wide cache of the service states that the entitlement server reports. updateState also
 * writes each state to the <TYPE>_STATE setting, where the settings app can read it; isEnabled
 * answers UNKNOWN for a service that no reply has named yet.
 */
package com.lge.wfcconnectivity.telus.data;

import android.content.Context;

import com.lge.wfcsupport.WfcDBSetting;

import java.util.EnumMap;
import java.util.Map;

public class ServiceStatesCache {

    public enum Type { VOWIFI, CONFERENCE, GEOLOC, SMS, IM }

    public enum Status { ENABLED, DISABLED, PENDING, INVALID, ACTIVE, NOT_ACTIVE, UNKNOWN }

    public static class ServiceState {
        public final Type mType;
        public final Status mStatus;

        public ServiceState(Type type, Status status) {
            mType = type;
            mStatus = status;
        }

        @Override
        public String toString() {
            return mType + "=" + mStatus;
        }
    }

    private static final ServiceStatesCache sInstance = new ServiceStatesCache();

    private final Map<Type, Status> mStates = new EnumMap<>(Type.class);

    public static ServiceStatesCache getInstance() {
        return sInstance;
    }

    public synchronized void updateState(ServiceState state, Context context) {
        mStates.put(state.mType, state.mStatus);
        WfcDBSetting.updateString(context, state.mType + "_STATE", state.mStatus.toString());
    }

    public synchronized Status isEnabled(Type type) {
        Status status = mStates.get(type);
        return status == null ? Status.UNKNOWN : status;
    }
}
