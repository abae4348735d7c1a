package com.neffos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the vendor ROM's key-listener interface (an AIDL interface of that ROM's framework,
 * absent from the stock SDK), so DynamicReceiver compiles. The window manager calls powerPress()
 * through the binder when the power key is pressed. On the vendor ROM the framework's own class is
 * loaded instead of this one.
 */
public interface ITPKeyListener extends IInterface {

    void powerPress() throws RemoteException;

    abstract class Stub extends Binder implements ITPKeyListener {
        private static final String DESCRIPTOR = "com.neffos.ITPKeyListener";
        static final int TRANSACTION_powerPress = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_powerPress) {
                data.enforceInterface(DESCRIPTOR);
                powerPress();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
