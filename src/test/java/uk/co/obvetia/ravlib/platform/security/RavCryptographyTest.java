/*
 * Checks that RavCryptography's MD5 and SHA-1 of "abc" give the well-known digests as lowercase
 * hex, whether hashed from a string, a stream or a file, and that file checksum checks fail on a
 * case mismatch or a missing file.
 */
package uk.co.obvetia.ravlib.platform.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RavCryptographyTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Test
	public void knownDigestsAndChecksums() throws Exception
	{
		assertEquals("900150983cd24fb0d6963f7d28e17f72", RavCryptography.md5HashForString("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", RavCryptography.sha1HashForString("abc", null));
		// The 3 is the byte length of "abc".
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", RavCryptography.sha1HashForFile(new ByteArrayInputStream("abc".getBytes()), 3));

		File file = mTemp.newFile("abc.txt");
		Files.write(file.toPath(), "abc".getBytes());
		assertTrue(RavCryptography.verifySHA1Checksum(file.getPath(), "a9993e364706816aba3e25717850c26c9cd0d89d"));
		// Uppercase hex of the right digest is rejected, so the comparison is case-sensitive.
		assertFalse(RavCryptography.verifySHA1Checksum(file.getPath(), "A9993E364706816ABA3E25717850C26C9CD0D89D"));
		// A path that does not exist gives false rather than an exception.
		assertFalse(RavCryptography.verifySHA1Checksum(mTemp.getRoot() + "/missing", "a9993e364706816aba3e25717850c26c9cd0d89d"));
	}
}
