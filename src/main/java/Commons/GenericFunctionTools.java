package Commons;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.ProgressMonitor;

/**
 * Base of the batch tasks. A subclass picks its work in call() from the number of
 * callableParameters and ends with super.call(). Tasks are queued in a Callable[]; when every slot
 * is filled the batch runs on CommonUtils.nb_of_processors_to_use threads and the slots are emptied.
 */
public class GenericFunctionTools implements Callable<Object> {

    /** Set when the user cancels a monitor; long loops test it and return. */
    public static volatile boolean cancel = false;
    public static boolean verbose_mode = false;
    /** Prints the duration of every batch. */
    public boolean show_time = false;
    public Object[] callableParameters = null;
    private final ArrayList<ProgressMonitor> monitors = new ArrayList<ProgressMonitor>();
    /**
     * Only the calling thread adds to this list, after invokeAll returns.
     */
    private ArrayList outputs = new ArrayList();

    public GenericFunctionTools() {
    }

    public void setCallableParameters(Object... parameters) {
        callableParameters = parameters;
    }

    public Object call() {
        return null;
    }

    /** A null monitor is ignored. Attaching a monitor starts a new run, so cancel is cleared. */
    public void addAvancementListener(ProgressMonitor monitor) {
        if (monitor != null) monitors.add(monitor);
        cancel = false;
    }

    public void fireProgress(int percent) {
        // For example, 120 is shown as 100 and -5 as 0.
        int clamped = Math.max(0, Math.min(100, percent));
        if (verbose_mode) System.out.println(clamped + "%");
        for (ProgressMonitor m : monitors) {
            m.setProgress(clamped);
            // Any cancelled monitor sets the shared flag. Only addAvancementListener clears it.
            if (m.isCanceled()) cancel = true;
        }
    }

    /** Called from pool threads and in headless runs, so it only prints. */
    public void fireError(String message) {
        System.err.println(message);
    }

    /** Queues task; runs the batch and discards its outputs once the array is full. */
    public Callable[] addCallableAndExecuteIfFull(Callable[] callables, Callable task) {
        return add(callables, task, false);
    }

    /** Queues task; runs the batch and keeps its outputs once the array is full. */
    public Callable[] addCallableOrExecuteIfFullAndSaveOutput(Callable[] callables, Callable task) {
        return add(callables, task, true);
    }

    /** Runs the tasks still queued, discarding their outputs. */
    public void finalize(Callable[] callables) {
        execute(callables, false);
    }

    /** Runs the tasks still queued and keeps their outputs. */
    public ArrayList finalizeAndGetOutPut(Callable[] callables) {
        execute(callables, true);
        return outputs;
    }

    /** Hands over the outputs kept since the last purge, in submission order; the next run starts a new list. */
    public ArrayList getCallableOutputs() {
        ArrayList out = outputs;
        outputs = new ArrayList();
        return out;
    }

    public void purgeCallableOutputs() {
        outputs = new ArrayList();
    }

    /** Empties the slots and the kept outputs. */
    public void resetCallable(Callable[] callables) {
        Arrays.fill(callables, null);
        purgeCallableOutputs();
    }

    public Callable[] createEmptyCallable(int size) {
        // There is at least one slot, so a size of 0 or less still gives a usable queue.
        return new Callable[Math.max(1, size)];
    }

    /** Reuses callables, emptied, when it already has the requested size. */
    public Callable[] createEmptyCallable(Callable[] callables, int size) {
        if (callables == null || callables.length != Math.max(1, size)) return createEmptyCallable(size);
        Arrays.fill(callables, null);
        return callables;
    }

    private Callable[] add(Callable[] callables, Callable task, boolean save) {
        // An empty array cannot queue anything, so the task runs alone at once.
        if (callables.length == 0) {
            execute(new Callable[]{task}, save);
            return callables;
        }
        int free = Arrays.asList(callables).indexOf(null);
        // A full array is a batch left unrun. It runs first, and slot 0 then takes the task.
        if (free < 0) {
            execute(callables, save);
            free = 0;
        }
        callables[free] = task;
        // The task that fills the last slot triggers the run, leaving the array empty for the next
        // tasks.
        if (!Arrays.asList(callables).contains(null)) execute(callables, save);
        return callables;
    }

    /**
     * Runs the queued tasks on a pool of its own (tasks may start nested batches) and empties the
     * slots. A task that throws is reported and leaves null as its output, so indexes stay aligned.
     */
    private void execute(Callable[] callables, boolean save) {
        ArrayList<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
        for (Callable c : callables) {
            if (c != null) tasks.add(c);
        }
        // Slots are cleared before the run, so the array can be reused even if the run fails.
        Arrays.fill(callables, null);
        if (tasks.isEmpty()) return;
        long start = System.currentTimeMillis();
        // Never more threads than tasks, and at least 1 even when nb_of_processors_to_use is 0 or
        // less.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(tasks.size(), CommonUtils.nb_of_processors_to_use)));
        List<Future<Object>> futures = new ArrayList<Future<Object>>();
        try {
            // invokeAll blocks until every task has finished and returns the futures in task
            // order.
            futures = pool.invokeAll(tasks);
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and futures stays empty, so every output is null.
            Thread.currentThread().interrupt();
        } finally {
            // The pool is shut down in every case so that its threads end.
            pool.shutdown();
        }
        for (int i = 0; i < tasks.size(); i++) {
            Object out = null;
            try {
                if (i < futures.size()) out = futures.get(i).get();
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                (e instanceof ExecutionException ? e.getCause() : e).printStackTrace(new PrintWriter(sw));
                fireError("\nError:\n" + sw);
            }
            if (save) outputs.add(out);
        }
        if (show_time) System.out.println(tasks.size() + " tasks done in " + (System.currentTimeMillis() - start) + " ms");
    }
}
