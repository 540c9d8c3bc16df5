package uk.co.obvetia.ravlib.platform.porting;

import android.net.Uri;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.obvetia.ravlib.common.exception.NoStorageSpaceException;
import uk.co.obvetia.ravlib.common.porting.RavFileBase;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;

public class RavFile extends RavFileBase
{
	private static final String FILE_PREFIX = "file://";
	/**
	 * Chunk size for writeStreamDataToFile, also passed as the byte count when its failure is
	 * checked.
	 */
	private static final int BUFFER_SIZE = 1024;
	
	private File mFile = null;
	
	/**
	 * Leaves mFile null; only createTempFile uses this, and it sets mFile right after.
	 */
	private RavFile(){
		mFile = null;
	}

	public RavFile(String aPath)
	{
		// Only a file:// URI is parsed and decoded; a plain path, which may hold '#', '?' or '%',
		// is taken as it stands.
		Uri u = Uri.parse(aPath);
		String strPath = isFileUri(aPath) ? u.getPath() : aPath;
		
		if (strPath == null)
		{
			/* Retry without the file prefix and with colons escaped
			 * so the path can still be parsed.
			 */ 
			strPath = Uri.parse(removeFilePrefix(aPath).replace(":", "%3a")).getPath();
		}
		
		mFile = new File(strPath);
	}
	
	public RavFile(RavFile aFolder, String aFilename){
		mFile = new File(aFolder.mFile, aFilename);
	}
	
	public static RavFile createTempFile(String prefix, String suffix) throws IOException{
		RavFile file = new RavFile();
		file.mFile = File.createTempFile(prefix, suffix);
		return file;
	}
	
	private static String removeFilePrefix(String aPath)
	{
		if (aPath.regionMatches(true, 0, FILE_PREFIX, 0, FILE_PREFIX.length()))
		{
			aPath = aPath.substring(FILE_PREFIX.length());
		}
		
		return aPath;
	}
	
	public void close(){
		// Nothing to do
	}
	
	public boolean exists(){
		boolean exists = false;
		if (mFile != null){
			exists = mFile.exists();
		}
		return exists;
	}	

	public boolean mkdirs(){
		boolean ok = false;
		if (mFile != null){
			ok = mFile.mkdirs();
		}
		return ok;
	}		
	
	public boolean renameTo(RavFile aNew) throws IOException
	{
		boolean ok = false;
		if (mFile != null){
			ok = mFile.renameTo(aNew.mFile);
		}
		return ok;
	}
	
	public String getName(){
		return mFile.getName();
	}
	
	public String getAbsolutePath(){
		return mFile.getAbsolutePath();
	}	
	
	public String getCanonicalPath(){
		String canonicalPath;
		try {
			canonicalPath = mFile.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			canonicalPath = null;
		}
		return canonicalPath;
	}
	
	public boolean delete(){
		return mFile.delete();
	}	
	
	public boolean isDirectory(){
		return mFile.isDirectory();
	}
	
	public String getFolderPath()
	{
		String path = mFile.getAbsolutePath();
		
		// Cuts after the last '/' and keeps it, so "/data/x/y.txt" gives "/data/x/"; a path with
		// no '/' is returned whole.
		int index = path.lastIndexOf('/');
		if (index != -1){
			path = path.substring(0, index + 1);	
		}
		
		return path;
	}
	
	public RavFile[] listFiles(){
		int nSkippedFiles = 0;
		// File.listFiles returns null when this is not a readable folder, which gives an empty
		// array below.
		File[] files = mFile.listFiles();
		RavFile[] ravFiles;
		if (files != null)
		{
			ravFiles = new RavFile[files.length];
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
				String strPath = file.getAbsolutePath();
				if (strPath != null) {
					try
					{
						RavFile ravFile = new RavFile(strPath);
						// Writing at i minus the skips so far keeps the kept entries packed at the
						// front: with three files and the second skipped, the first and third land
						// at 0 and 1, and the array is then trimmed to length 2.
						ravFiles[i-nSkippedFiles] = ravFile;
					}
					catch(NullPointerException e)
					{
						++nSkippedFiles;
					}
				} else {
					++nSkippedFiles;
				}
			}
		} else {
			ravFiles = new RavFile[0];
		}
		
		RavFile[] keptFiles;
		
		if (nSkippedFiles > 0)
		{
			keptFiles = new RavFile[files.length - nSkippedFiles];
			System.arraycopy(ravFiles, 0, keptFiles, 0, keptFiles.length);
		}
		else
		{
			keptFiles = ravFiles;
		}
		
