/*
 * Base for workers that holds their application context and work parameters; subclasses supply
 * startWork and stopWork.
 */
package unnamed;

import android.content.Context;

import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncWorkerBase {
  public final Context appContext;
  public final WorkerParameters workerParams;
  /**
   * Starts at -256 and is held in an AtomicInteger, so each read and update is atomic.
   */
  public final AtomicInteger stopReason = new AtomicInteger(-256);
  public boolean stopped;

  public abstract WorkFuture stopWork();

  public abstract WorkFuture startWork();

  public AsyncWorkerBase(Context context, WorkerParameters params) {
    appContext = context;
    workerParams = params;
  }
}
