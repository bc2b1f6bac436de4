/*
 * Media kinds with fixed integer ids, from NONE at -1 up to 4.
 */
package com.priterex.booklib;

import java.io.Serializable;

public enum MediaTypes implements Serializable {
	NONE(-1),
	TEXT(0),
	AUDIO(1),
	VIDEO(2),
	APP(3),
	SEIR(4);

	private final int id;
	MediaTypes(int id) { this.id = id; }
	public int getValue() {return id; }
}
