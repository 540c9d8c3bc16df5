/*
 * Streams the response into a temporary file and reports both the temporary and destination paths.
 * The download manager then renames the temporary file onto the destination after a 2xx status. On
 * failure the temporary file is deleted.
 */
package uk.co.obvetia.ravlib.common.network;

import java.io.OutputStream;

import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestListener;
import uk.co.obvetia.ravlib.platform.porting.RavFile;

/**
 * An HTTP request that downloads to a temporary file and moves it to the destination path on success.
 */
public class RavFileDownloader extends RavHttpRequest {

    protected String mSaveToPath;
    protected OutputStream mFileOutputStream = null;
    protected String mTempDownloadPath;

    public RavFileDownloader(String aUrl, String aSaveToPath, RavHttpRequestListener aListener) {
        super(aUrl, aListener);
        mSaveToPath = aSaveToPath;
        // For example, "/data/a.bin" downloads into "/data/a.bin_downloading".
        mTempDownloadPath = mSaveToPath + "_downloading";
    }


    @Override
    public String downloadingBodyPath() {
        return mTempDownloadPath;
    }


    @Override
    public String reponseBodyPath() {
        return mSaveToPath;
    }

    @Override
    public OutputStream getDownloadStream() {

        // The file stream is opened once and the same stream is returned on later calls.
        if (mFileOutputStream == null) {
            RavFile destFile = new RavFile(mTempDownloadPath);
            mFileOutputStream = destFile.getOutputStream();
        }

        return mFileOutputStream;
    }

    @Override
    public void requestFailed() {
        // The partial file is removed before the listener is notified of the failure.
        RavFile tmp = new RavFile(mTempDownloadPath);
        tmp.delete();
        tmp.close();
        super.requestFailed();
    }

}
