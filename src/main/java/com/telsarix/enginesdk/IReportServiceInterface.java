package com.telsarix.enginesdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface: Stub is the service side and Proxy the client side. Both must agree on
 * transaction codes and on the order of values in each parcel.
 */
public interface IReportServiceInterface extends IInterface
{

    public abstract class Stub extends Binder implements IReportServiceInterface
    {

        private static final String DESCRIPTOR = "com.telsarix.enginesdk.IReportServiceInterface";
        static final int TRANSACTION_doCommand = 2;
        static final int TRANSACTION_getSDKVersion = 1;

        /**
         * A null binder gives null. An in-process binder returns the local object directly, so
         * calls skip parcelling; otherwise calls go through a Proxy.
         */
        public static IReportServiceInterface asInterface(IBinder ibinder)
        {
            if (ibinder == null)
            {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
            if (iinterface != null && (iinterface instanceof IReportServiceInterface))
            {
                return (IReportServiceInterface)iinterface;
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
                // The reply is the descriptor string.
                case INTERFACE_TRANSACTION:
                    parcel1.writeString(DESCRIPTOR);
                    break;
                case TRANSACTION_getSDKVersion:
                {
                    // Checks the token written by writeInterfaceToken. A caller using another
                    // descriptor gets a SecurityException.
                    parcel.enforceInterface(DESCRIPTOR);
                    ReportData reportdata;
                    // An int flag of 1 or 0 precedes the optional ReportData, matching what Proxy
                    // writes.
                    if (parcel.readInt() != 0)
                    {
                        reportdata = ReportData.CREATOR.createFromParcel(parcel);
                    } else
                    {
                        reportdata = null;
                    }
                    String s = getSDKVersion(reportdata);
                    // The no-exception header must precede the result, because the client calls
                    // readException before reading the value.
                    parcel1.writeNoException();
                    parcel1.writeString(s);
                    break;
                }
                case TRANSACTION_doCommand:
                {
                    parcel.enforceInterface(DESCRIPTOR);
                    // Read order is engineId, then the flag, then the data. It must match
                    // Proxy.doCommand exactly.
                    int engineId = parcel.readInt();
                    ReportData reportdata = null;
                    if(parcel.readInt() != 0)
                    {
                        reportdata = ReportData.CREATOR.createFromParcel(parcel);
                    }
                    int i1 = doCommand(engineId, reportdata);
                    parcel1.writeNoException();
                    parcel1.writeInt(i1);
                    break;
                }

                default:
                    result = super.onTransact(i, parcel, parcel1, j);
                    break;
            }
            return result;
        }

        /**
         * Registering this object lets queryLocalInterface find it within the same process.
         */
        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }


        private static class Proxy implements IReportServiceInterface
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

            public int doCommand(int engineId, ReportData reportdata)
                throws RemoteException
            {
                // Pooled parcels must be recycled. finally does this even when transact throws.
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(engineId);

                    if (reportdata != null)
                    {
                        parcel.writeInt(1);
                        reportdata.writeToParcel(parcel, 0);
                    } else
                    {
                        parcel.writeInt(0);
                    }
					// Flag 0 makes the call synchronous, so it blocks until the reply arrives.
					mRemote.transact(IReportServiceInterface.Stub.TRANSACTION_doCommand, parcel, parcel1, 0);
                    parcel1.readException();
                    int i = parcel1.readInt();
                    return i;
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public String getSDKVersion(ReportData reportdata)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);

                    if (reportdata != null)
                    {
                        parcel.writeInt(1);
                        reportdata.writeToParcel(parcel, 0);
                    } else
                    {
                        parcel.writeInt(0);
                    }
					mRemote.transact(IReportServiceInterface.Stub.TRANSACTION_getSDKVersion, parcel, parcel1, 0);
                    parcel1.readException();
                    String s = parcel1.readString();
                    return s;
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }
        }

    }

    public abstract int doCommand(int engineId, ReportData reportdata)
        throws RemoteException;

    public abstract String getSDKVersion(ReportData reportdata)
        throws RemoteException;
}
