package com.meldavex.jet;

/**
 * The surface create and destroy events decide when resuming is allowed.
 */
public interface ISurfaceViewEventHandler  {

  public void setPerFrameCallback(PerFrameProcessCallback callback);

  public void onPauseRequested();

  // 再開可能を検知
  public void onSurfaceCreated();
  // 再開禁止を検知
  public void onSurfaceDestroyed();

}
