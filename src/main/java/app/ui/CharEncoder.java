package app.ui;

import app.archive.ArchiveStream;
import app.archive.ErrorLog;
import app.archive.FileStorage;
import app.archive.KeyValue;
import app.fileio.FileConnectionApi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * This class is used to associate file characters with their symbols in
 * memory. Non-Unicode encodings are described by a simple mapping table stored
 * in the "enc" (encoding) folder. These tables are loaded from the file
 * <code>enc.ini</code> at the initialization stage. All other modules address
 * the tables using the relative index predefined inside <code>CharEncoder</code>.
 * Negative charset codes stand for Unicode: -1 is UTF-8, -2 is UTF-16
 * big-endian and -3 is UTF-16 little-endian.
 */
public final class CharEncoder {

	/**
	 * Contains character decoders for all non-Unicode codepages.
	 */
	private static char[][] tables;

	/**
	 * Caches character codes for fast lookups and can be nulled if lack of heap memory.
	 */
	private static byte[][] encodeTable;

	/**
	 * Contains names of codepage files accessible inside the "enc" directory.
	 */
	public static String[] encodingNames;

	/**
	 * Contains the keys of the codepage entries listed in enc.ini.
	 */
	public static String[] encodingLabels;

	/**
	 * Used when enc.ini has no DEFAULT or ARCHIVE entry. 0 is the first codepage listed there.
	 */
	public static int defaultCharset = 0,
		archiveCharset = 0;
	
	/**
	 * Initializes the file character tables.
	 * @param full true to also build the reverse lookup tables.
	 */
	public static void init(
		boolean full
	) {
		IniReader reader = null;
		Vector initEnc = new Vector();
		String defaultEnc = null,
			archiveEnc = null;
		ArchiveStream archStream = new ArchiveStream(
			ColorUtil.openResource("/enc/enc.ini")
		);
		// With no byte-order mark, enc.ini itself is read as UTF-8.
		int charset = IniReader.detectCharset(archStream, -1);
		reader = new IniReader(
			new ByteReader(archStream),
			charset
		);

		KeyValue kv;
		// Only the first DEFAULT and ARCHIVE keys are taken. A repeated one falls through and is
		// registered as a codepage with that key.
		while ((kv = KeyValue.parse(reader)) != null)
			if (
				defaultEnc == null &&
				kv.key.equals("DEFAULT")
			) {
				defaultEnc = kv.value;
			} else if (
				archiveEnc == null &&
				kv.key.equals("ARCHIVE")
			) {
				archiveEnc = kv.value;
			} else {
				initEnc.addElement(kv);
			}
		reader.close();

		// Each table gives the chars for bytes 128..255 at indexes 0..127.
		tables = new char[initEnc.size()][128];
		encodingLabels = new String[initEnc.size()];
		encodingNames = new String[initEnc.size()];

		for (int i = 0; i < initEnc.size(); i++) {
			encodingLabels[i] = ((KeyValue)initEnc.elementAt(i)).key;
			encodingNames[i] = ((KeyValue)initEnc.elementAt(i)).value;

			try {
				// The text table "name.ini" is tried first. A NullPointerException while reading
				// it switches to the binary "name.enc".
				reader = IniReader.open(
					"/enc/"
					+ encodingNames[i]
					+ ".ini"
				);
				
				// Bytes not listed in the file decode as byte minus 128, e.g. 0x80 becomes char 0.
				for (int j = 0; j < 128; j++)
					tables[i][j] = (char)j;
	
				KeyValue mapping;
				while ((mapping = KeyValue.parse(reader)) != null)
					try {
						// Keys and values are hex, e.g. key "80" with value "0402" maps byte 0x80
						// to char 0x0402. Keys outside 80..FF and unparsable lines are skipped
						// silently.
						tables[i][Integer.parseInt(mapping.key, 16) - 128]
							= (char)Integer.parseInt(mapping.value, 16);
					} catch (Exception e) {
					}
				reader.close();

			} catch (NullPointerException e) {
				try {
					DataInputStream input = new DataInputStream(
						ColorUtil.openResource("/enc/"
							+ encodingNames[i]
							+ ".enc"
					));

					// The binary table is 128 big-endian chars, 256 bytes in all.
					for (int j = 0; j < 128; j++)
						tables[i][j] = input.readChar();

					input.close();
				} catch (Exception ex) {
					// A failed table stays registered with whatever it held when the error
					// occurred.
					ErrorLog.logError(39, ex);
				}
			} catch (Exception e) {
				ErrorLog.logError(39, e);
			}
		}

		if (full) {
			// Build the other way decoder for each codepage.
			try {
				// The reverse table takes 65536 bytes per codepage. On OutOfMemoryError it is
				// dropped, and encodeChar falls back to a linear search.
				encodeTable = new byte[initEnc.size()][Character.MAX_VALUE + 1];
				for (int i = 0; i < initEnc.size(); i++) {
					for (int j = 0; j < Character.MAX_VALUE + 1; j++)
						encodeTable[i][j] = 32;
					for (int j = 0; j < 128; j++)
						encodeTable[i][tables[i][j]] = (byte)(j + 128);
				}
			} catch (OutOfMemoryError e) {
				encodeTable = null;
			}
		} else {
			encodeTable = null;
		}

		// Must run after the tables are loaded, because parseCharset searches encodingNames.
		if (defaultEnc != null)
			defaultCharset = parseCharset(defaultEnc);
		if (archiveEnc != null)
			archiveCharset = parseCharset(archiveEnc);
	}

