package app.ui2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.ui.CursorNavigator;

/**
 * Application keyboard map.
 */
public final class KeyMap {
	
	/**
	 * Hashtable for getting keys by identifier.
	 */
	private static Hashtable/*<Integer, KeyItem>*/ keysById;
	
	/**
	 * Hashtable for getting key code bound to a key.
	 */
	private static Hashtable/*<KeyItem, Integer>*/ codesByKey;
	
	static {
		
		// Both tables start empty until resetDefaults or load fills them.
		keysById = new Hashtable();
		codesByKey = new Hashtable();
	}

	/**
	 * Obtains a new key code for a new key.
	 * 
	 * @param lowRange <code>true</code> to return the next free key code below 256 or <code>false</code> to return the
	 *                 next free key code equal to or higher than 256.
	 * @return The next free key code.
	 */
	private static int nextFreeCode(boolean lowRange) {
		
		// Codes are read from each KeyItem's hashCode(). The low range returns one more than the
		// highest code below 256, or 0 when none exists; for codes 0, 1 and 2 it returns 3. The
		// high range returns one more than the highest code of 256 or above, or 256 when none
		// exists.
		int next = -1, i, j = 256;
		
		Enumeration existing = keysById.elements();
		
		if (lowRange) {
			
			while (existing.hasMoreElements()) {
				
				if ((i = ((KeyItem)existing.nextElement()).hashCode()) < 256 && i > next) {
					
					next = i;
				}
			}

			next++;
		}
		else {

			while (existing.hasMoreElements()) {
				
				if ((i = ((KeyItem)existing.nextElement()).hashCode()) >= 256 && i > next) {
					
					next = i;
				}
			}
			
			if (next >= 0) {
				
				next++;
			}
			else {
				
				next = j;
			}
		}
		
		return next;
	}
	
	/**
	 * Adds a new key.
	 * 
	 * @param id Key identifier.
	 * @param name Key name in UI.
	 * @param shortName Short name of key.
	 * @param defaultCode Default key code.
	 * @param lowRange <code>true</code> to return the next free key code below 256 or <code>false</code> to return the
     *                 next free key code equal to or higher than 256.
	 * @return The newly created key item.
	 */
	public static KeyItem addKey(int id, String name, String shortName, int defaultCode, boolean lowRange) {
		
		// The item is stored by id, and defaultCode is bound to the item itself. Both tables must
		// be updated together.
		KeyItem item = new KeyItem(nextFreeCode(lowRange), id, name, shortName);
		
		keysById.put(new Integer(id), item);
		codesByKey.put(item, new Integer(defaultCode));
		
		return item;
	}

	/**
	 * Removes a key from the key map.
	 * 
	 * @param key The key to remove.
	 */
	public static void removeKey(KeyItem key) {
		
		// Removes the key from both tables; the lookup by id uses key.getKeyId().
		keysById.remove(new Integer(key.getKeyId()));
		codesByKey.remove(key);
	}
	
	/**
	 * Rebinds a key code to a key.
	 *  
	 * @param key The key.
	 * @param keyCode New key code.
	 */
	public static void setKeyCode(KeyItem key, int keyCode) {
		
		// Binds the code, and the key under its identifier.
		keysById.put(new Integer(key.getKeyId()), key);
		codesByKey.put(key, new Integer(keyCode));
	}

	/**
	 * Obtains the key code for a key by identifier.
	 * 
	 * @param keyId Key identifier.
	 * @return The keycode bound to the key or -1 if no keycode is bound to the key.
	 */
	public static int getCodeById(int keyId) {
		
		KeyItem item = (KeyItem)keysById.get(new Integer(keyId));
		
		return (item == null ? -1 :  getCode(item));
	}
	
	/**
	 * Obtains the keycode for a key.
	 * 
	 * @param key The key.
	 * @return The keycode bound to the key or -1 if no keycode is bound to the key.
	 */
	public static int getCode(KeyItem key) {
		
		Integer code = (Integer)codesByKey.get(key);
		
		return (code != null ? code.intValue() : -1);
	}

	/**
	 * Obtains an enumeration of all keys sorted by identifier.
	 * 
	 * @return The keys.
	 */
	public static Enumeration/*<KeyItem>*/ getSortedKeys() {
		
		// This is an insertion sort by hashCode(), ascending. Items with equal values keep their
		// enumeration order, because an item is inserted only before a strictly greater one.
		Vector keys = new Vector(codesByKey.size());
		
		Enumeration i = codesByKey.keys();
		boolean inserted;
		KeyItem item;
		
		while (i.hasMoreElements()) {
			
			item = (KeyItem)i.nextElement();
			
			inserted = false;
			
			for (int j = 0; j < keys.size(); j++) {
				
				if (item.hashCode() < ((KeyItem)keys.elementAt(j)).hashCode()) {
					
					keys.insertElementAt(item, j);
					
					inserted = true;
					
					break;
				}
			}
			
			if (! inserted) {
				
				keys.addElement(item);
			}
		}
		
		return keys.elements();
	}
	
