/*
 * Lazily created singleton that holds one pending screen-capture promise, so the React method that
 * starts a capture and the service that finishes it can settle the same promise.
 */
package com.dratalin.hulizhushou.reactpackage;

import com.facebook.react.bridge.Promise;

public class PromiseManager {
  // Promise
  private Promise capturePromise;
  private static PromiseManager instance;

  // 私有构造函数
  private PromiseManager() {}

  public static PromiseManager getInstance() {
    if (instance == null) {
      instance = new PromiseManager();
    }
    return instance;
  }

  public Promise getCapturePromise() {
    return  capturePromise;
  }

  public Promise setCapturePromise(Promise promise) {
    this.capturePromise = promise;
    return promise;
  }
}
