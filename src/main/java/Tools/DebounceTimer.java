package Tools;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.event.ChangeEvent;

/**
 * Subclasses override onTimeout. It runs on the scheduler's own thread, not on the Swing event
 * thread.
 */
public class DebounceTimer
{
    private ScheduledExecutorService executor;
    /**
     * Delay in milliseconds.
     */
    long delay=900;
    long lastTriggerTime=-1;
    Runnable task = new DebounceTask(this);
    public DebounceTimer(long delay)
    {
        this.delay=delay;
    }
    public DebounceTimer(){
        
    }
    public long getDelay(){
        return delay;
    }
    public void setDelay(long delay){
        this.delay=delay;
    }

    public void onTimeout()
    {
    }

    // each change cancels the pending run and reschedules onTimeout after the delay
    public void onChange(ChangeEvent e)
    {
        // Whichever branch runs, the pending run is dropped and a new one is scheduled, and the
        // trigger time is updated.
        if(lastTriggerTime!=-1&&System.currentTimeMillis()-lastTriggerTime>delay){
            if (null != executor)
            {
                // shutdownNow also interrupts onTimeout if it is already running.
                executor.shutdownNow();
            }
            executor = Executors.newScheduledThreadPool(1);
            executor.schedule(task, delay, TimeUnit.MILLISECONDS);
            // The scheduled run still happens; then the worker thread ends.
            executor.shutdown();
            lastTriggerTime=System.currentTimeMillis();
        }
        else{
            if (null != executor)
            {
                executor.shutdownNow();
            }
            executor = Executors.newScheduledThreadPool(1);
            executor.schedule(task, delay, TimeUnit.MILLISECONDS);
            // The scheduled run still happens; then the worker thread ends.
            executor.shutdown();
            lastTriggerTime=System.currentTimeMillis();
        }
    }

    
}
