package app.ui;

import app.archive.ArchiveStream;
import app.archive.Storage;

import java.io.EOFException;
import java.io.InputStream;

/**
 * This class helps to read any encoded text stream into 16 bit characters.
 * It also detects BOM codes.
 */
public final class IniReader {

	ByteReader source;

	/**
	 * The charset code: a codepage index, or -1 for UTF-8, -2 for UTF-16
	 * big-endian and -3 for UTF-16 little-endian.
	 */
	private int charset;

	/**
	 * The charset is not detected here, so the caller must already have consumed any byte-order
	 * mark.
	 */
	public IniReader(
		ByteReader source,
		int charset
	) {
		this.charset = charset;
		this.source = source;
	}

	/**
	 * Opens a resource as a character stream.
	 * @return a reader for the resource.
	 */
	public static IniReader open(
		String resourceName
	) {
		ArchiveStream arcStream = new ArchiveStream(
			ColorUtil.openResource(resourceName)
		);
		// The default codepage applies when no byte-order mark is found.
		int charset = detectCharset(arcStream, CharEncoder.defaultCharset);
		return new IniReader(
			new ByteReader(arcStream),
			charset
		);
	}
	
	public static IniReader open(
		InputStream dataStream
	) {
		ArchiveStream arcStream = new ArchiveStream(dataStream);
		int charset = detectCharset(arcStream, CharEncoder.defaultCharset);
		return new IniReader(
			new ByteReader(arcStream),
			charset
		);
	}

	/**
	 * Detects the charset of the source and returns its code
	 * or defaultCharset if it can't be detected.
	 * @param stream the stream to examine.
	 * @param defaultCharset the charset to return if no BOM is found.
	 * @return [int] the byte-order mark or the charset.
	 */
	public static int detectCharset(
		Storage stream,
		int defaultCharset
	) {
		try {
		// The mark covers the up to three bytes read below. Reset runs only when no mark matched,
		// so a recognized byte-order mark stays consumed.
		stream.mark(4);
		if (stream.available() >= 2) {

			int byte0 = stream.read();
			int byte1 = stream.read();

			if (byte0 == 0xfe && byte1 == 0xff) {

				return -2;

			} else if (byte0 == 0xff && byte1 == 0xfe) {

				return -3;

			} else if (stream.available() > 0) {

				int byte2 = stream.read();
				if (
					byte0 == 0xef
						&&
					byte1 == 0xbb
						&&
					byte2 == 0xbf
				)
					return -1;

			}
		}
		stream.reset();
		return defaultCharset;

		} catch (Throwable caught) {
			// Checked exceptions from the stream pass through rethrow undeclared.
			throw rethrow(caught);
		}
	}

	/**
	 * Reads the next character from the stream in the current charset.
	 * @return [char]
	 * @throws EOFException
	 */
	public final char readChar()
	{
		try {
		if (source.available() > 0) {

			if (charset >= 0) {

				return CharEncoder.decodeChar(source.read(), charset);

			} else if (charset == -1) {

				int byte0 = source.read();

				// End of stream yields char 0xFFFF.
				if (byte0 == -1) {
					return (char)-1;
				} else if ((byte0 & 0x80) == 0) {

					return (char)byte0;

				} else if ((byte0 & 0xE0) == 0xC0) {

					int byte1 = source.read();
					if ((byte1 & 0xC0) == 0x80)
						return
							(char)((byte0 & 0x1F) << 6
							| (byte1 & 0x3F));

				} else if ((byte0 & 0xF0) == 0xE0) {

					// A three-byte sequence, e.g. E2 82 AC, gives 0x20AC.
					int byte1 = source.read();
					int byte2 = source.read();
					if (
						(byte1 & 0xC0) == 0x80
							&&
						(byte2 & 0xC0) == 0x80
					)
						return
							(char)((byte0 & 0x0F) << 12
							| (byte1 & 0x3F) << 6
							| (byte2 & 0x3F));

				}
				// Four-byte sequences, bad continuation bytes and stray continuation bytes all
				// yield char 0, with the bytes already read consumed.
				return (char)0;

			} else if (charset == -2) {

				return source.readChar();

			} else if (charset == -3) {

				// Low byte first; 0x41, 0x00 gives 'A'.
				return (char)(source.read() | source.read() << 8);

			}
		}
		// Also reached for codes below -3.
		throw new EOFException();
		} catch (Throwable caught) {
			throw rethrow(caught);
		}
	}

