/*
 * Serializable chapter that links up to its category, both as an object and as categoryId, and
 * holds an optional bundle and its clips, which start empty.
 */
package com.lorberel.babyguide.models.buyclips;

import java.io.Serializable;
import java.util.ArrayList;

public class BuyVideoChapter implements Serializable {

	private static final long serialVersionUID = -4420898322843114598L;
	
	public int id;
	public String name;
	public String image;
	public BuyVideoCategory category;
	public int categoryId;
	public BuyVideoBundle bundle;
	public ArrayList<BuyVideoClip> clips = new ArrayList<BuyVideoClip>();
	
}
