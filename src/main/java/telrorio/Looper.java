/*
 * Base for repeating background loops: subclasses run one round in looperDoAsync and use
 * whileCondition to decide whether to go on.
 */
package telrorio;

import be.obravia.smstiming.util.AsyncTaskResultAction;

public abstract class Looper<T>
{
    public final Subject subject = new Subject();
    /**
     * The default is 5 seconds; BackgroundSynchronizationProcessKeeper sets it to 10.
     */
    public int timeIntervalSec = 5;
    public abstract Boolean isRunning();
    
    protected abstract void looperDoAsync(final AsyncTaskResultAction<T> aAction);
    
    protected abstract Boolean whileCondition();
}
