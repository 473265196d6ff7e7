/*
 * Parses one server line into a command number and a table of values by key, which
 * GameTable.handle and the tables read.
 */
package engine;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One line from the server: CMD&key=value&key=value...
 */
public final class Message {
	private int command;
	private Hashtable values = new Hashtable();

	public Message(String line) {
		Vector parts = GameTable.split(line, '&');
		command = Integer.parseInt((String) parts.elementAt(0));
		for(int i = 1; i < parts.size(); i++)
		{
			String part = (String) parts.elementAt(i);
			// The first '=' splits, so a value may hold more '='; a piece with an empty key or no
			// '=' is dropped, and a repeated key keeps its last value.
			int eq = part.indexOf('=');
			if(eq > 0)
				values.put(part.substring(0, eq), part.substring(eq + 1));
		}
	}

	public final int getCommand() {
		return command;
	}

	// null when the key is absent
	public final String getString(String key) {
		return (String) values.get(key);
	}

	public final int getInt(String key) {
		return Integer.parseInt(getString(key));
	}
}