	/**
	 * Saves the key map to a data output stream.
	 * 
	 * @param dos The output stream instance.
	 * @throws IOException
	 */
	public static void save(DataOutputStream dos) throws IOException {
		
		// The format is the count, then for each key the KeyItem.write data followed by its int code.
		// load reads the same order.
		dos.writeInt(codesByKey.size());
		
		Enumeration i = codesByKey.keys();
		KeyItem key;
		
		while (i.hasMoreElements()) {
			
			key = (KeyItem)i.nextElement();
			key.write(dos);
			dos.writeInt(((Integer)codesByKey.get(key)).intValue());
		}
	}

	/**
	 * Loads the key map from a data input stream.
	 * 
	 * @param dis The input stream instance.
	 * @throws IOException
	 */
	public static void load(DataInputStream dis) throws IOException {
		
		// Entries are added to the existing tables without clearing them first.
		int size = dis.readInt();
		KeyItem key;
		
		for (int i = 0; i < size; i++) {
			
			key = new KeyItem(dis);
			keysById.put(new Integer(key.getKeyId()), key);
			codesByKey.put(key, new Integer(dis.readInt()));
		}
	}
	
	public static void resetDefaults() {
		
		// Both tables are cleared first, then keys are added in this fixed order. Each addKey asks
		// nextFreeCode, so reordering these calls changes the codes that items receive.
		codesByKey.clear();
		keysById.clear();

		addKey(CursorNavigator.lowerLeftKey, describeCode(126), "LS", 2, true);
		addKey(CursorNavigator.lowerRightKey, describeCode(127), "RS", 13, true);
		addKey(CursorNavigator.extraKeyA, describeCode(129), "S", 88, true);
		addKey(CursorNavigator.extraKeyB, describeCode(130), "E", 13, true);
		addKey(CursorNavigator.keyUp, describeCode(124), "U", 133, true);
		addKey(CursorNavigator.keyDown, describeCode(125), "D", 134, true);
		addKey(CursorNavigator.keyLeft, describeCode(122), "L", 131, true);
		addKey(CursorNavigator.keyRight, describeCode(123), "R", 132, true);
		addKey(CursorNavigator.keySelect, describeCode(128), "F", 10, true);
		
		addDefaultKey('*', 179);
		addDefaultKey('#', 135);
		addDefaultKey('0', 173);
		addDefaultKey('1', 176);
		addDefaultKey('2', 175);
		addDefaultKey('3', 290);
		addDefaultKey('4', 178);
		addDefaultKey('5', 177);
		addDefaultKey('6', 297);
		addDefaultKey('7', 89);
		addDefaultKey('8', 90);
		addDefaultKey('9', 137);
		
		// Keys combined with the "!" modifier
		addDefaultKey(0x20000000 | '*', 227);
		addDefaultKey(0x20000000 | '#', 148);
		addDefaultKey(0x20000000 | '0', 1);
		addDefaultKey(0x20000000 | '1', 28);
		addDefaultKey(0x20000000 | '2', 31);
		addDefaultKey(0x20000000 | '3', 32);
		addDefaultKey(0x20000000 | '4', 11);
		addDefaultKey(0x20000000 | '5', 30);
		addDefaultKey(0x20000000 | '6', 181);
		addDefaultKey(0x20000000 | '7', 29);
		addDefaultKey(0x20000000 | '8', 36);
		addDefaultKey(0x20000000 | '9', 279);

		// Keys combined with the "+" modifier
		addDefaultKey(0x40000000 | '*', 150);
		addDefaultKey(0x40000000 | '#', 152);
		addDefaultKey(0x40000000 | '0', 35);
		addDefaultKey(0x40000000 | '1', 249);
		addDefaultKey(0x40000000 | '2', 250);
		addDefaultKey(0x40000000 | '3', 251);
		addDefaultKey(0x40000000 | '4', 252);
		addDefaultKey(0x40000000 | '5', 254);
		addDefaultKey(0x40000000 | '6', 247);
		addDefaultKey(0x40000000 | '7', 34);
		addDefaultKey(0x40000000 | '8', 33);
		addDefaultKey(0x40000000 | '9', 111);
	}
	
	/**
	 * The 0x20000000 test runs first, so an id carrying both flags gets the "!" suffix.
	 */
	private static void addDefaultKey(int keyId, int keyCode) {
		
		String name;
		
		if ((keyId & 0x20000000) != 0) {
			
			name = new StringBuffer().append(String.valueOf((char)keyId)).append("!").toString();
		}
		else if ((keyId & 0x40000000) != 0) {
			
			name = new StringBuffer().append(String.valueOf((char)keyId)).append("+").toString();
		}
		else {
			
			name = String.valueOf((char)keyId);
		}
		
		addKey(keyId, name, name, keyCode, true);
	}
	
	/**
	 * Example: 126 becomes "#126".
	 */
	private static String describeCode(int keyCode) {
		
		return new StringBuffer().append("#").append(Integer.toString(keyCode)).toString();
	}
}
