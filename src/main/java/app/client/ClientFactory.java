/*
 * Base for factories that build an api Client from a context, a looper, a typed array holder, an
 * options object and the connection success and failure listeners.
 */
package app.client;

import common.TypedArrayHolder;

import api.Client;
import api.ConnectionCallbacks;
import api.ConnectionFailedListener;

import app.morph.ClientFactoryBase;

import android.content.Context;
import android.os.Looper;

public abstract class ClientFactory extends ClientFactoryBase {
    public abstract Client createClient(Context context, Looper looper, TypedArrayHolder typedArrayHolder, Object obj, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener);
}
