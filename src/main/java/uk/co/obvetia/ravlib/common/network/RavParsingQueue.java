package uk.co.obvetia.ravlib.common.network;

import java.util.Vector;

import uk.co.obvetia.ravlib.common.network.interfaces.ParsingQueueInterface;
import uk.co.obvetia.ravlib.platform.network.PlatformParseProcessor;

/**
 * Singleton that parses downloaded requests one at a time, in the order they were queued.
 */
public class RavParsingQueue implements ParsingQueueInterface {

    /**
     * A request and the data it is to parse.
     */
    public static class ParseOperation {
        public RavParsingHttpRequest mParser;
        public byte[] mData;

        public ParseOperation(RavParsingHttpRequest aParser, byte[] aData) {
            mParser = aParser;
            mData = aData;
        }
    }

    private static RavParsingQueue mInstance = null;

    private Vector mOperations = new Vector();

    private boolean mParsing = false;

    public static RavParsingQueue getInstance() {
        if (mInstance == null) {
            mInstance = new RavParsingQueue();
        }

        return mInstance;
    }

    /**
     * Queue a request's data for parsing; it starts at once when nothing else is parsing.
     */
    public void addOperation(RavParsingHttpRequest aParser, byte[] aData) {
        mOperations.addElement(new ParseOperation(aParser, aData));
        startNext();
    }

    private void startNext() {
        if (!mParsing && mOperations.size() > 0) {
            mParsing = true;
            ParseOperation operation = (ParseOperation) mOperations.elementAt(0);
            mOperations.removeElementAt(0);
            new PlatformParseProcessor(this).start(operation);
        }
    }

    public void parseOperationComplete(ParseOperation aOperation) {
        mParsing = false;
        startNext();
    }
}
