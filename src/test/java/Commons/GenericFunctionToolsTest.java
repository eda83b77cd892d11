/*
 * Checks the batching helper that fills an array of Callable slots, runs the batch once the array
 * is full, and runs what is left on finalize. One test sets the shared processor count and shows
 * that results come back in submission order, with a failed task as null. The other wires a
 * progress monitor to the static cancel flag and shows how many tasks run before it stops the
 * loop.
 */
package Commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ProgressMonitor;

import org.junit.Test;

public class GenericFunctionToolsTest {

    @Test
    public void batchOutputsStayInSubmissionOrderAndAFailureLeavesNull() {
        // The processor count is a static shared by every test, so it is restored in the finally
        // block.
        int saved = CommonUtils.nb_of_processors_to_use;
        CommonUtils.nb_of_processors_to_use = 2;
        try {
            GenericFunctionTools tools = new GenericFunctionTools();
            Callable[] slots = new Callable[3];
            for (int i = 0; i < 7; i++) {
                final int n = i;
                // Earlier tasks sleep longer, so they finish after later ones.
                slots = tools.addCallableOrExecuteIfFullAndSaveOutput(slots, new Callable<Object>() {
                    public Object call() throws Exception {
                        // Task 0 sleeps 35 ms and task 6 only 5 ms, so tasks finish in the reverse
                        // of their submission order.
                        Thread.sleep(5 * (7 - n));
                        if (n == 3) throw new IllegalStateException("task 3 fails");
                        return n;
                    }
                });
            }
            tools.finalizeAndGetOutPut(slots);
            ArrayList out = tools.getCallableOutputs();
            assertEquals(Arrays.asList(0, 1, 2, null, 4, 5, 6), out);
            // A second read is empty, so reading the outputs also clears them.
            assertTrue(tools.getCallableOutputs().isEmpty());
        } finally {
            CommonUtils.nb_of_processors_to_use = saved;
        }
    }

    @Test
    public void cancellingTheMonitorStopsTheBatch() {
        final AtomicInteger ran = new AtomicInteger();
        GenericFunctionTools tools = new GenericFunctionTools();
        // A monitor whose user presses Cancel once 30% is reached.
        tools.addAvancementListener(new ProgressMonitor(null, "test", null, 0, 100) {
            int progress;

            public void setProgress(int nv) {
                progress = nv;
            }

            public boolean isCanceled() {
                return progress >= 30;
            }
        });
        // The flag is static, and this guards against a value left set by another test.
        assertTrue(!GenericFunctionTools.cancel);
        Callable[] slots = new Callable[2];
        for (int i = 0; i < 10; i++) {
            // Progress goes 0, 10, 20, 30, and at i = 3 the monitor reports cancelled, so only the
            // tasks for i = 0, 1 and 2 are added.
            tools.fireProgress(i * 100 / 10);
            if (GenericFunctionTools.cancel) break;
            slots = tools.addCallableAndExecuteIfFull(slots, new Callable<Object>() {
                public Object call() {
                    return ran.incrementAndGet();
                }
            });
        }
        // With two slots, the first two tasks ran when the array filled, and finalize runs the
        // third, which gives the count of 3.
        tools.finalize(slots);
        assertTrue(GenericFunctionTools.cancel);
        assertEquals(3, ran.get());
        // Reset so that later tests start uncancelled.
        GenericFunctionTools.cancel = false;
        assertNull(slots[0]);
    }
}
