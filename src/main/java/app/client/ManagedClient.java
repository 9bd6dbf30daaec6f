/*
 * A Client with an added release method.
 */
package app.client;

import api.Client;

public interface ManagedClient extends Client {
    void release();
}
