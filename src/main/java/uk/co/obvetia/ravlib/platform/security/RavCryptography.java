package uk.co.obvetia.ravlib.platform.security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static hashing helpers. Each returns lowercase hex, or null when the digest algorithm is
 * unavailable.
 */
public class RavCryptography
{
	private RavCryptography() { }
	
	public static String md5HashForString(String aString) {
		// getBytes() uses the platform default charset, so the same text can hash differently
		// where defaults differ.
		return md5HashForBytes(aString.getBytes());
	}
	
	public static String md5HashForBytes(byte[] aBytes) {
		MessageDigest digest = null;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		String hash = calculateHash(digest, aBytes);
		return hash;
	}
	
	// The string is converted with the platform default charset; the second parameter is not used
	public static String sha1HashForString(String aString, String aLocale){
		
		MessageDigest digest = null;
		try {
			digest = java.security.MessageDigest.getInstance ("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}   
		
		String hash = calculateHash(digest, aString.getBytes());
		return hash;
	}
	
	//Gets a sha-1 hash for a file - convenient for file verification
	public static String sha1HashForFile(InputStream is, int aFileSize){
		
		// aFileSize must be the whole stream length; bytes beyond it are not hashed.
		byte[] buffer = new byte[aFileSize];
		
		try {
			// A read may return fewer bytes than asked for, so read until the buffer is full
			int read = 0, n;
			while (read < buffer.length && (n = is.read(buffer, read, buffer.length - read)) != -1)
				read += n;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		MessageDigest digest = null;
		try {
			digest = java.security.MessageDigest.getInstance ("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}   
		
		String hash = calculateHash(digest, buffer);
		return hash;
	}
	
	//Generic hash function
	private static String calculateHash(MessageDigest aDigest, byte[] aBytes) {
		String hash = null;
		if (aDigest != null) {
			aDigest.update(aBytes, 0, aBytes.length);
			byte[] bytes = aDigest.digest();
			
			StringBuffer sb = new StringBuffer();
			for(int i=0; i < bytes.length ; i++)
			{
				// OR with 0x100 forces three hex digits so substring(1,3) always keeps two, e.g.
				// 0x0A gives "10a" and then "0a".
				sb.append(Integer.toHexString((bytes[i] & 0x000000FF) | 0x00000100).substring(1,3));
			}
			hash = sb.toString();
		}
		return hash;
	}
	
	/**
	 * Return whether an existing file matches a given checksum.
	 * @param aFileName the filename
	 * @param sha1Checksum the hex-encoded SHA1 checksum
	 * @return true if the checksum matches the file, false if it doesn't or the file doesn't exist
	 * @throws FileNotFoundException if the file can't be opened
	 */
	@SuppressWarnings("resource")
	public static boolean verifySHA1Checksum(String aFileName, String sha1Checksum) throws FileNotFoundException {
		boolean match = false;
		File file = new File(aFileName);
		if (file.exists()) {
			// The stream is closed below after hashing. A FileNotFoundException from opening the
			// file reaches the caller.
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			String hash = sha1HashForFile(is, (int)file.length());
			
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			//Must be at least 160 bits long
			if (hash.length() < 40){
				String prefix = "";
				for(int i = 0 ; i < 40 - hash.length(); i++){
					prefix += "0";
				}
				hash = prefix + hash;
			}
			
			// The comparison is case-sensitive, so the checksum must be lowercase hex to match.
			if(hash.equals(sha1Checksum))
				match = true;
		}
		return match;
	}
	
}
