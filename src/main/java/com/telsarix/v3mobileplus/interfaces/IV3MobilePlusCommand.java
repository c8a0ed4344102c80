/*
 * Defines the Binder contract between a client and the V3MobilePlus service. Stub decodes calls on
 * the service side and Proxy encodes them on the client side. A client passes the IBinder it
 * received to asInterface and calls a method on the returned object. Proxy then writes the
 * interface token and the arguments into a Parcel, transacts synchronously, and reads back the
 * status and any result. Stub.onTransact checks the token, reads the arguments in the same order,
 * calls the service's implementation and writes the status and result back. registerCallback gives
 * the service an IV3MobileRemoteCallBack binder so it can call the client in turn.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the V3MobilePlus service (AppInterfaceService): configuration, callback
 * registration and the control commands of V3MobilePlusCtl.
 */
public interface IV3MobilePlusCommand extends IInterface
{

    /**
     * Service-side base class: a service subclasses it and implements the four abstract methods,
     * and the codes below are the wire contract both sides share.
     */
    public abstract class Stub extends Binder implements IV3MobilePlusCommand
    {

        /**
         * Written first in every Proxy request and checked by enforceInterface, so both sides must
         * hold the identical string; asInterface also uses it for the local-interface lookup.
         */
        private static final String DESCRIPTOR = "com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand";
        /**
         * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION, and must be the same in
         * the client and the service.
         */
        static final int TRANSACTION_doTask = 1;
        static final int TRANSACTION_registerCallback = 2;
        static final int TRANSACTION_unregisterCallback = 3;
        static final int TRANSACTION_setConfig = 4;

        /**
         * Returns null for a null binder and the service object itself when it lives in this
         * process. Otherwise it returns a Proxy that parcels every call.
         */
        public static IV3MobilePlusCommand asInterface(IBinder ibinder)
        {
            if (ibinder == null)
            {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
            // The instanceof test stops a local object registered under this descriptor, but of
            // another type, from being cast.
            if (iinterface != null && (iinterface instanceof IV3MobilePlusCommand))
            {
                return (IV3MobilePlusCommand)iinterface;
            } else
            {
                return new Proxy(ibinder);
            }
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Returns true for each code handled here. Other codes go to Binder.onTransact, which
         * answers the platform's own codes and returns false for unknown ones.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            boolean result = true;
            switch (code)
            {
                // Answers a descriptor query without enforceInterface, since that request carries
                // no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    break;
                case TRANSACTION_doTask:
                {
                    // Consumes the token first, so the next read starts at the first argument. A
                    // wrong token makes enforceInterface throw before doTask is called.
                    data.enforceInterface(DESCRIPTOR);
                    // Read order: cert, command, package name, licence key, as Proxy.doTask writes.
                    String cert = data.readString();
                    int command = data.readInt();
                    String packageName = data.readString();
                    String licKey = data.readString();
                    String response = doTask(cert, command, packageName, licKey);
                    // The status header goes before the result because Proxy.doTask calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(response);
                    break;
                }
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // A null callback sent by Proxy arrives as a null binder, which asInterface
                    // turns into null, so the implementation receives null.
                    registerCallback(IV3MobileRemoteCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IV3MobileRemoteCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_setConfig:
                {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle = null;
                    // Presence flag written by Proxy.setConfig: 0 for a null bundle, nonzero when
                    // a bundle follows. For example, setConfig(null) sends 0 and the
                    // implementation receives null.
                    if (data.readInt() != 0)
                    {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    setConfig(bundle);
                    reply.writeNoException();
                    break;
                }
                default:
                    result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return result;
        }

        public Stub()
        {
            // Registers this object as the local interface for the descriptor, which lets
            // asInterface skip the Proxy in the same process.
            attachInterface(this, DESCRIPTOR);
        }


        /**
         * Client-side wrapper around a remote binder. Each call obtains two Parcels and recycles
         * them in finally, so they return to the pool even when transact or readException throws.
         */
        private static class Proxy implements IV3MobilePlusCommand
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
             * Flags 0 make the call synchronous, so the caller blocks until the service returns.
             * readException rethrows any exception the service wrote in place of the status.
             */
            public String doTask(String cert, int command, String packageName, String licKey)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cert);
                    data.writeInt(command);
                    data.writeString(packageName);
                    data.writeString(licKey);
                    mRemote.transact(TRANSACTION_doTask, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerCallback(IV3MobileRemoteCallBack callback)
                throws RemoteException
            {
                transactCallback(TRANSACTION_registerCallback, callback);
            }

            public void unregisterCallback(IV3MobileRemoteCallBack callback)
                throws RemoteException
            {
                transactCallback(TRANSACTION_unregisterCallback, callback);
            }

            /**
             * Shared body of register and unregister, which differ only in the transaction code; a
             * null callback is written as a null binder.
             */
            private void transactCallback(int code, IV3MobileRemoteCallBack callback)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongBinder passes a live reference to the callback's binder, through
                    // which the service can later call remoteCallbackCommand.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setConfig(Bundle bundle)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag 1 followed by the bundle, or 0 alone, matching the read in
                    // onTransact.
                    if (bundle != null)
                    {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else
                    {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_setConfig, data, reply, 0);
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

    /**
     * Runs a control command (START, STOP, KEEPALIVE) for packageName. The reply is "0" on
     * success, else "code|value".
     */
    public abstract String doTask(String cert, int command, String packageName, String licKey)
        throws RemoteException;

    /**
     * Receives the callback binder the service may later invoke; it is null when the client sent
     * none.
     */
    public abstract void registerCallback(IV3MobileRemoteCallBack callback)
        throws RemoteException;

    public abstract void unregisterCallback(IV3MobileRemoteCallBack callback)
        throws RemoteException;

    /**
     * The bundle reaches the implementation as null when the client passed null.
     */
    public abstract void setConfig(Bundle bundle)
        throws RemoteException;
}
