/*
 * Declares one way to start an AsyncTask with its typed arguments.
 */
package com.mitano.maoerduo.myzxing.common.executor;

import android.os.AsyncTask;

public interface AsyncTaskExecInterface {
  <T> void execute(AsyncTask<T, ?, ?> task, T... args);
}