	/**
	 * Reads the previous character in the current charset using the
	 * character methods of the source.
	 * @return [char]
	 * @throws EOFException
	 */
	public final char readPrevious()
		throws EOFException
	{
		if (source.getPosition() > 0) {

			if (charset >= 0) {

				return CharEncoder.decodeChar(source.readPreviousByte(), charset);

			} else if (charset == -1) {

				return source.readPreviousUtf8Char();

			} else if (charset == -2) {

				return source.readPreviousBigEndianChar();

			} else if (charset == -3) {

				return source.readPreviousLittleEndianChar();

			}
		}
		throw new EOFException();
	}

	/**
	 * Returns the position after skipping to the specified line, or the
	 * end position if the text has fewer lines.
	 * @param lineNumber the line number, starting at 1.
	 * @return [int]
	 */
	public final int skipLines(
		final int lineNumber
	) {
		// Rewinds and skips the byte-order mark again, so counting starts at the first character.
		source.seek(0);
		IniReader.detectCharset(source, charset);
		int currentLine = 1;
		// Lines end at '\n'. Line 1 returns the position just after the byte-order mark.
		while (source.available() > 0 && currentLine < lineNumber)
			if (readChar() == '\n')
				currentLine++;
			
		return source.getPosition();
	}

	/**
	 * Gets position of the specified substring or -1.
	 * @param substring the text to find.
	 * @param startPos the position to start at, or a negative value for the
	 * current position.
	 * @param endPos the position to stop at, or a negative value for none.
	 * @param ignoreCase true to compare case-insensitively.
	 * @return position of the substring or -1
	 */
	public final int indexOfText(
		final String substring,
		final int startPos,
		final int endPos,
		final boolean ignoreCase
	) {
		// The position is saved and restored at the end, so a search leaves the reader where it
		// was.
		final int currentPos = source.getPosition();
		if (startPos >= 0)
			source.seek(startPos);

		char[] substr;
		if (ignoreCase)
			substr = substring.toLowerCase().toCharArray();
		else
			substr = substring.toCharArray();

		final int substrLen = substr.length;
		int result = -1,
			substrPos = 0;
		while (source.available() > 0) {
			
			// A char may take several bytes, so its position is taken before it is read.
			final int charPos = source.getPosition();
			char sourceChar;
			if (ignoreCase)
				sourceChar = Character.toLowerCase(readChar());
			else
				sourceChar = readChar();
			
			if (sourceChar == substr[substrPos]) {
				if (result < 0)
					result = charPos;
				substrPos++;
				if (substrPos >= substrLen)
					break;
			} else if (substrPos > 0) {
				// A failed match starts again one char after its first char, so an overlapping
				// match such as "aab" in "aaab" is found.
				source.seek(result);
				readChar();
				result = -1;
				substrPos = 0;
			}
			// Checked after each char, so a match must finish before reaching endPos.
			if (endPos >= 0 && source.getPosition() >= endPos)
				break;
		}
		source.seek(currentPos);
		// A match cut off by the end of the text or by endPos is no match.
		return substrPos < substrLen ? -1 : result;
	}

	public final int available()
	{
		return source.available();
	}

	public final void close()
	{
		source.close();
	}

	/**
	 * Rethrows the specified throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
		Throwable thrown
	) throws T {
		throw (T)thrown;
	}

}
