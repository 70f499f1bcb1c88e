package com.meldavex.jet;

/**
 * The activity's pause, resume and destroy, passed on to the game surface.
 */
public interface ISurfaceViewEventHandler  {

  public void setPerFrameCallback(PerFrameProcessCallback callback);

  public void onDestroy();

  public void onPause();

  public void onResume();

}
