/*
 * Defines a one-call Binder contract that runs from the service back to the client. The client
 * subclasses Stub and passes it through IV3MobilePlusCommand.registerCallback. The service then
 * calls remoteCallbackCommand on the Proxy it gets, which parcels the token and one int and
 * transacts synchronously. Stub.onTransact checks the token and hands the int to the client's
 * implementation.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the V3MobilePlus service sends commands back to the caller.
 */
public interface IV3MobileRemoteCallBack extends IInterface
{

    public abstract class Stub extends Binder implements IV3MobileRemoteCallBack
    {

        /**
         * Differs from the command interface's token, so enforceInterface rejects a transaction
         * meant for that interface and queryLocalInterface does not match its objects.
         */
        private static final String DESCRIPTOR = "com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack";
        static final int TRANSACTION_remoteCallbackCommand = 1;

        /**
         * Returns null for a null binder, the local callback object when it is in the same
         * process, and otherwise a Proxy.
         */
        public static IV3MobileRemoteCallBack asInterface(IBinder ibinder)
        {
            if (ibinder == null)
            {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
            if (iinterface != null && (iinterface instanceof IV3MobileRemoteCallBack))
            {
                return (IV3MobileRemoteCallBack)iinterface;
            } else
            {
                return new Proxy(ibinder);
            }
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            boolean result = true;
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    break;
                case TRANSACTION_remoteCallbackCommand:
                    data.enforceInterface(DESCRIPTOR);
                    // The int is the only argument; writeNoException then lets the service's
                    // readException return normally.
                    remoteCallbackCommand(data.readInt());
                    reply.writeNoException();
                    break;
                default:
                    result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return result;
        }

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }


        private static class Proxy implements IV3MobileRemoteCallBack
        {
            private IBinder mRemote;

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Flags are 0, so the service's calling thread blocks until the client's
             * implementation returns. readException rethrows any exception the client wrote.
             */
            public void remoteCallbackCommand(int actionCode)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(actionCode);
                    mRemote.transact(TRANSACTION_remoteCallbackCommand, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

    public abstract void remoteCallbackCommand(int actionCode)
        throws RemoteException;
}
