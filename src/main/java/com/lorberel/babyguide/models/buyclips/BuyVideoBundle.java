/*
 * Serializable record for a purchasable bundle of clips; its chapter is held both as an object and
 * as chapterId, and clips starts as an empty list.
 */
package com.lorberel.babyguide.models.buyclips;

import java.io.Serializable;
import java.util.ArrayList;

public class BuyVideoBundle implements Serializable {

	private static final long serialVersionUID = -7071539254582522450L;
	
	public String id;
	public String name;
	public String image;
	public String price;
	public ArrayList<BuyVideoClip> clips = new ArrayList<BuyVideoClip>();
	public BuyVideoChapter chapter;
	public int chapterId;
	public String productId;
	public String length;
	public String summary;
	
}
