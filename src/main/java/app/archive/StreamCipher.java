package app.archive;

import app.ui.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * XORs data with a XorShiftRandom key stream seeded from the password's Sha1 digest; one transform
 * both encrypts and decrypts.
 */
public
final
class StreamCipher
{
	/**
	 * Hashes the password's chars, high byte first, into a digest.
	 */
	private static int[] hashKey(final String pwd)
	{
		Sha1 sha1 = new Sha1();
		final int unicodeLen = pwd.length();
		for (int i = 0; i < unicodeLen; i++)
		{
			final char ucChar = pwd.charAt(i);
			sha1.update(((byte) (ucChar >> 8)));
			sha1.update(((byte) ucChar));
		}

		return sha1.digest();
	}

	// Instance
	private XorShiftRandom keyStream;

	/** Constructor */
	public StreamCipher(final String pwd)
	{
		final int[] digest = hashKey(pwd);
		this.keyStream = new XorShiftRandom(digest[0] ^ digest[1] ^ digest[2]);
		// we do n rounds of prng before taking output, where n is derived from the digest
		int rounds = (digest[3] ^ digest[4]) & 0xFFFF;
		while (rounds-- > 0) {this.keyStream.nextInt();}
		this.keyStream.mark();      // save our current state to return to
	}

	/**
	 * Reset the PRNG and encrypt/decrypt the input stream to the output stream
	 */
	public final void transform(final InputStream in, final OutputStream out, final ProgressListener progressListener)
		throws IOException
	{
		// Every call restarts from the marked state, so each call uses the same key stream from
		// its start.
		this.keyStream.reset(); // reset the PRNG to re-start the stream

		int prn = this.keyStream.nextInt();
		int progress;
		int shift = 0;

        byte[] buffer = new byte[65536];

		// while there is data to read
		while (in.available() > 0)
		{
			progress = in.read(buffer);
			for (int j = 0; j < progress; j++)
			{
				// Each int gives four key bytes, low byte first.
				buffer[j] ^= (byte) (prn >> shift);
				shift +=8;
				if (shift >= 32)
				{
					prn = keyStream.nextInt();
					shift = 0;
				}
			}

            out.write(buffer, 0, progress);
			if (progressListener != null) {progressListener.addProgress(progress);}

		}
	}
}
