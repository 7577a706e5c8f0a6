/*
 * Plain data for one ad; a price above zero means purchase before download.
 */
package com.cyvitec.easygame.parser;

/** 一条广告：推荐的游戏（编号、名字、图片、安装包地址、大小、包名、价格）。 */
public class Advertisement {
	public int id;
	public String name;
	public String img;
	public String url;
	public String size;
	public String pkname;
	public double price;
}
