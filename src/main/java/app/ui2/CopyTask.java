package app.ui2;

import java.util.Enumeration;
import java.util.Vector;

import app.ui.Localizer;

/**
 * Copy task.
 */
public final class CopyTask extends Operation {
	
	/**
	 * The first pass sums the sizes of all selected entries to set the progress maximum. It stops
	 * early once active is cleared.
	 */
	public final void run() {
		
		// Determine total size of all selected files and directories
		if (view != null) {
			Enumeration entries = Counter.keys();
			long total = 0;
			
			while (active && entries.hasMoreElements()) {
				total += FileUtil.getSize((String)entries.nextElement(), true);
			}
			view.setMaximum((int)total);
		}
		
		boolean isOverwrite = false;
		boolean isNoToAll = false;

		String currentPath = MidletInfo.currentPath;
		
		boolean isRenamed, exists;
		String nameSuffix, baseName, dest;
		
		Vector errors = new Vector();
		
		// Iterate through selected entries
		int i;
		// A fresh enumeration is needed because the sizing pass consumed the first one.
		Enumeration entries = Counter.keys();
		
		while (active && entries.hasMoreElements()) {
			
			String entry = (String)entries.nextElement();
			
			// A trailing '/' is ignored when locating the last separator, so a directory keeps its
			// slash in name. Example: "a/b/" gives i = 1 and name "b/".
			i = ((entry.charAt(entry.length() - 1) == '/') ? entry.substring(0, entry.length() - 1) : entry).lastIndexOf('/');
			
			String name = entry.substring(i + 1);
			
			exists = FileUtil.pathExists(dest = currentPath + name);
			
			isRenamed = Counter.getFlag(entry);
			
			if (exists) {
			
				// Copying onto the same path, compared without case, builds a new name from string
				// 82 and then string 83 with a counter starting at 2. isRenamed is cleared so the
				// source is never removed.
				if (entry.equalsIgnoreCase(dest)) {
					
					if (name.endsWith("/")) {
						
						baseName = name.substring(0, name.length() - 1);
						nameSuffix = "/";
					}
					else if ((i = name.lastIndexOf('.')) >= 0) {
						
						baseName = name.substring(0, i);
						nameSuffix = name.substring(i);
					}
					else {
						
						baseName = name;
						nameSuffix = "";
					}

					// Find a free name for the copy
					if (exists = FileUtil.pathExists(dest = currentPath + Localizer.getStringWithArg(this, 82, baseName) + nameSuffix)) {
						
						i = 2;
						
						// This loop ends only on a name that does not exist, so exists is false
						// and the copy below runs.
						while (exists = FileUtil.pathExists(
								dest = currentPath + Localizer.getStringWithArgs(this, 83, new String[] {baseName, Integer.toString(i++)}) + nameSuffix))
							;
					}

					isRenamed = false;
				}
				else {
					
					// Check whether noAll or yesAll has been chosen previously
					if (! isNoToAll) {

						// This thread blocks on waitThread until the user answers. The close
						// command aborts the whole task. Once extra or cancel is chosen, no
						// further dialogs appear and isOverwrite keeps that last answer for every
						// later conflict.
						OverwriteConfirmAlert dialog = new OverwriteConfirmAlert(name, MidletInfo.browser);

						// User must react to dialog
						MidletInfo.displayManager.show(dialog);
						
						// Start thread to monitor user reaction to dialog
						dialog.waitThread.start();

						// Wait for user reaction
						try {
							dialog.waitThread.join();
						}
						catch (InterruptedException e) { }
						
						isOverwrite = (dialog.chosenCommand == dialog.confirmCommand || dialog.chosenCommand == dialog.yesToAllCommand);
						
						if (dialog.chosenCommand == dialog.closeCommand) {
							return;
						}
						
						if (dialog.chosenCommand == dialog.yesToAllCommand || dialog.chosenCommand == dialog.noToAllCommand) {
							isNoToAll = true;
						}
						
						Counter.showRunningOperation();
					}
				}
			}

			// An entry is copied only when the destination is free or overwriting was chosen.
			if (! exists || isOverwrite) {
				
				if (! isRenamed) {
					
					// Copy entry
					if (! FileUtil.copy(entry, dest, view, errors)) {
						
						// errors holds String[] argument arrays. It is cleared after each report
						// so each entry reports only its own failures.
						reportErrors(errors, 24);
						
						errors.removeAllElements();
					}
				}
				else {
					
					// Move or rename entry; a source whose copy failed is kept
					if (! (isRenamed = FileUtil.copy(entry, dest, view, errors))) {
					
						reportErrors(errors, 25);
						
						errors.removeAllElements();
					}

					// Directories are reported instead of being deleted
					if (FileUtil.isDirectory(entry)) {
						
						output.append(Localizer.getStringWithArg(this, 70, name));
					}
					else if (isRenamed) {
						
						// Single file copied; perform physical delete
						FileUtil.delete(entry, true, view);
					}
				}
			}
		}
	}
	
	private void reportErrors(Vector errors, int key) {

		for (int i = 0; i < errors.size(); i++) {
			
			output.append(Localizer.getStringWithArgs(this, key, (String[])errors.elementAt(i)));
		}
	}
}
