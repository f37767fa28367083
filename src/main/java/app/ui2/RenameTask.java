/*
 * Renames each selected entry in place following a naming pattern. run first moves the counter's
 * start value out of the pattern, then renames every entry to what applyPattern builds from its
 * name. Inside square brackets N is the base name, E the extension without its dot, C the counter,
 * and + or - change it; other characters are copied.
 */
package app.ui2;

import java.util.Enumeration;

import app.fileio.FileConnectionApi;
import app.fileio.FileUtil;

/**
 * Rename task.
 */
public final class RenameTask extends Operation {
	
	/**
	 * Naming pattern.
	 */
	private String pattern;
	
	/**
	 * Counter value; -1 in case no counter is specified.
	 */
	private int counter;
	
	/**
	 * Creates a rename task.
	 * 
	 * @param pattern Naming pattern.
	 */
	public RenameTask(String pattern) {
		
		this.pattern = pattern;
		// Stays -1 unless the pattern has a C inside brackets.
		counter = -1;
		
		Counter.rebuild();
	}
	
	public final void run() {
		
		// Selected entries
		Enumeration entries = null;

		// FileConnection instance
		FileConnectionApi conn = null;

		if (view != null) {
			view.setMaximum(Counter.size());
			view.setProgress(0);
		}
		
		String entry, newName, path;
		int i;
		
		// Parse naming pattern
		String newPattern = "";
		char c;
		boolean isGroup = false, isCount = false;
		
		// Digits after the first bracketed C, up to its ], become the counter start and are
		// removed: [N]_[C12] gives counter 12 and pattern [N]_[C]. A later bracketed C keeps its
		// digits as text.
		for (i = 0; i < pattern.length(); i++) {
			
			switch (c = pattern.charAt(i)) {
			
			// A [ inside an open group closes it rather than nesting.
			case '[':
				
				// Start or end of group
				isGroup = ! isGroup;
				
				newPattern = new StringBuffer().append(newPattern).append(c).toString();
				
				break;
				
			case ']':
				
				// End of group
				if (isGroup) {
					
					isCount = isGroup = false;
				}
				
				newPattern = new StringBuffer().append(newPattern).append(c).toString();
				
				break;
			
			case 'N':
			case 'n':
			case 'E':
			case 'e':
			case '+':
			case '-':
				
				newPattern = new StringBuffer().append(newPattern).append(c).toString();
				
				break;
				
			case 'C':
			case 'c':
				
				// Counter; following digits give its start value
				if (isGroup && counter < 0) {
					
					counter = 0;
					isCount = true;
				}
				
				newPattern = new StringBuffer().append(newPattern).append(c).toString();
				
				break;

			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				
				// Counter
				if (isCount) {

					counter = (counter * 10) + (c - '0');
				}
				else {
					
					newPattern = new StringBuffer().append(newPattern).append(c).toString();
				}
				
				break;
				
			default:
				
				newPattern = new StringBuffer().append(newPattern).append(c).toString();
			}
		}

		pattern = newPattern;
		
		try {
			
			entries = Counter.keys();
			
			// All entries share one counter that changes only through + or -, so without them
			// every entry gets the same number.
			while (active && entries.hasMoreElements()) {
				
				entry = (String)entries.nextElement();
				
				if (view != null) {
					
					view.setStatusText(entry);
				}
				
				// path keeps everything up to the last '/'; rename receives only the new name.
				i = entry.lastIndexOf('/') + 1;
				
				path = entry.substring(0, i);
				
				newName = entry.substring(i);
				
				// Open file entry
				(conn = (FileConnectionApi)FileUtil.open(new StringBuffer().append("file:///").append(path).append(newName).toString())).rename(applyPattern(newName));
				
				// Close FileConnection instance
				conn.close();
				
				if (view != null) {

					view.addProgress(1);
				}
			}
		}
		catch (Exception e) {
			
			// The first failure stops the loop, leaving later entries unrenamed.
			appendError(e);
			
			// Close FileConnection instance
			if (conn != null) {
				
				try {
					
					conn.close();
				}
				catch (Exception ec) {
				}
			}
		}
	}
	
	/**
	 * For photo.jpg, pattern [N]_[C].[E][+] and counter 5, the result is photo_5.jpg and counter
	 * becomes 6.
	 */
	private String applyPattern(String name) {
		
		String newName = "", extension = "";
		boolean isGroup = false;
		char c;
		int i, j = pattern.length(), dot;
		
		// Obtain base name and extension from original name 
		if ((dot = name.lastIndexOf('.')) >= 0 && dot < name.length()) {
			
			// A name without a dot gets an empty extension.
			extension = name.substring(dot + 1);
			name = name.substring(0, dot);
		}
		
		for (i = 0; i < j; i++) {
			
			switch (c = pattern.charAt(i)) {
			
			case '[':
				
				// So [[ yields a literal [ and no open group.
				if (isGroup) {
					
					// Within a group; keep the character
					isGroup = false;
					
					newName = new StringBuffer().append(newName).append(c).toString();
				}
				else {
					
					// Start of group
					isGroup = true;
				}
				
				break;
				
			case ']':
				
				// Ignore this character
				if (isGroup) {
					
					isGroup = false;
				}
				else {

					newName = new StringBuffer().append(newName).append(c).toString();
				}
				
				break;
			
			case 'N':
			case 'n':
				
				if (isGroup) {
					
					// Original name (without extension)
					newName = new StringBuffer().append(newName).append(name).toString();
				}
				else {
					
					newName = new StringBuffer().append(newName).append(c).toString();
				}
				
				break;
				
			case 'C':
			case 'c':
				
				if (isGroup) {
					
					// Counter
					newName = new StringBuffer().append(newName).append(Integer.toString(counter)).toString();
				}
				else {
					
					newName = new StringBuffer().append(newName).append(c).toString();
				}
				
				break;
			
			case 'E':
			case 'e':
				
				// Extension
				if (isGroup) {
					
					// Original extension
					newName = new StringBuffer().append(newName).append(extension).toString();
				}
				else {
					
					newName = new StringBuffer().append(newName).append(c).toString();
				}
				
				break;

			case '+':
				
				if (isGroup) {
					
					// Counter increment
					counter++;
				}
				else {
					
					newName = new StringBuffer().append(newName).append(c).toString();
				}
				
				break;

			case '-':
					
					if (isGroup) {
						
						// Counter decrement
						counter--;
					}
					else {
						
						newName = new StringBuffer().append(newName).append(c).toString();
					}
					
					break;
								
			default:
				
				newName = new StringBuffer().append(newName).append(c).toString();
			}
		}
		
		return newName;
	}
}
