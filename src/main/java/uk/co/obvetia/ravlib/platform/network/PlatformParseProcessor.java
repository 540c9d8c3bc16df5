package uk.co.obvetia.ravlib.platform.network;

import android.os.AsyncTask;

import uk.co.obvetia.ravlib.common.network.ParseProcessor;
import uk.co.obvetia.ravlib.common.network.RavParsingQueue;
import uk.co.obvetia.ravlib.common.network.interfaces.ParsingQueueInterface;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;

//*******************************************************************************
/**
 * The PlatformParseProcessor is a Platform/AsyncTask based implementation of the ParseProcessor.
 */
public class PlatformParseProcessor extends ParseProcessor{

    //*************************************************

    /**
     * The PlatformParseProcessor constructor.  Sets up the callback listnenter.
     *
     * @param aQueue - The ParsingQueueInterface that will be notified on completion.
     *
     */
    public PlatformParseProcessor(ParsingQueueInterface aQueue){
        super(aQueue);
    }

    //*************************************************

    /**
     * Starts the parse operation in an AsyncTask.  On completion the callback will be issued and
     * the listener provided int he constructor will be notified
     *
     * @param aOperation - The ParseOperation to parse.
     */
    @Override
    public void start(RavParsingQueue.ParseOperation aOperation) {
        // The operation is kept in a field so the background task and the completion callback can
        // both reach it.
        mOperation = aOperation;

        AsyncTask<byte[],Integer,RavError> parseTask = new AsyncTask<byte[],Integer,RavError>() {
            @Override
            protected RavError doInBackground(byte[]... params) {

                // A RuntimeException from the parser is logged and not rethrown, so the task still
                // completes and the queue is notified with the parse error (-4).
                RavError parseError = null;
                try {
                    parseError = mOperation.mParser.parseData(params[0]);
                }catch(RuntimeException ex)
                {
                    RavTracking.logError("RuntimeException!","doInBackground"+ex,"PlatformParseProcessor");
                    parseError = new RavError(RavError.DOMAIN_NETWORK, -4);
                }
                return parseError;
            }

            // onPostExecute runs on the UI thread, so the queue is notified there and not on the
            // worker thread.
            @Override
            protected void onPostExecute(RavError parseError) {
                notifyOnCompletion(parseError);
            }
        };

        // The data is passed as the single varargs element that doInBackground reads as params[0].
        parseTask.execute(mOperation.mData);
    }
}
//////////////////////////////////////////////////////////////////////////////////////////////////
//************************************************EOF**************************************************
