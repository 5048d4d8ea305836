package com.melnolia.crickets.cricketssounds.insectssounds;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind so that a client in the same process can reach the
 * service itself.
 */
public class LocalBinder<T> extends Binder {

  private final T service;

  public LocalBinder(T service) {
    this.service = service;
  }

  public T getService() { return service; }
}
