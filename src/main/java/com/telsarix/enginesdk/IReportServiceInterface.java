/*
 * Defines a two-call Binder interface and its marshalling. A caller gets an implementation through
 * Stub.asInterface, which returns the local object when the binder lives in the same process and
 * otherwise wraps the binder in Proxy. Proxy writes each call into a Parcel and sends it with
 * transact. On the service side, Stub.onTransact reads the same layout back, calls the abstract
 * method a subclass implements, and writes the result into the reply. The Parcel layouts in Proxy
 * and onTransact must stay field-for-field identical, and each transaction code must be the same
 * on both ends.
 */
package com.telsarix.enginesdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReportServiceInterface extends IInterface
{

    public abstract class Stub extends Binder implements IReportServiceInterface
    {

        private static final String DESCRIPTOR = "com.telsarix.enginesdk.IReportServiceInterface";
        /**
         * Both ends dispatch on these exact values, so the caller and the service must agree on
         * the numbers.
         */
        static final int TRANSACTION_doCommand = 2;
        static final int TRANSACTION_getSDKVersion = 1;

        public static IReportServiceInterface asInterface(IBinder ibinder)
        {
            if (ibinder == null)
            {
                return null;
            }
            // queryLocalInterface finds an object only if attachInterface registered it under this
            // descriptor in this process, so a same-process caller skips parceling entirely.
            IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
            if (iinterface != null && (iinterface instanceof IReportServiceInterface))
            {
                return (IReportServiceInterface)iinterface;
            } else
            {
                // A binder from another process yields a Proxy that marshals every call.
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
                // The reply is the descriptor string.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    break;
                case TRANSACTION_getSDKVersion:
                {
                    // enforceInterface checks the interface token that Proxy wrote first, and
                    // throws if it does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    ReportData reportdata;
                    // A leading int says whether a ReportData follows: non-zero means one was
                    // written, and zero means the caller passed null, which then reaches
                    // getSDKVersion as null.
                    if (data.readInt() != 0)
                    {
                        reportdata = ReportData.CREATOR.createFromParcel(data);
                    } else
                    {
                        reportdata = null;
                    }
                    String version = getSDKVersion(reportdata);
                    // writeNoException must come before the result, because Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeString(version);
                    break;
                }
                case TRANSACTION_doCommand:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order is the command, then the flag, then the report data. It must match
                    // Proxy.doCommand exactly.
                    int command = data.readInt();
                    ReportData reportdata = null;
                    if(data.readInt() != 0)
                    {
                        reportdata = ReportData.CREATOR.createFromParcel(data);
                    }
                    int commandResult = doCommand(command, reportdata);
                    reply.writeNoException();
                    reply.writeInt(commandResult);
                    break;
                }

                default:
                    // Binder.onTransact handles the platform's standard codes and returns false
                    // for codes it does not recognise.
                    result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return result;
        }

        public Stub()
        {
            // Registering this object under DESCRIPTOR is what lets asInterface hand it back
            // directly to same-process callers.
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

            public int doCommand(int command, ReportData reportdata)
                throws RemoteException
            {
                // Both parcels come from the platform pool and are returned in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Layout is the token, the command, a presence flag (1 or 0), and then the
                    // ReportData only when the flag is 1. onTransact reads the fields in this
                    // order.
                    data.writeInt(command);

                    if (reportdata != null)
                    {
                        data.writeInt(1);
                        reportdata.writeToParcel(data, 0);
                    } else
                    {
                        data.writeInt(0);
                    }
					// Flags of 0 make this a blocking call that waits for the reply.
					mRemote.transact(IReportServiceInterface.Stub.TRANSACTION_doCommand, data, reply, 0);
                    // readException rethrows an exception that the service side reported;
                    // otherwise the next int is the command's result.
                    reply.readException();
                    return reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public String getSDKVersion(ReportData reportdata)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // This uses the same presence-flag scheme as doCommand but has no command int,
                    // so the ReportData, if any, follows the token and flag directly.
                    if (reportdata != null)
                    {
                        data.writeInt(1);
                        reportdata.writeToParcel(data, 0);
                    } else
                    {
                        data.writeInt(0);
                    }
					mRemote.transact(IReportServiceInterface.Stub.TRANSACTION_getSDKVersion, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

    public abstract int doCommand(int command, ReportData reportdata)
        throws RemoteException;

    public abstract String getSDKVersion(ReportData reportdata)
        throws RemoteException;
}
