/*
 * A JSON-mapped record for one app in an update check. Gson fills it by field name, so renaming a
 * field changes the wire format. FoxGuardService sends a list of these and reads a list back.
 */
package com.talvirio.guard.bean.v1_5;

/**
 * 软件更新信息：请求时带包名、名称和版本号，应答补上新版本、大小、下载地址和校验值
 */
public class AppsUpdateInfo {
	private long appid;
	private String name;
	private String pkgname;
	/**
	 * Boxed, unlike appid, so it stays null when the JSON leaves it out.
	 */
	private Long versioncode;
	private String versionname;
	private String size;
	private String download;
	private String apkmd5;

	public long getAppid() {
		return appid;
	}

	public void setAppid(long appid) {
		this.appid = appid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPkgname() {
		return pkgname;
	}

	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}

	public Long getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(Long versioncode) {
		this.versioncode = versioncode;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDownload() {
		return download;
	}

	public void setDownload(String download) {
		this.download = download;
	}

	public String getApkmd5() {
		return apkmd5;
	}

	public void setApkmd5(String apkmd5) {
		this.apkmd5 = apkmd5;
	}
}
