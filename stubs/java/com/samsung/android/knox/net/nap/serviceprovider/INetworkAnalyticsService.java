// Stand-in for the Samsung Knox SDK, which cannot be had here.
package com.samsung.android.knox.net.nap.serviceprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface INetworkAnalyticsService extends IInterface {
    void onDataAvailable(String profileName, List<String> data) throws RemoteException;

    int onActivateProfile(String profileName, int profileSpecName, String config)
            throws RemoteException;

    int onDeactivateProfile(String profileName, int profileSpecName) throws RemoteException;

    /**
     * Lacks onTransact, unlike an AIDL Stub, so incoming calls aren't dispatched.
     */
    public static abstract class Stub extends Binder implements INetworkAnalyticsService {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
