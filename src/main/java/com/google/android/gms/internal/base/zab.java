/*
 * Routes incoming Binder transactions to one of two handler methods chosen by classId. The
 * constructor registers the object under its descriptor, so asBinder and the attached interface
 * both resolve to this same instance. Subclasses must supply zaa and may override zza, which
 * otherwise refuses every code by returning false.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zab extends Binder implements IInterface {
    public final int classId;

    public zab(int classId, String descriptor) {
        this.classId = classId;
        // Attaching the interface here lets a same-process queryLocalInterface with this
        // descriptor return this object directly instead of a proxy.
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public boolean zza(int code, Parcel data, Parcel reply) {
        return false;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (this.classId) {
            case 0:
                // Codes above the last user call transaction are offered to the base handler first
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    // An ordinary code needs a parcel that starts with this interface's token;
                    // enforceInterface throws SecurityException otherwise, before any handler
                    // reads the data.
                    data.enforceInterface(getInterfaceDescriptor());
                }
                return zaa(code, data, reply);
            case 1:
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                return zza(code, data, reply);
            // Any other classId gets only Binder's built-in handling, so neither zaa nor zza is
            // reached.
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    public abstract boolean zaa(int code, Parcel data, Parcel reply);
}
