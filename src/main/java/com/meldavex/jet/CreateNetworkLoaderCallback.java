/*
 * Receives the request id and result Bundle of a finished network load.
 */
package com.meldavex.jet;

import android.os.Bundle;

public interface CreateNetworkLoaderCallback {
  public void onNetworkLoaded(int requestId, Bundle bundle);
}
