package com.vee.easyplay.bean.rom;

/**
 * Stand-in for the game store's SDK (not the maker's code): one game of the store. The field names are those of
 * the store file and of the cached game list (pref gamestat/statcontent).
 */
public class Application {
	private Integer id;
	private String packageName;
	private String name;
	private int versionCode;
	private String versionName;
	private String downloadUrl;
	private String size;
	private double price;
	private int typeId;
	private int mode;

	public Integer getId() {
		return id;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getName() {
		return name;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getSize() {
		return size;
	}

	public double getPrice() {
		return price;
	}

	public int getTypeId() {
		return typeId;
	}

	public int getMode() {
		return mode;
	}
}
