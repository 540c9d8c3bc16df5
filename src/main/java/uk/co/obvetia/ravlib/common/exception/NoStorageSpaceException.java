package uk.co.obvetia.ravlib.common.exception;

import java.io.IOException;

import uk.co.obvetia.ravlib.platform.porting.RavFile;

/**
 * An IOException that is thrown when there is no more storage available to be able to perform a file operation.
 */
public class NoStorageSpaceException extends IOException
{
    private static final long serialVersionUID = -1546229146485894845L;

    public NoStorageSpaceException()
    {
        super();
    }
    
    /**
     * Only the message of e is kept; e is not attached as the cause.
     */
    public NoStorageSpaceException(IOException e)
    {
        super(e.getMessage());
    }

    /**
     * Always throws. It throws NoStorageSpaceException only when writing and the free space at
     * aDestFilename is below aBufferSize; otherwise it rethrows e unchanged. Read errors are never
     * reclassified.
     */
    public static void checkAndRethrow(IOException e, boolean aIsWriting, String aDestFilename, int aBufferSize) throws IOException {
        // Make sure that if this is a write error, that we actually have enough space on the destination media to process this request
        if(aIsWriting) {
            long destSpace = RavFile.getPathFreeSpace(aDestFilename);
            if(destSpace < aBufferSize)
            {
                // There isn't enough space
                throw new NoStorageSpaceException(e);
            }
        }

        // Otherwise, we think the media has enough space on it to complete the write - so just rethrow the
        // original exception.
        throw e;
    }
}
