/*
 * Serializable category holding an id, a name, an image and its chapters, which start as an empty
 * list.
 */
package com.lorberel.babyguide.models.buyclips;

import java.io.Serializable;
import java.util.ArrayList;

public class BuyVideoCategory implements Serializable {

	private static final long serialVersionUID = 6709126524722806155L;

	public int id;
	public String name;
	public String image;
	public ArrayList<BuyVideoChapter> chapters = new ArrayList<BuyVideoChapter>();
}
