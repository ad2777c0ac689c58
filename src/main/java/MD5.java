/*
 * Hashes a file's bytes with MD5, streaming them through a 64 KiB buffer so that a large file is
 * never held whole, and writes a digest as hex text.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a file's content.
 */
public class MD5 {

	public byte[] getMD5(Path f) throws IOException {
		try (InputStream in = Files.newInputStream(f)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Lowercase hex digits, two a byte.
	 */
	public String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			// With %02x a byte prints unsigned and padded, so -1 gives ff and 10 gives 0a.
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}
}
