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

    public abstract class Stub extends Binder implements IV3MobilePlusCommand
    {

        private static final String DESCRIPTOR = "com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand";
        static final int TRANSACTION_doTask = 1;
        static final int TRANSACTION_registerCallback = 2;
        static final int TRANSACTION_unregisterCallback = 3;
        static final int TRANSACTION_setConfig = 4;

        public static IV3MobilePlusCommand asInterface(IBinder ibinder)
        {
            if (ibinder == null)
            {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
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

        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            boolean result = true;
            switch (i)
            {
                case INTERFACE_TRANSACTION:
                    parcel1.writeString(DESCRIPTOR);
                    break;
                case TRANSACTION_doTask:
                {
                    parcel.enforceInterface(DESCRIPTOR);
                    // Read order: cert, command, package name, licence key, as Proxy.doTask writes.
                    String cert = parcel.readString();
                    int command = parcel.readInt();
                    String packageName = parcel.readString();
                    String licKey = parcel.readString();
                    String s = doTask(cert, command, packageName, licKey);
                    parcel1.writeNoException();
                    parcel1.writeString(s);
                    break;
                }
                case TRANSACTION_registerCallback:
                    parcel.enforceInterface(DESCRIPTOR);
                    registerCallback(IV3MobileRemoteCallBack.Stub.asInterface(parcel.readStrongBinder()));
                    parcel1.writeNoException();
                    break;
                case TRANSACTION_unregisterCallback:
                    parcel.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IV3MobileRemoteCallBack.Stub.asInterface(parcel.readStrongBinder()));
                    parcel1.writeNoException();
                    break;
                case TRANSACTION_setConfig:
                {
                    parcel.enforceInterface(DESCRIPTOR);
                    Bundle bundle = null;
                    if (parcel.readInt() != 0)
                    {
                        bundle = Bundle.CREATOR.createFromParcel(parcel);
                    }
                    setConfig(bundle);
                    parcel1.writeNoException();
                    break;
                }
                default:
                    result = super.onTransact(i, parcel, parcel1, j);
                    break;
            }
            return result;
        }

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }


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

            public String doTask(String cert, int command, String packageName, String licKey)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(cert);
                    parcel.writeInt(command);
                    parcel.writeString(packageName);
                    parcel.writeString(licKey);
                    mRemote.transact(TRANSACTION_doTask, parcel, parcel1, 0);
                    parcel1.readException();
                    return parcel1.readString();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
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

            private void transactCallback(int code, IV3MobileRemoteCallBack callback)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(code, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void setConfig(Bundle bundle)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null)
                    {
                        parcel.writeInt(1);
                        bundle.writeToParcel(parcel, 0);
                    } else
                    {
                        parcel.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_setConfig, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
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

    public abstract void registerCallback(IV3MobileRemoteCallBack callback)
        throws RemoteException;

    public abstract void unregisterCallback(IV3MobileRemoteCallBack callback)
        throws RemoteException;

    public abstract void setConfig(Bundle bundle)
        throws RemoteException;
}
