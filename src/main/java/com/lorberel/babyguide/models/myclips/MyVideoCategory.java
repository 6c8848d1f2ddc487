/*
 * Serializable category record: an id, a display name, an image reference for the row thumbnail,
 * and a list of chapters that starts empty.
 */
package com.lorberel.babyguide.models.myclips;

import java.io.Serializable;
import java.util.ArrayList;

public class MyVideoCategory implements Serializable {

	private static final long serialVersionUID = 4674265850823550848L;
	
	public int id;
	public String name;
	public String image;
	public ArrayList <MyVideoChapter> chapters = new ArrayList<MyVideoChapter>();
	

}