		return keptFiles;
		
	}
	
	public File getFile()
	{
		return mFile;
	}
	
	/**
	 * Overwrites the file with aData; the stream is closed both on success and on failure, before
	 * the exception is handed on.
	 */
	public void writeData(byte[] aData) throws IOException {
		
		boolean writing = false;
		BufferedOutputStream bos = null;
		try
		{	
			bos = new BufferedOutputStream(new FileOutputStream(mFile));
			writing = true;
			bos.write(aData);
			writing = false;
			bos.flush();
			bos.close();
		}
		catch (IOException e)
		{
			RavTracking.logE("RavFile","writeData() failed - " + e.getMessage());
			e.printStackTrace();
			if (bos != null){
				try {
					bos.close();
				} catch (IOException ce) {
					// The write error is the one reported
				}
			}

			// writing is true only when bos.write itself threw, so a failure in opening, flushing
			// or closing passes false.
			NoStorageSpaceException.checkAndRethrow(e, writing, mFile.getAbsolutePath(), aData.length);
			
		}
	}

	public boolean copyDataFrom(RavFile aSource) throws IOException 
	{	
		return copyDataFrom(aSource, 0);
	}

	public boolean copyDataFrom(RavFile aSource, int aSourceOffset) throws IOException 
	{
		boolean copiedOk;
		BufferedInputStream bis = null;
		
		try{
			bis = new BufferedInputStream(new FileInputStream(aSource.mFile));
			// Skips aSourceOffset bytes so the copy begins from there; an offset of 0 copies the
			// whole source.
			bis.skip(aSourceOffset);
			
			copiedOk = writeStreamDataToFile(bis);
		}
		finally{
			if (bis != null){			
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return copiedOk;
	}	
	
	/**
	 * Copies aInputStream into this file in BUFFER_SIZE chunks, replacing its contents, and closes
	 * aInputStream in every case, so the caller gives up the stream. Returns true only when no
	 * IOException occurred, including on the final close.
	 */
	public boolean writeStreamDataToFile(InputStream aInputStream) throws IOException
	{
		boolean copiedOk = false;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		boolean isWriting = false;
		try
		{
			bis = new BufferedInputStream(aInputStream);
			bos = new BufferedOutputStream(new FileOutputStream(mFile));
			
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = bis.read(buffer)) != -1)
			{
				isWriting = true;
				bos.write(buffer, 0, read);
				isWriting = false;
			}
			// Closing here writes out the last buffered bytes, so a failure is not reported as a copy
			isWriting = true;
			bos.close();
			
			copiedOk = true;
		}

		catch(IOException e)
		{
			e.printStackTrace();
			
			NoStorageSpaceException.checkAndRethrow(e, isWriting, mFile.getAbsolutePath(), BUFFER_SIZE);
		}
		
		finally
		{

			if (bis != null){			
				try {
					bis.close();
				} catch (Exception e) {
					// Do nothing
				}
			}
			
			if (bos != null){			
				try {
					bos.close();
				} catch (Exception e) {
					// Do nothing
				}
			}
			
			if (aInputStream != null){			
				try {
					aInputStream.close();
				} catch (Exception e) {
					// Do nothing
				}
			}			
		}
		
		return copiedOk;
	}
	
	/**
	 * Returns the size of the file
	 * @return size in bytes
	 */
	public long size(){
		return mFile.length();
	}
	
	/**
	 * Returns null if the file can't be opened; the stream truncates an existing file, and the
	 * caller must close it.
	 */
	public OutputStream getOutputStream()
	{
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(mFile);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		return os;
	}
	
	public InputStream getInputStream()
	{
		InputStream is = null;
		try
		{
			is = new BufferedInputStream(new FileInputStream(mFile));
			
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return is;
	}
	
	/**
	 * Returns the free space of the disk where the file/folder path
	 * exists
	 * @param aPath File/folder path
	 * @return free space in bytes
	 */
	public static long getPathFreeSpace(String aPath)
	{
		// Stays 0 when no folder up the path exists.
		long ret = 0;
		String s = removeFilePrefix(aPath);
		File path = new File(s);
		StatFs stat = null;
		
		// Keep going up a folder level until one exists
		while (!path.exists())
		{
			// For "/sdcard/new/a.txt" where only /sdcard exists, this walks up to /sdcard; a
			// relative path with no existing folder ends at null.
			path = path.getParentFile();
			if (path == null) {
				break;
			}
		}
		if(path != null)
		{
			stat = new StatFs(path.getPath());
		}
		
		if(stat != null)
		{
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes
			// gives 4,096,000. Both values are held as long first, so the product can't overflow
			// int.
			ret = availableBlocks *  blockSize;
		}
		
		return ret; 
	}
	
	public boolean isSymlink()
	{
		boolean symlink;
		try
		{
			symlink = isSymlink(mFile);
		}
		catch (IOException e)				
		{
			e.printStackTrace();
			symlink = false;
		}
		
		return symlink;
	}
	
	private static boolean isSymlink(File file) throws IOException
	{
		File canon;
		if (file.getParent() == null)
		{
			canon = file;
		}
		else
		{
			// Resolving the parent first removes links in the folders above, so only the last path
			// element is tested. If /a links to /b, /a/f becomes /b/f and counts as a link only
			// when f itself is one.
			File canonDir = file.getParentFile().getCanonicalFile();
			canon = new File(canonDir, file.getName());
		}
		
		File canonicalFile = canon.getCanonicalFile();
		File absoluteFile = canon.getAbsoluteFile();
		return !canonicalFile.equals(absoluteFile);
	}
}
