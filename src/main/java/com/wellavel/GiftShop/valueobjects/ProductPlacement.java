/*
 * Placement numbers; an unset Double field stays null, while an unset int is 0.
 */
package com.wellavel.GiftShop.valueobjects;

public class ProductPlacement
{
	public int type;
	public int x;
	public int y;
	public int h;
	public int w;
	public Double alpha;
	public Double xRot;
	public Double yRot;
	public Double zRot;
	public int radius;
}
