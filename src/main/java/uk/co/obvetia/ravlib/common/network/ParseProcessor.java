package uk.co.obvetia.ravlib.common.network;

import uk.co.obvetia.ravlib.common.network.interfaces.ParsingQueueInterface;
import uk.co.obvetia.ravlib.platform.network.RavError;

/**
 * mOperation starts null and nothing in this class assigns it. A subclass must set it before
 * notifyOnCompletion runs.
 */
public abstract class ParseProcessor {

    protected ParsingQueueInterface mQueue;
    protected RavParsingQueue.ParseOperation mOperation = null;

    /** Default constructor
     * @param aQueue The queue that owns this processor
     */
    public ParseProcessor(ParsingQueueInterface aQueue)
    {
        mQueue = aQueue;
    }

    /**
     * Begin processing the parse request defined by the ParseOperation object
     * @param aOperation
     */
    public abstract void start(RavParsingQueue.ParseOperation aOperation);

    /**
     * Notify a parser that it has completed its job
     */
    protected void notifyOnCompletion(RavError result)
    {
        // The parser gets the result before the queue is told the operation is complete.
        mOperation.mParser.notifyOnCompletion(mOperation.mParser, result);
        mQueue.parseOperationComplete(mOperation);
    }
}
