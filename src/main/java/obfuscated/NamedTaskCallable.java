package obfuscated;

import java.util.concurrent.Callable;

/**
 * Runs DivisionTracker on one folder path so that it can be submitted to an executor.
 */
class NamedTaskCallable implements Callable{
    String path;
    NamedTaskCallable(String myPath){
        path = myPath;
    }
    public Void runTask(){
        new DivisionTracker().buildDivisionMap(path);
        return null;
    }
    @Override
    public Object call(){
        return runTask();
    }
}
