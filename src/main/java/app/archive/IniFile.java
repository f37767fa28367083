/*
 * Holds INI-style text as named sections of string entries and remembers the order in which
 * sections and keys first appeared, so write can reproduce that order. parse and put create a
 * section lazily and register it in sections, keyOrder and sectionOrder together, which keeps the
 * three structures in step; get and keys only look things up. Entries before any header belong to
 * the section named by the empty string, which write emits first and without a header. With
 * ignoreCase, section names and the keys of key=value lines are lowercased as they are parsed, and
 * put, get and keys lowercase their arguments, while values keep their case.
 */
package app.archive;

import app.ui.EncodingWriter;
import app.ui.IniReader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public
final
class IniFile
{
	private Hashtable		sections;
	private boolean 		ignoreCase;
	private Vector			sectionOrder;
	private Hashtable		keyOrder;

	// Section-Key-Value mappings
	//		Hashtable(String)
	//			Hashtable(String, String)

	// Ordering objects
	//		Vector(String) <-- section names
	//			Hashtable(String)
	//				Vector(String) <-- key names

	public IniFile(final String iniFileUrl, final boolean ignoreCase)
	{
		// If open returns null, readLine treats that as end of input and the file comes out empty.
		final IniReader reader = IniReader.open(iniFileUrl);
		parse(reader, ignoreCase);
	}

	public IniFile(final IniReader reader, final boolean ignoreCase)
	{
		parse(reader, ignoreCase);
	}

	/**
	 * Starts with no sections, ready to be filled by put.
	 */
	public IniFile(final boolean ignoreCase)
	{
		this.sections = new Hashtable();
		this.ignoreCase = ignoreCase;
		this.sectionOrder = new Vector();
		this.keyOrder = new Hashtable();
	}

	private void parse(final IniReader reader, final boolean ignoreCase)
	{
		this.sections = new Hashtable();
		this.ignoreCase = ignoreCase;
		this.sectionOrder = new Vector();
		this.keyOrder = new Hashtable();

		String sectionName = "";
		Hashtable currentSection = null;
		Vector currentKeys = null;

		String line;
		while ((line = readLine(reader)) != null)
		{
			// Check if it's a key=value line
			int eqPos = line.indexOf('=');

			if (eqPos >= 0)
			{
				if (currentSection == null)
				{
					// Reopening a section name seen earlier appends to that section's map and key
					// order rather than starting a new one.
					currentSection = (Hashtable) this.sections.get(sectionName);
					if (currentSection == null)
					{
						currentSection = new Hashtable();
						this.sections.put(sectionName, currentSection);

						currentKeys = new Vector();
						this.keyOrder.put(sectionName, currentKeys);

						this.sectionOrder.addElement(sectionName);
					}
					else
						currentKeys = (Vector) this.keyOrder.get(sectionName);
				}

				// Key and value are both trimmed, but only the key is lowercased under ignoreCase;
				// a repeated key replaces the stored value.
				String key = ignoreCase ? line.substring(0, eqPos).trim().toLowerCase() : line.substring(0, eqPos).trim();
				currentSection.put(key, line.substring(eqPos + 1).trim());
				currentKeys.addElement(key);
			}
			else
			{
				// No '=' on this line: a '[' starts a header or a bracket entry, anything else is
				// a bare entry.
				int sqPos = line.indexOf('[');

				if (sqPos >= 0)
				{
					final String remainder = line.substring(sqPos + 1);
					final int closeSquarePos = remainder.indexOf(']');
					if (closeSquarePos >= 0)
					{
						// Only the text between '[' and the first ']' is kept, untrimmed, so "[ A
						// ]" names the section " A " and anything outside the brackets is dropped.
						sectionName = ignoreCase ? remainder.substring(0, closeSquarePos).toLowerCase() : remainder.substring(0, closeSquarePos);
						// The section is created only when its first entry arrives, so a header
						// with no entries records nothing. For "[A]", "x=1", "[B]", "[A]", "y=2"
						// the result is one section A with keys x then y, and B is never recorded.
						currentSection = null;
					}
					else
					{
						if (currentSection == null)
						{
							currentSection = (Hashtable) this.sections.get(sectionName);
							if (currentSection == null)
							{
								currentSection = new Hashtable();
								this.sections.put(sectionName, currentSection);

								currentKeys = new Vector();
								this.keyOrder.put(sectionName, currentKeys);

								this.sectionOrder.addElement(sectionName);
							}
							else
								currentKeys = (Vector) this.keyOrder.get(sectionName);
						}

						// A '[' with no closing ']' is stored as a bare entry of the text after
						// the '[', so "[abc" becomes key and value "abc".
						currentSection.put(remainder, remainder);
						currentKeys.addElement(remainder);
					}
				}
				else
				{
					if (currentSection == null)
					{
						currentSection = (Hashtable) this.sections.get(sectionName);
						if (currentSection == null)
						{
							currentSection = new Hashtable();
							this.sections.put(sectionName, currentSection);

							currentKeys = new Vector();
							this.keyOrder.put(sectionName, currentKeys);

							this.sectionOrder.addElement(sectionName);
						}
						else
							currentKeys = (Vector) this.keyOrder.get(sectionName);
					}

					// Bare lines keep their original case even when ignoreCase is set.
					currentSection.put(line, line);
					currentKeys.addElement(line);
				}
			}
		}
	}

