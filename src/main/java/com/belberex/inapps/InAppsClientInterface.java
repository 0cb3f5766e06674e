/*
 * Receives the result of a store purchase or query.
 */
package com.belberex.inapps;

public interface InAppsClientInterface {

    void onInAppsResponse(InAppsOperation operation);
}
