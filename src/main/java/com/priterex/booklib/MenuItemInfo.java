/*
 * One parsed menu row: label, action, icon, position, media kind, and a book id, page name or key.
 */
package com.priterex.booklib;

class MenuItemInfo
{
	 String Text;
	 MenuAction Action;
	 int IconResID=0;
	 int ItemIdx;
	 MediaTypes MediaType=MediaTypes.TEXT;
	 
	 private String BookID;
	 String HtmlName;
	 private String Key;

	public String getBookID() {
		return BookID!=null?BookID:getKey();
	}

	public void setBookID(String bookID) {
		// Round-trips through int, so "012" becomes "12"; non-numeric text throws
		// NumberFormatException.
		BookID = Integer.toString(Integer.parseInt(bookID))  ;
	}

	public String getKey() {
		return Key;
	}

	public void setKey(String key) {
		this.Key = key;
	}
}
