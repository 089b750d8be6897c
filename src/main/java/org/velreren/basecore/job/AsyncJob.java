package org.velreren.basecore.job;

/**
 * A job whose work is onRun with the parameters given to execute; execute adds it to the
 * JobManager of JobManagerHelper.
 */
public abstract class AsyncJob<Params, Result> extends JobRequest {
    private final Class<Result> resultClass;
    private Params[] params;

    public AsyncJob(Class<Result> resultClass) {
        this.resultClass = resultClass;
    }

    public abstract Result onRun(Params... params) throws Throwable;

    @SafeVarargs
    public final long execute(Params... params) {
        this.params = params;
        return JobManagerHelper.addJob(this);
    }

    @Override
    protected void runJob() throws Throwable {
        Result result = onRun(params);
        JobLog.logDebug("job %d finished with %s result %s", jobId, resultClass.getSimpleName(), result);
    }
}
