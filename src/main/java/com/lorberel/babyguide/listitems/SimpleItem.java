/*
 * Plain mutable holder for one list entry: a title, an int thumbnail, a row number, two extra
 * strings and a URI, all read back through getters.
 */
package com.lorberel.babyguide.listitems;

public class SimpleItem {

	private String title = null;
	private int thumbnail = 0;
	/**
	 * Stays 0 until set; the constructor sets it along with title, thumbnail and extra.
	 */
	private int row = 0;
	private String extra = null;
	/**
	 * extra2 and uri are not constructor arguments, so getExtra2 and getURI return null until
	 * setExtra2 or setURI is called.
	 */
	private String extra2 = null;
	private String uri = null;
	
	//*****************************************************************************
	//*** CONSTRUCTOR
	public SimpleItem(String title, int thumbnail, int row, String extra)  {
		super();
		this.title = title;
		this.thumbnail = thumbnail;
		this.row = row;
		this.extra = extra;
	}

	//*****************************************************************************
	//*** GETTERS
	
	public String getTitle() {
		return title;
	}
	
	public int getThumbnail() {
		return thumbnail;
	}
	
	public int getRow() {
		return row;
	}
	
	public String getExtra() {
		return extra;
	}
	
	public String getExtra2() {
		return extra2;
	}
	
	public String getURI() {
		return uri;
	}
	
	//*****************************************************************************
	//*** SETTERS
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setThumbnail(int thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setRow(int row) {
		this.row = row;
	}
	
	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}
	
	public void setURI(String uri) {
		this.uri = uri;
	}

}