	/**
	 * Encodes the specified string to binary using the specified charset.
	 * @param string the text to encode.
	 * @param charset the charset code.
	 * @return the binary representation of the string.
	 */
	public static byte[] encode(
		String string,
		int charset
	) {
		// Stays null for codes below -3 or when UTF-8 is unsupported.
		byte[] result = null;

		if (charset >= 0) {
			
			// One byte per char; unmappable chars become a space.
			result = new byte[string.length()];
			char[] chars = string.toCharArray();
			for (int i = 0; i < string.length(); i++)
				result[i] = (byte)encodeChar(chars[i], charset);

		} else if (charset == -1) { // UTF-8

			try {
				result = string.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				ErrorLog.logError(40, e);
			}

		} else if (charset == -2) { // UTF-16 big-endian
			
			// Two bytes per char, high byte first. No byte-order mark is added here.
			result = new byte[string.length() << 1];
			char[] chars = string.toCharArray();
			for (int i = 0; i < string.length(); i++) {
				result[(i << 1)]     = (byte)(chars[i] >>> 8);
				result[(i << 1) + 1] = (byte)(chars[i]);
			}

		} else if (charset == -3) { // UTF-16 little-endian
			
			result = new byte[string.length() << 1];
			char[] chars = string.toCharArray();
			for (int i = 0; i < string.length(); i++) {
				result[(i << 1)]     = (byte)chars[i];
				result[(i << 1) + 1] = (byte)(chars[i] >>> 8);
			}

		}

		return result;
	}

	/**
	 * Gets the length required for storage of the specified
	 * string in the specified charset.
	 * @param string the text to measure.
	 * @param charset the charset code.
	 * @return the length in bytes, or -1 for an unknown charset
	 */
	public static int encodedLength(
		String string,
		int charset
	) {
		if (charset >= 0) {

			return string.length();

		} else if (charset == -1) { // UTF-8

			try {
				return string.getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException e) {
				ErrorLog.logError(41, e);
			}

		} else if (charset == -2 || charset == -3) { // UTF-16

			return string.length() << 1;

		}
		// Also reached when UTF-8 is unsupported.
		return -1;
	}

	/**
	 * Reads a non-null terminated string from InputStream.
	 * @param input the stream to read from.
	 * @param bytesToRead the maximum number of bytes to read.
	 * @param charset the charset code.
	 * @return [String]
	 * @throws IOException
	 */
	public static String readString(
		InputStream input,
		int bytesToRead,
		int charset
	) throws IOException {
		byte[] buffer = new byte[bytesToRead];
		// A single read may return fewer bytes than asked, so reading goes on until all are in
		// or the stream ends; the bytes read are decoded, none at all giving an empty string.
		int count = 0, read;
		while (count < bytesToRead && (read = input.read(buffer, count, bytesToRead - count)) > 0)
			count += read;
		return decode(buffer, 0, count, charset);
	}

