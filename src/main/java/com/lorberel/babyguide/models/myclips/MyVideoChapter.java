/*
 * Serializable chapter record: an id, a name, a thumbnail image, a bundle id with a purchased flag
 * that starts false, and a list of clips that starts empty.
 */
package com.lorberel.babyguide.models.myclips;

import java.io.Serializable;
import java.util.ArrayList;

public class MyVideoChapter implements Serializable{

	private static final long serialVersionUID = 8461715458614781382L;
	
	public int id;
	public String name;
	public String image;
	public String bundleId;
	public boolean bundlePurchased = false;
	public ArrayList <MyVideoClip> clips = new ArrayList<MyVideoClip>();

}
