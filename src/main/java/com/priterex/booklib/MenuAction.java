/*
 * Actions a menu row can carry; MenuItems assigns and dispatches them.
 */
package com.priterex.booklib;

enum MenuAction{
	INDEX,
	READ,
	TOOLS,
	SEARCH,
	HELP,
	EXIT,
	HTML,
	SETTINGS,
	ABOUT,
	BOOK,
	APP,
	LECS,
	LECSUB,
	LECALPHA
}
