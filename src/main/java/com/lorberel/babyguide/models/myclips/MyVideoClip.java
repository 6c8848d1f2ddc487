/*
 * Serializable clip record: a string id, an order that defaults to -1, a name, an image, length
 * text, a video URL and a downloaded flag.
 */
package com.lorberel.babyguide.models.myclips;

import java.io.Serializable;

public class MyVideoClip implements Serializable{

	private static final long serialVersionUID = 3999015813597360992L;
	
	public String id;
	public int order = -1;
	public String name;
	public String image;
	public String length;
	public String videoUrl;
	public boolean downloaded;

}