	/**
	 * Writes a byte order mark, then the empty-named section's entries with no header, then each
	 * other section in first-seen order as a "[name]" line, a blank line, its entries and another
	 * blank line. Lines end in "\r\n", and key and value are separated by tab, '=', tab.
	 */
	public final void write(final EncodingWriter writer) throws IOException
	{
		Hashtable currentSection;
		Enumeration keyEnum;
		Vector currentKeys;
		String key;
		String value;
		String sectionName;

		sectionName = "";
		currentSection = (Hashtable) this.sections.get(sectionName);
		//write the unicode mark
		writer.writeBom();

		// Write those key-values which are not in a section "first".
		if (	currentSection != null)
		{
			currentKeys = (Vector) this.keyOrder.get(sectionName);
			keyEnum = currentKeys.elements();
			if (keyEnum.hasMoreElements())
			{

				// for each key in the section
				while (keyEnum.hasMoreElements())
				{
					key = (String) keyEnum.nextElement();
					value = (String) currentSection.get(key);
					// An entry whose value equals its key is written as a bare line, and reading
					// that line back gives the same entry.
					if(value.equals(key))
						writer.writeString(value + "\r\n");
					else
						writer.writeString(key + "\t=\t" + value + "\r\n");
				}
				writer.writeString("\r\n");
			}
		}

		Enumeration e = this.sectionOrder.elements();

		// for each section
		while (e.hasMoreElements()) {
			sectionName = (String) e.nextElement();
			// The empty-named section was already written before this loop, so it is skipped here.
			if(sectionName.length() != 0){
				currentSection = (Hashtable) this.sections.get(sectionName);
				currentKeys = (Vector) this.keyOrder.get(sectionName);
				keyEnum = currentKeys.elements();
				if (	 keyEnum.hasMoreElements()) {
					writer.writeString("[" + sectionName + "]\r\n\r\n");

					// for each key in the section
					while (keyEnum.hasMoreElements()) {
						key = (String) keyEnum.nextElement();
						value = (String) currentSection.get(key);
						if(value.equals(key))
							writer.writeString(value + "\r\n");
						else
							writer.writeString(key + "\t=\t" + value + "\r\n");
					}
					writer.writeString("\r\n");
				}
			}

		}
	}

	public final void put(String sectionName, String key, String value)
	{
		System.out.println(sectionName + ", " + key + " = '" + value + "'");
		// A null value becomes empty, and an empty or null key takes the value, so put("s", null,
		// "note") stores the bare entry "note".
		if (value == null){value = "";}
		if(key == null || key.length() == 0){key = value;}
		if(sectionName == null){sectionName = "";}
		if (this.ignoreCase)
		{
			sectionName = sectionName.toLowerCase();
			key = key.toLowerCase();
		}

		Hashtable currentSection = (Hashtable) this.sections.get(sectionName);
		Vector currentKeys;
		if (currentSection == null)
		{
			currentSection = new Hashtable();
			this.sections.put(sectionName, currentSection);

			currentKeys = new Vector();
			this.keyOrder.put(sectionName, currentKeys);

			this.sectionOrder.addElement(sectionName);
		}
		else
			currentKeys = (Vector) this.keyOrder.get(sectionName);

		// A key already in the section keeps its place in the order and takes the new value.
		if (currentSection.put(key, value) == null)
			currentKeys.addElement(key);
	}

	public final String get(String sectionName, String key)
	{
		// Returns null for an empty or null key, a missing section or a missing key alike.
		if(key == null || key.length() == 0){return null;}
		if(sectionName == null){sectionName = "";}
		if (this.ignoreCase)
		{
			sectionName = sectionName.toLowerCase();
			key = key.toLowerCase();
		}

		Hashtable currentSection = (Hashtable) this.sections.get(sectionName);
		if (currentSection == null)
			return null;

		return (String) currentSection.get(key);
	}

	public final Enumeration sectionNames()
	{
		return this.sectionOrder.elements();
	}

	public final Enumeration keys(String sectionName)
	{
		if(sectionName == null){sectionName = "";}
		if (this.ignoreCase)
			sectionName = sectionName.toLowerCase();

		// Unlike sectionNames, an unknown section gives null rather than an empty enumeration, so
		// callers must check before iterating.
		final Vector currentKeys = (Vector) this.keyOrder.get(sectionName);
		if (currentKeys == null)
			return null;

		return currentKeys.elements();
	}


    /** Reads the next non-empty line, with tabs as spaces and ';' comments stripped. */
    public static String readLine(final IniReader reader)
    {
    	// A null reader reads as end of input.
    	if (reader == null)
    		return null;

		while (reader.available() > 0)
		{
			String line = "";
		    char c;
			// Reads up to a newline or end of input; tabs become spaces and carriage returns are
			// dropped, so CRLF and LF text read alike.
			while ((reader.available() > 0) && ((c = reader.readChar()) != '\n'))
			{
				if (c == '\t')
					c = ' ';

				if (c != '\r')
					line += c;
			}

			// Everything from the first ';' is removed, even inside a value, so "a=b;c" reads as
			// "a=b".
			final int semiPos = line.indexOf(';');
			if (semiPos >= 0)
				line = line.substring(0, semiPos);

			// Blank and comment-only lines are skipped, and null is returned only once input runs
			// out.
			line = line.trim();
			if (line.length() > 0)
				return line;
		}

		return null;
    }
}
