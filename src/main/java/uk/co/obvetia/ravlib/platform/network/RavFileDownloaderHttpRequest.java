package uk.co.obvetia.ravlib.platform.network;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.common.network.RavHttpRequest;
import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestListener;
import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestProcessingListener;
import uk.co.obvetia.ravlib.platform.security.RavCryptography;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;
import uk.co.obvetia.ravlib.platform.ui.RavApplication;

/**
 * Downloads into a private temp file named from the URL, then moves it to the destination when the
 * request finishes. Failure and cancellation delete the temp file.
 */
public class RavFileDownloaderHttpRequest extends RavHttpRequest{

    private static final String TAG = "RavFileDownloader";
    private static final String TEMP_FILE_PREFIX = "temp-";

    private BufferedOutputStream mDownloadedFileOutputStream = null;
    private String mTempFilename;
    private String mDownloadLocation;


    /*
    * @param aUrl                   - The URL to file to download.
    * @param downloadLocation       - The location that the file will be downloaded to. Needs to be the fully qualified file path.
    * @param aListener              - The instance RavHttpRequestListener to be notified on successfull completion or error.
    * @param encoded                - Passed on to RavHttpRequest.
    */
    public RavFileDownloaderHttpRequest(String aUrl, String downloadLocation, RavHttpRequestListener aListener, boolean encoded) {
        super(aUrl, aListener, encoded);

        // The name is "temp-" plus the MD5 of the URL. The same URL always maps to the same temp
        // file, which getAbsolutePathToTempFile relies on.
        mTempFilename = getTempFilename(aUrl);
        try {
            // MODE_PRIVATE replaces any existing file with this name. If opening fails, the stream
            // stays null and getDownloadStream returns null.
            FileOutputStream fos = RavApplication.getContext().openFileOutput(mTempFilename, Context.MODE_PRIVATE);
            mDownloadedFileOutputStream = new BufferedOutputStream(fos);
        } catch (FileNotFoundException ex) {
            RavTracking.logE(TAG, "Failed to open stream:" + ex);
        }

        mDownloadLocation = downloadLocation;

    }

    /*
    * @param aUrl               - The URL to file to download.
    * @param downloadLocation   - The location that the file will be dowbloaded to.
    * @param aListener          - The instance RavHttpRequestListener to be notified on successfull complete or err
    */
    public RavFileDownloaderHttpRequest(String aUrl, String downloadLocation, RavHttpRequestListener aListener){
        this(aUrl,downloadLocation, aListener, false);
    }


    private static String getTempFilename(String url)
    {
        return TEMP_FILE_PREFIX+ RavCryptography.md5HashForString(url);
    }

    /**
     * This path must match the directory openFileOutput writes to, which is getFilesDir().
     */
    public static String getAbsolutePathToTempFile(String url)
    {
        String tempFilesPath = RavApplication.getContext().getFilesDir().getAbsolutePath();
        return tempFilesPath + "/" + getTempFilename(url);
    }


    /**
     * Returns false when the last buffered bytes could not be written out.
     */
    private boolean closeStream() {
        boolean closed = true;
        try {
            if (mDownloadedFileOutputStream != null)
                mDownloadedFileOutputStream.close();
        } catch (IOException ex) {
            closed = false;
        }

        mDownloadedFileOutputStream = null;
        return closed;
    }

    @Override
    public OutputStream getDownloadStream() {
        return mDownloadedFileOutputStream;
    }

    @Override
    public void requestFinished(RavHttpRequestProcessingListener aListener) {
        // Closing flushes the buffered stream, so every byte is on disk before the file is moved;
        // a failed flush fails the download.
        boolean closed = closeStream();

        //Rename the temp file
        File f = RavApplication.getContext().getFileStreamPath(mTempFilename);
        RavLog.logI(TAG, "downloadLocation = " + mDownloadLocation);
        File destinationFile = new File(mDownloadLocation);
        RavLog.logI(TAG, "destinationFile = " + destinationFile);

        // renameTo can fail, for example across file systems. The copy-and-delete fallback then
        // moves the file.
        if(!closed)
        {
            RavTracking.logE(TAG, "Failed to write file.....");
            setError(new RavError(RavError.DOMAIN_NETWORK, -5));
            requestFailed();
        }else if(f.renameTo(destinationFile))
        {
            super.requestFinished(aListener);

        }else if(rename(f, destinationFile)){
            super.requestFinished(aListener);
        }else
        {
            RavTracking.logE(TAG, "Failed to rename file.....");
            // requestFailed also deletes the temp file.
            requestFailed();
        }


    }

    // Renames by copying the file then deleting the source
    public boolean rename(File src, File dst)
    {
        // Returns true only if the copy finished and dst exists. The source is deleted only in
        // that case. On an IOException src is left in place and false is returned.
        boolean bSuccess = false;
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return bSuccess;
        }

        if(dst.exists())
        {
            src.delete();
            bSuccess = true;
        }
        return bSuccess;
    }

    @Override
    public void requestFailed() {
        closeStream();

        RavApplication.getContext().deleteFile(mTempFilename);

        super.requestFailed();
    }


    /**
     * Deletes every file in the files directory whose name starts with "temp-", including files of
     * downloads still in progress.
     */
    public static void deleteTempFiles()
    {
        File dir = RavApplication.getContext().getFilesDir();

        // Filter to only list the temp files
        File[] filesToDelete = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                int index = filename.indexOf(TEMP_FILE_PREFIX);
                // An index of 0 means the name starts with the prefix. A match later in the name
                // does not count.
                return index == 0;
            }
        });

        for(File file : filesToDelete) {
            file.delete();
        }
    }


    @Override
    public void requestCancelled() {
        // Closing the stream and deleting the partial temp file lets a later request for the same
        // URL start from an empty file.
        super.requestCancelled();

        if (mDownloadedFileOutputStream != null) {
            try {
                mDownloadedFileOutputStream.close();
            } catch (IOException e) {

            }

            mDownloadedFileOutputStream = null;
        }

        //Delete the temp file
        Context context = RavApplication.getContext();
        context.deleteFile(mTempFilename);
    }
}
