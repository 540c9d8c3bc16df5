/*
 * Extracts a zip archive into a destination folder, either every entry or one named entry,
 * synchronously or on an AsyncTask that reports to a listener when done. Both sync entry points
 * create the destination folder, then unzip opens the archive and passes each entry to
 * readZipEntry, which writes it to disk. Failures come back as a RavError instead of being thrown:
 * -7 for low storage, -1 for other I/O errors, and null for success.
 */
package uk.co.obvetia.ravlib.platform.porting;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import uk.co.obvetia.ravlib.common.exception.NoStorageSpaceException;
import uk.co.obvetia.ravlib.common.porting.RavZipHelperBase;
import uk.co.obvetia.ravlib.platform.network.RavError;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;

public class RavZipHelper extends RavZipHelperBase {
	private static final String TAG = "ZipHelper"; //$NON-NLS-1$
	private static final int BUFFER_SIZE = 4096;

	@Override
	public void extractFileToFolder(final String aZipFile, final String aDestinationPath, final ZipHelperListener aListener) {
		// The extraction runs in doInBackground, off the calling thread; onPostExecute passes the
		// result to aListener, including a null error on success.
		AsyncTask<Void, Integer, RavError> unzipTask = new AsyncTask<Void, Integer, RavError>() {
			@Override
			protected RavError doInBackground(Void... params) {
				RavError error = extractFileToFolderSync(aZipFile, aDestinationPath);
				return error;
			}

			@Override
			protected void onPostExecute(RavError result) {
				aListener.unzipComplete(aZipFile, aDestinationPath, result);
			}
		};

		unzipTask.execute();
	}
	
	public RavError extractFileToFolderSync(String aZipFile, String aDestinationPath) {
		// An empty dir makes createDirs build aDestinationPath itself. Entry names are appended
		// straight onto this path, so it needs a trailing separator: "/d/" plus "a.txt" gives
		// "/d/a.txt".
		createDirs("", aDestinationPath); //$NON-NLS-1$
		return unzip(aZipFile, aDestinationPath, null);
	}
	
	public RavError extractSingleFileFromZipSync(String aZipFile, String aDestinationPath, String aToUnzip) {
		createDirs("", aDestinationPath); //$NON-NLS-1$
		return unzip(aZipFile, aDestinationPath, aToUnzip);
	}

	private RavError unzip(String aZipFile, String aDestinationPath, String aToUnzip) {
        
		ZipFile zipFile = null;
		RavError retval = null;
        try {
            zipFile = new ZipFile(aZipFile);
            if (aToUnzip != null) {
                ZipEntry entry = zipFile.getEntry(aToUnzip);
                if (entry == null) {
                    // ZipException is an IOException, so a missing named entry is reported as -1.
                    throw new ZipException("No entry " + aToUnzip);
                }
                readZipEntry(zipFile, aDestinationPath, entry);
            } else {
                for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    readZipEntry(zipFile, aDestinationPath, entry);
                }
            }            
        } 
        catch (NoStorageSpaceException ex) {
        	RavTracking.logE(TAG, "unzip " + ex);
        	// Low storage gets its own code so callers can tell it apart from the general failure
        	// code -1.
        	retval = new RavError(-7, "Low Storage Space");
			RavTracking.logE(TAG, "ERR_UNZIP_FAILED : ERR_FILE_LOW_STORAGE_SPACE " + ex.getMessage());
        } 
        catch (IOException ex) {
        	RavTracking.logE(TAG, "unzip " + ex);
			retval = new RavError(-1, "Unzip Failed");
			RavTracking.logE(TAG, "ERR_UNZIP_FAILED : IOException " + ex.getMessage());
        }
        finally {
        	// Runs on success and on failure; a failure to close is ignored and leaves retval
        	// unchanged.
        	if (zipFile != null) {
        		try {
        			zipFile.close();
        		} catch (IOException ex) {
        			// NOP
        		}
        	}
        }
        
		return retval;
	}

	private String safeDestName(String aName) {
		// Strip the file:// scheme and replace characters not allowed in file names
		if (RavFile.isFileUri(aName)) {
			aName = aName.substring(new String("file://").length()); //$NON-NLS-1$
		}
		// For example, "a:b.txt" becomes "a_b.txt".
		return aName.replace(':', '_');
	}

    private void readZipEntry(ZipFile aFile, String aDestinationPath, ZipEntry entry) throws IOException {
        
		String destName = aDestinationPath + entry.getName();

		// Skip entries that would climb out of the destination folder
		for (String part : entry.getName().split("/")) {
			// Any ".." segment, as in "../x" or "a/../../x", skips the entry without reporting an
			// error.
			if (part.equals("..")) {
				return;
			}
		}
        
		// The replacement applies to the whole path, including the destination prefix.
		destName = safeDestName(destName);
		
        if (entry.isDirectory()) {
            File fout = new File(destName);
            fout.mkdirs();
        } 
        else {
        	// Make sure the parent folder exists
        	int slash = destName.lastIndexOf('/');
        	if (slash != -1) {
	        	// The trailing slash is kept, so "/d/a/b.txt" gives "/d/a/".
	        	String subDir = destName.substring(0, slash+1);
	        	File subDirFile = new File(subDir);
	        	if (!subDirFile.exists()) {
	        		subDirFile.mkdirs();
	        	}
        	}

        	BufferedInputStream is = null;
            BufferedOutputStream os = null;
	        // Tells checkAndRethrow whether the failure came while writing rather than while
	        // reading.
	        boolean isWriting = false;
            
        	try {
	            is = new BufferedInputStream(aFile.getInputStream(entry));
	            os = new BufferedOutputStream(new FileOutputStream(destName));

	            int len;
	            byte[] buffer = new byte[BUFFER_SIZE];
	            
	            // read returns -1 at end of stream, and the loop also stops if it returns 0.
	            while ((len = is.read(buffer)) > 0) {
			        isWriting = true;
	                os.write(buffer, 0, len);
			        isWriting = false;
	            }
	            // Closing here writes out the last buffered bytes, so a failure is reported
	            isWriting = true;
	            os.close();
        	} 
        	catch (IOException ex) {
        		ex.printStackTrace();
        		// If this returns normally, the entry's failure is dropped, and a full extraction
        		// moves on to the next entry.
        		NoStorageSpaceException.checkAndRethrow(ex, isWriting, destName, BUFFER_SIZE);
        	}
        	finally {
        		// Closing the output stream again after a failure does no harm.
        		if (os != null) {
		        	try {
		        		os.close();
		        	} catch (Exception ex) {
		        		// NOP
		        	}
        		}
	        	
	        	if (is != null) {
		        	try {
		        		is.close();
		        	} catch (Exception ex) {
		        		// NOP
		        	}
	        	}
        	}

        }
    }
    
    /**
     * dir is appended to aDestinationPath with no separator. The result of mkdirs is ignored, so a
     * failure shows up later, when a file is opened.
     */
    private void createDirs(String dir, String aDestinationPath) {
        File f = new File(aDestinationPath + dir);
        
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

}
