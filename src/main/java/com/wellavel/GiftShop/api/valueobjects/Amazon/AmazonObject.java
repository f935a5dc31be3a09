/*
 * Holds one item from a listing response: its id, name, kind, root flag, parent ids and content
 * details.
 */
package com.wellavel.GiftShop.api.valueobjects.Amazon;

import java.util.List;

public class AmazonObject {
	public String id;
	public String name;
	public String kind;
	public boolean isRoot;
	public List<String> parents;
	public ContentProperties contentProperties;
}
