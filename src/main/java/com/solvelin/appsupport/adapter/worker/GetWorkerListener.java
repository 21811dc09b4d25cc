/*
 * Gives access to a WorkerThread through one getter.
 */
package com.solvelin.appsupport.adapter.worker;

public interface GetWorkerListener {
    WorkerThread getWorker();
}
