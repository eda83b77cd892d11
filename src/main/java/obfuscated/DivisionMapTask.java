package obfuscated;

import java.util.concurrent.Callable;

/**
 * DivisionTracker.buildDivisionMap on one folder path, as a task for its thread pool.
 */
class DivisionMapTask implements Callable{
    String path;
    DivisionMapTask(String myPath){
        path = myPath;
    }
    /**
     * Returns null, so the future reports only completion or the thrown exception.
     */
    public Void runTask(){
        new DivisionTracker().buildDivisionMap(path);
        return null;
    }
    @Override
    public Object call(){
        return runTask();
    }
}
