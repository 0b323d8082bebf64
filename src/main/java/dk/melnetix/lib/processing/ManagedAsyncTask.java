package dk.melnetix.lib.processing;

import android.os.AsyncTask;

/**
 * AsyncTask subclass, which is used by the AsyncTaskManager.
 * The class notifies the AsyncTaskManager when the task finishes or is cancelled.
 *
 * @param <Params>   The kind of parameters passed to doInBackground
 * @param <Progress> The kind of progress information passed for progress updates
 * @param <Result>   The return type of doInBackground
 */
public abstract class ManagedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Set by executeManaged and handed to AsyncTask.execute once the manager starts this task.
     */
    private Params[] params;

    /**
     * Notifies the AsyncTaskManager singleton about task finished
     *
     * @param result Task result
     */
    protected void onPostExecute(Result result) {
        // Reports before super so the manager can start the next queued task as soon as this one
        // is done.
        AsyncTaskManager.getInstance().taskFinished(this);
        super.onPostExecute(result);
    }

    /**
     * Notifies the AsyncTaskManager singleton about task cancelled
     */
    @Override
    protected void onCancelled() {
        AsyncTaskManager.getInstance().taskCancelled(this);
        super.onCancelled();
    }

    /**
     * Ask the manager to execute this task
     *
     * @param params Task execution parameters
     */
    public void executeManaged(Params... params) {
        // Must be stored before taskReady, because the manager may call execute() within that same
        // call when a slot is free.
        this.params = params;
        AsyncTaskManager.getInstance().taskReady(this);
    }

    /**
     * Ask the ManagedAsyncTask to actually execute the parent task method, using the last parameters passed to executeManaged
     */
    public void execute() {
        // params is null if executeManaged was never called.
        execute(params);
    }
}
