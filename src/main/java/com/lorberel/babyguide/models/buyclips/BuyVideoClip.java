/*
 * Serializable clip record with a download URL, keywords, a chapter link and a product id; order
 * defaults to -1, and the free, purchased and downloaded flags start false.
 */
package com.lorberel.babyguide.models.buyclips;

import java.io.Serializable;

public class BuyVideoClip implements Serializable {

	private static final long serialVersionUID = -7444081339914669472L;
	
	public String id;
	public String image;
	public String name;
	public String downloadURL;
	public String[] searchKeywords;
	public BuyVideoChapter chapter;
	public int chapterId;
	public String productId;
	public int order = -1;
	public String length;
	public String price;
	public boolean isFree = false;
	public boolean isPurchased = false;
	public boolean isDownloaded = false;

}