	/**
	 * Converts the specified binary into a string using the specified charset.
	 * @param buffer the bytes to decode.
	 * @param offset the index of the first byte.
	 * @param length the number of bytes to decode.
	 * @param charset the charset code.
	 * @return [String]
	 */
	public static String decode(
		byte[] buffer,
		int offset,
		int length,
		int charset
	) {
		String result = null;

		if (charset >= 0) {

			StringBuffer sb = new StringBuffer(buffer.length);
			for (int i = 0; i < length; i++)
				sb.append(decodeChar(buffer[i + offset], charset));
			result = sb.toString();

		} else if (charset == -1) { // UTF-8

			try {
				result = new String(buffer, offset, length, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				ErrorLog.logError(42, e);
			}
			
		} else if (charset == -2) { // UTF-16 big-endian

			StringBuffer sb = new StringBuffer(buffer.length / 2);
			// A trailing odd byte is dropped.
			if (length % 2 != 0)
				length--;
			for (int i = 0; i < length; i += 2)
				sb.append((char)(
					((char)buffer[i + offset]) << 8
					| (buffer[i + offset + 1] & 0xff)
				));
			result = sb.toString();

		} else if (charset == -3) { // UTF-16 little-endian

			StringBuffer sb = new StringBuffer(buffer.length / 2);
			if (length % 2 != 0)
				length--;
			for (int i = 0; i < length; i += 2)
				sb.append((char)(
					((char)buffer[i + offset + 1]) << 8
					| (buffer[i + offset] & 0xff)
				));
			result = sb.toString();

		}
		
		return result;
	}

	/**
	 * Decodes a character code from the specified charset.
	 * @param chr the character code.
	 * @param charset the codepage index.
	 * @return [char]
	 */
	public static char decodeChar(
		int chr,
		int charset
	) {
		// Signed bytes arrive as -128..-1; adding 256 maps -128 to 128, which is table index 0.
		if (chr < 0)
			chr += 256;
		if (chr < 128)
			return (char)chr;
		else
			return tables[charset][chr - 128];
	}

	/**
	 * Encodes the character code into the specified charset.
	 * @param chr the character.
	 * @param charset the codepage index.
	 * @return [int]
	 */
	public static int encodeChar(
		char chr,
		int charset
	) {
		if (chr < 128) {

			return chr;

		} else {

			if (encodeTable != null) {
				// The mask turns stored bytes 128..255 back into positive ints.
				return encodeTable[charset][chr] & 255;
			} else {
				// The search returns the lowest matching byte, while the reverse table keeps the
				// highest.
				for (int i = 0; i < 128; i++)
					if (chr == tables[charset][i])
						return i + 128;

				return 32;
			}
		
		}
	}

	/**
	 * Converts the file contents with encoding <code>sourceEncoding</code>
	 * into <code>destEncoding</code>.
	 * @param source the file to read.
	 * @param dest the file to write.
	 * @param sourceEncoding the charset code of the source.
	 * @param destEncoding the charset code of the destination.
	 * @param addBOM true to write a byte-order mark first.
	 * @throws IOException
	 */
	public static void convert(
		FileConnectionApi source,
		FileConnectionApi dest,
		int sourceEncoding,
		int destEncoding,
		boolean addBOM
	) throws IOException {
		// Refused only when a Unicode side is involved and both handles name the same path. In
		// that case byte counts can differ and the writer would overrun bytes still to be read.
		if ((sourceEncoding >= 0 && destEncoding >= 0)
			|| 
			!(
				source.getPath() + source.getName())
				.equals(
				dest.getPath() + dest.getName()
			)
		) {
			ByteReader reader = new ByteReader(new FileStorage(source));
			// Skips a byte-order mark if present. The detected code is discarded and
			// sourceEncoding is used.
			IniReader.detectCharset(reader, defaultCharset);
			IniReader in = new IniReader(reader, sourceEncoding);
			EncodingWriter out = new EncodingWriter(dest.openOutputStream(), destEncoding);
			
			if (addBOM)
				out.writeBom();
	
			while (in.available() > 0)
				out.writeChar(in.readChar());

			// Only the output stream is closed here; dest itself stays open for the caller.
			out.stream.close();
			in.close();
		} else {
			throw new IOException("For Unicode conversion source and destination files must be distinct");
		}
	}

	/**
	 * Returns symbol codepage.
	 * @param charsetName a charset number or the name of a codepage file.
	 * @return [int]
	 */
	public static int parseCharset(
		String charsetName
	) {
		try {
			// A numeric string is the code itself, e.g. "-1" for UTF-8.
			return Integer.parseInt(charsetName);
		} catch (NumberFormatException e) {}
		
		for (int i = 0; i < encodingNames.length; i++)
			if (encodingNames[i].equals(charsetName))
				return i;

		// An unknown name falls back to codepage 0.
		return 0;
	}

}
