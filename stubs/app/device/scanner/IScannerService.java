/*
 * Stand-in for the binder interface of a handheld's scanner service (a device, not served by any
 * registry). Only the calls BRItemActivity makes. asInterface gives the service when it runs in
 * this process under its descriptor; a remote service is not reached, and without one it is null.
 */
package device.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScannerService extends IInterface {

    void aDecodeAPIInit() throws RemoteException;

    void aDecodeAPIDeinit() throws RemoteException;

    void aDecodeSetDecodeEnable(int enable) throws RemoteException;

    void aDecodeSetResultType(int resultType) throws RemoteException;

    void aDecodeSetBeepEnable(int enable) throws RemoteException;

    void aDecodeSetTriggerMode(int mode) throws RemoteException;

    void aDecodeGetResult(DecodeResult result) throws RemoteException;

    abstract class Stub extends Binder implements IScannerService {
        private static final String DESCRIPTOR = "device.scanner.IScannerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScannerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IScannerService) ? (IScannerService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
