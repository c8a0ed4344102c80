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

        private static final String DESCRIPTOR = "com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack";
        static final int TRANSACTION_remoteCallbackCommand = 1;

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

        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            boolean result = true;
            switch (i)
            {
                case INTERFACE_TRANSACTION:
                    parcel1.writeString(DESCRIPTOR);
                    break;
                case TRANSACTION_remoteCallbackCommand:
                    parcel.enforceInterface(DESCRIPTOR);
                    remoteCallbackCommand(parcel.readInt());
                    parcel1.writeNoException();
                    break;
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

            public void remoteCallbackCommand(int actionCode)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(actionCode);
                    mRemote.transact(TRANSACTION_remoteCallbackCommand, parcel, parcel1, 0);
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

    public abstract void remoteCallbackCommand(int actionCode)
        throws RemoteException;
}
