/*
 * Lets a parse processor tell the parsing queue that an operation is done.
 */
package uk.co.obvetia.ravlib.common.network.interfaces;

import uk.co.obvetia.ravlib.common.network.RavParsingQueue;

public interface ParsingQueueInterface
{
	public void parseOperationComplete(RavParsingQueue.ParseOperation aOperation);
}
