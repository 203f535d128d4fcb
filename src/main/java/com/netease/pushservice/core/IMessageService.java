/*
 * Defines the Binder contract between the app and the push message service, with both ends of its
 * transport. A caller turns the service's IBinder into an IMessageService with Stub.asInterface.
 * Across processes, each call goes through Proxy, which writes an interface token and the
 * arguments into a Parcel in a fixed order and transacts it under a method code. On the service
 * side, Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * subclass's method. Both ends must agree on every code and on every argument order.
 */
package com.netease.pushservice.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder interface of the push message service, written by hand in the form the aidl tool gives
 * for:
 * <pre>
 * interface IMessageService {
 *     boolean isConnected();
 *     void register(String id, String domain, String productKey, String productVersion, in Map msgMap);
 *     void bindAccount(String id, String account, String domain, String productKey, String productVersion,
 *             String signature, String nonce, String expireTime, boolean isAlarm, in Map msgMap);
 *     void cancelBind(String id, String domain, String uid);
 *     void sendMessage(String id, String domain, in Map msgMap);
 *     void reportInfo(String id, String domain, in Map msgMap);
 * }
 * </pre>
 * The first argument of every request is the message id the reply broadcast carries.
 */
public interface IMessageService extends IInterface {

    boolean isConnected() throws RemoteException;

    void register(String id, String domain, String productKey, String productVersion, Map msgMap)
            throws RemoteException;

    void bindAccount(String id, String account, String domain, String productKey, String productVersion, String signature,
                     String nonce, String expireTime, boolean isAlarm, Map msgMap) throws RemoteException;

    void cancelBind(String id, String domain, String uid) throws RemoteException;

    void sendMessage(String id, String domain, Map msgMap) throws RemoteException;

    void reportInfo(String id, String domain, Map msgMap) throws RemoteException;

    /**
     * Local-side implementation base; a service returns a subclass from onBind.
     */
    public static abstract class Stub extends Binder implements IMessageService {

        /**
         * Proxy writes this string as the interface token and onTransact checks it with
         * enforceInterface. It is also the key under which queryLocalInterface finds a Stub in the
         * same process.
         */
        private static final String DESCRIPTOR = "com.netease.pushservice.core.IMessageService";

        /**
         * Each code is the method's position after FIRST_CALL_TRANSACTION, and Proxy and
         * onTransact share these codes. Reordering or inserting a method renumbers the codes, and
         * both ends must then change together.
         */
        static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_bindAccount = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_cancelBind = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_reportInfo = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it within
            // the same process, so asInterface skips the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself when the service runs in this process, else a Proxy.
         */
        public static IMessageService asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy that would fail on its first call.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMessageService) {
                return (IMessageService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Maps in the parcel are read with this class's loader, so the classes of their values
            // can be found on the service side.
            ClassLoader cl = getClass().getClassLoader();
            switch (code) {
                // This is the Binder framework's query for an object's interface name, answered
                // without a token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isConnected: {
                    // enforceInterface throws a SecurityException when the caller's token is not
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isConnected();
                    // The no-exception header must come before the result, because Proxy's
                    // readException consumes it first. The boolean travels as an int, 1 or 0.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_register: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments from left to right, so these reads take id, domain,
                    // productKey and productVersion in the order Proxy.register wrote them, and
                    // then the map.
                    this.register(data.readString(), data.readString(), data.readString(), data.readString(),
                            data.readHashMap(cl));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_bindAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    // The reads take eight strings, from id to expireTime, then isAlarm as an int
                    // (nonzero means true), then the map. This matches the write order in
                    // Proxy.bindAccount.
                    this.bindAccount(data.readString(), data.readString(), data.readString(), data.readString(),
                            data.readString(), data.readString(), data.readString(), data.readString(),
                            data.readInt() != 0, data.readHashMap(cl));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelBind: {
                    data.enforceInterface(DESCRIPTOR);
                    this.cancelBind(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendMessage(data.readString(), data.readString(), data.readHashMap(cl));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    this.reportInfo(data.readString(), data.readString(), data.readHashMap(cl));
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code goes to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Remote side: writes each call into a Parcel and transacts it.
         */
        private static class Proxy implements IMessageService {

            /**
             * The service's binder as it was received. Every call of this proxy transacts on it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this proxy, so callers that compare binders see
                // the service's object.
                return mRemote;
            }

            /**
             * With flags 0 the transaction is synchronous and blocks until the service replies.
             * readException rethrows an exception that the service side wrote into the reply. The
             * data parcel is recycled here whether or not the call succeeds, so callers must not
             * touch it afterwards. The reply stays with the caller, who recycles it.
             */
            private void call(int code, Parcel data, Parcel reply) throws RemoteException {
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                }
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                // The token goes first in every request, where enforceInterface expects it.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    call(TRANSACTION_isConnected, obtain(), reply);
                    // The result follows the exception header that call() already consumed.
                    // Nonzero means connected.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void register(String id, String domain, String productKey, String productVersion, Map msgMap)
                    throws RemoteException {
                // obtain() has already written the token. From here the field order must match the
                // reads in onTransact.
                Parcel data = obtain();
                data.writeString(id);
                data.writeString(domain);
                data.writeString(productKey);
                data.writeString(productVersion);
                data.writeMap(msgMap);
                send(TRANSACTION_register, data);
            }

            @Override
            public void bindAccount(String id, String account, String domain, String productKey, String productVersion,
                                    String signature, String nonce, String expireTime, boolean isAlarm,
                                    Map msgMap) throws RemoteException {
                Parcel data = obtain();
                data.writeString(id);
                data.writeString(account);
                data.writeString(domain);
                data.writeString(productKey);
                data.writeString(productVersion);
                data.writeString(signature);
                data.writeString(nonce);
                data.writeString(expireTime);
                // Written as an int because the service side reads it with readInt() != 0.
                data.writeInt(isAlarm ? 1 : 0);
                data.writeMap(msgMap);
                send(TRANSACTION_bindAccount, data);
            }

            @Override
            public void cancelBind(String id, String domain, String uid) throws RemoteException {
                Parcel data = obtain();
                data.writeString(id);
                data.writeString(domain);
                data.writeString(uid);
                send(TRANSACTION_cancelBind, data);
            }

            @Override
            public void sendMessage(String id, String domain, Map msgMap) throws RemoteException {
                Parcel data = obtain();
                data.writeString(id);
                data.writeString(domain);
                data.writeMap(msgMap);
                send(TRANSACTION_sendMessage, data);
            }

            @Override
            public void reportInfo(String id, String domain, Map msgMap) throws RemoteException {
                Parcel data = obtain();
                data.writeString(id);
                data.writeString(domain);
                data.writeMap(msgMap);
                send(TRANSACTION_reportInfo, data);
            }

            /**
             * For the void methods the reply carries only the exception status. It is recycled
             * once call() has read that status.
             */
            private void send(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    call(code, data, reply);
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
