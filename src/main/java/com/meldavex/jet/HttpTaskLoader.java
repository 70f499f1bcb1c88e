/*
 * Loader callbacks that build one HttpTaskLoader2 per loader id from the stored context and the
 * given args. When a load finishes, they log its timings and sizes and pass the status, bytes and
 * lengths to native code through JetJniLib.networkFinished. Nothing is kept between loads, so
 * reset has no work to do.
 */
package com.meldavex.jet;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

public class HttpTaskLoader implements LoaderManager.LoaderCallbacks<byte[]> {

  private Context context = null;

  public HttpTaskLoader(Context context) {
    this.context = context;
  }

  @Override
  public Loader<byte[]> onCreateLoader(int id, Bundle args) {
    return new HttpTaskLoader2(this.context, id, args);
  }
  
  @Override
  public void onLoadFinished(Loader<byte[]> loader, byte[] data) {
    // The cast relies on onCreateLoader having built every loader these callbacks manage.
    HttpTaskLoader2 task = (HttpTaskLoader2)loader;

    LogWrap.debug("HttpTaskLoader[" + task.getRequestId() + "]", "finished");

    LogWrap.debug("HttpTaskLoader", " url  : " + task.getUrlString());
    LogWrap.debug("HttpTaskLoader", " id   : " + task.getRequestId());
    LogWrap.debug("HttpTaskLoader", " res  : " + task.getResponseCode());
    LogWrap.debug("HttpTaskLoader", " time : " + task.getConnectElapsed());
    LogWrap.debug("HttpTaskLoader", "  netowk : " + task.getReadElapsed());
    LogWrap.debug("HttpTaskLoader", "  file   : " + task.getDecodeElapsed());
    LogWrap.debug("HttpTaskLoader", "  data   : " + task.getProcessElapsed());
    LogWrap.debug("HttpTaskLoader", "  path   : " + task.getPathString());
    // Logs the bytes actually delivered next to the length the loader reports.
    LogWrap.debug("HttpTaskLoader", " size : " + data.length + " " + task.getContentLength());

    try {
      // An exception from the native call is caught and logged with the request id, so it does not
      // escape this callback.
      JetJniLib.networkFinished(task.getId(), task.getResponseCode(), task.getConnectElapsed(), data, task.getContentLength(), task.getBytesReceived());
    } catch (Exception ex) {
      LogWrap.error("HttpTaskLoader[" + task.getRequestId() + "]", ex.getMessage());
    }

  }

  @Override
  public void onLoaderReset(Loader<byte[]> loader) {
  }

}
