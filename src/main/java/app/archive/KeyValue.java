/*
 * Reads one key/value pair from the next non-empty line of an IniReader; a line without '=' gives
 * a pair whose key and value are both that line.
 */
package app.archive;

import app.ui.IniReader;

public
final
class KeyValue
{
	public String key;
	public String value;

	private KeyValue(final String key, final String value)
	{
		this.key = key;
		this.value = value;
	}

	public static KeyValue parse(final IniReader reader)
	{
		try
		{
			final String line = IniFile.readLine(reader);
			if (line == null)
				return null;

			final int eqPos = line.indexOf('=');
			if (eqPos >= 0)
				return new KeyValue(line.substring(0, eqPos).trim(), line.substring(eqPos + 1).trim());
			else
				return new KeyValue(line, line);
		}
		catch (Exception e)
		{
			// Failures are logged and reported as null, the same result as end of input.
			ErrorLog.logError(99, e);
		}

		return null;
	}
}
