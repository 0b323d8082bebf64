/*
 * Queues tasks and starts them in arrival order, only while fewer than MAX_CONCURRENT_TASK_COUNT
 * are running. taskReady appends to the ready list and tries to start the head; taskFinished and
 * taskCancelled drop the task from both collections and, if it had been running, try to start the
 * next. Each try starts at most one task.
 */
package dk.melnetix.lib.processing;

import dk.melnetix.lib.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton for keeping track of, and managing, running async tasks
 *
 */
public class AsyncTaskManager {

    private static final String logTag = "AsyncTaskManager";

    /**
     * With three tasks running, a fourth taskReady call leaves that task waiting in readyTasks
     * until a running task finishes or is cancelled.
     */
    public static final int MAX_CONCURRENT_TASK_COUNT = 3;

    /**
     * Created lazily by getInstance on its first call.
     */
    public static AsyncTaskManager instance;

    private List<ManagedAsyncTask<?, ?, ?>> readyTasks;
    private Set<ManagedAsyncTask<?, ?, ?>> runningTasks;

    private AsyncTaskManager() {
        readyTasks = Collections.synchronizedList(new ArrayList<ManagedAsyncTask<?, ?, ?>>());
        runningTasks = Collections.synchronizedSet(new HashSet<ManagedAsyncTask<?, ?, ?>>());
    }

    public void taskCancelled(ManagedAsyncTask<?, ?, ?> task) {
        Log.d(logTag, "Task cancelled: " + task.getClass());
        removeTask(task);
    }

    public void taskFinished(ManagedAsyncTask<?, ?, ?> task) {
        Log.d(logTag, "Task finished: " + task.getClass());
        removeTask(task);
    }

    private void removeTask(ManagedAsyncTask<?, ?, ?> task) {
        // A task may be in either collection, so both are tried; removing an absent task is
        // harmless.
        if (readyTasks.remove(task)) {
            Log.d(logTag, "Removed task from list of ready tasks");
        }
        boolean taskRemoved = runningTasks.remove(task);
        if (taskRemoved) {
            Log.d(logTag, "Removed task from list of running tasks");
        }

        // Only a removed running task frees a slot, so cancelling a task that was still waiting
        // starts nothing new.
        if (taskRemoved) {
            checkAndRunNextTask();
        }
    }

    private void checkAndRunNextTask() {
        if (runningTasks.size() < MAX_CONCURRENT_TASK_COUNT && readyTasks.size() > 0) {
            // Taking index 0 gives first-ready, first-run order.
            ManagedAsyncTask<?, ?, ?> nextPendingTask = readyTasks.remove(0);
            runningTasks.add(nextPendingTask);
            Log.d(logTag, "Executing task " + nextPendingTask.getClass());
            // The task is added to runningTasks before execute, so a fast finish still finds it
            // there to remove.
            nextPendingTask.execute();
        }
        Log.d(logTag, "Current running task count: " + runningTasks.size());
        Log.d(logTag, "Current ready task count:   " + readyTasks.size());
    }

    public void taskReady(ManagedAsyncTask<?, ?, ?> task) {
        Log.d(logTag, "Task ready: " + task.getClass());
        readyTasks.add(task);

        checkAndRunNextTask();
    }

    public static AsyncTaskManager getInstance() {
        if (instance == null) {
            instance = new AsyncTaskManager();
        }
        return instance;
    }
}
