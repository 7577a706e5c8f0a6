/*
 * Holds shared static constants: file-signature hex strings, module identifiers stored as digit
 * strings, numeric codes for modes, states and results, SQLite database and table names with
 * column definitions, and preference keys. Integer codes are grouped by the comments above them
 * and reuse the same small values across groups, e.g. HARASSSMS, HARASSBLACK, READ_YES and
 * STATE_NONE are all 0, so a code only means something inside its own group.
 */
package com.talvirio.guard.util;

/**
 * Only static members, so it is used through the class name and never needs an instance.
 */
public class CommDefs {

	
	/**
	 * Sixteen characters long and, unlike the signatures below, not limited to hex digits.
	 */
	public static final String HEAD_ALL="17FOXGUARD123456";
	/** 几种格式头定义 */
	public static final String HEAD_JPEG="FFD8FF";
	/**
	 * Each signature is upper-case hex of a file's first bytes, two characters per byte: this one
	 * covers two bytes, JPEG three and the rest four, so a match needs the file's leading bytes
	 * written the same way.
	 */
	public static final String HEAD_BMP="424D";
	public static final String HEAD_PNG="89504E47";
	public static final String HEAD_MIDI="4D546864";
	public static final String HEAD_WAV="57415645";
	public static final String HEAD_MPEG="000001BA";
	public static final String HEAD_ZIP="504B0304";
	public static final String HEAD_RAR="52617221";
	public static final String HEAD_RM="2E524D46";
	
	/** 数据库公用字段 */
	public static final String DISPLAY_NAME="name";
	/**
	 * These two names match the columns in HARASS_LIST_DBITEM, and phone_number also appears in
	 * the SMS, call and keyword item definitions.
	 */
	public static final String PHONE_NUMBER="phone_number";
	
	/** 网络提醒 包名 */
	public static final String NETWARN="7";
	
	/** 通知阻止器 包名 */
	public static final String NOTIFICATION="1";
	
	/** 权限管理 包名*/
	public static final String PERM="2";
	
	/** 窃听检测 包名*/
	public static final String PHONEWIRERAP="0";
	
	/** 防窃贼 包名 */
	public static final String PREVENTSTEAL="5";
	
	/** 省电模式 包名 */
	public static final String SAVEMODE="4";
	
	/** 空间管理器 包名 */
	public static final String NETPACKAGE="8";
	
	/** 骚扰拦截拦截 */
	public static final String HARASSBLOCK="3";
	
	/** 换卡守护 */
	public static final String PLUGSIM="6";
	


	/** 动画延时是快动画 */
	public static final int SHOW_QUICK = 1;
	
	/** 动画延时是慢动画 */
	public static final int SHOW_SLOW = 0;
	
	/** 短信类型 */
	public static final int HARASSSMS=0;
	
	/** 电话类型 */
	public static final int HARASSCALL = 1;
	
	/** 完全拦截类型 */
	public static final int HARASSBLACK = 0;
	
	/** 电话放行 */
	public static final int HARASSWHITE = 1;
	
	/** 关键词拦截类 */
	public static final int HARASSKEYWORD = 2;
	
	/** 计算器密码长度下限 */
	public static final int PASSWORD_LENGTH_MIN = 6; 
	
	/** 计算器密码长度上限 */
	public static final int PASSWORD_LENGTH_MAX = 8;
	
	/** 通知阻止器：全局通知 */
	public static final int NOTIFICATION_ALL = 0;
	
	/** 通知阻止器：骚扰通知 */
	public static final int NOTIFICATION_HARASS = 1;
	
	/** 通知阻止器：流量通知 */
	public static final int NOTIFICATION_TRAFFIC = 2;
	
	/** 骚扰拦截器中，已读标记 */
	public static final int READ_YES = 0; 
	
	/*  未读标记 */
	public static final int READ_NO = 1;
	
	/** 信息保险箱中，表格名长度的上限 */
	public static final int HARASS_NAME_LIMIT = 8;

	/** 信息保险箱中，手机号码长度的上限 */
	public static final int HARASS_NUMBER_LIMIT = 20;

	/** 权限管理中：单项权限未开启 */
	public static final int RADIO_STATE_UNCHECKED = 1;
	
	/** 权限管理中：单项权限已开启 */
	public static final int RADIO_STATE_CHECKED = 2;
	
	/** 权限管理中：单向权限是已开启但不显示 */
	public static final int RADIO_STATE_CHECKED_NOTSHOW = 3;
	
	/** 权限管理中：单项权限禁用 */
	public static final int RADIO_STATE_DISABLE = 0;
	
	/** 批量权限管理中：多项权限未开启 */
	public static final int STATE_UNCHECKED = 1;
	
	/** 批量权限管理中：多项权限已开启 */
	public static final int STATE_CHECKED = 2;
	
	/** 批量权限管理中：多项权限未开启未关闭 */
	public static final int STATE_NONE = 0;
	
	/** 获取流量顺序：系统启动的0流量 */
	public static final int BUFFER = 2;
	
	/** 获取机器上各个进程的0流量 */
	public static final int PROCESS = 1;
	
	/** 批量操作中：从通话记录添加 */
	public static final int ADD_FROM_CALLLOG = 1;
	
	/** 批量操作中：从联系人记录添加 */
	public static final int ADD_FROM_CONTACTS = 0;
	
	/** 批量操作中：从信息记录添加 */
	public static final int ADD_FROM_MESSAGING = 2;
	
	/** 手机数据库：黑名单 */
	public static final String HARASS_BLACKTABLE = "blacklist";
	
	/** 手机数据库：信息记录 */
	public static final String HARASS_SMSTABLE = "msglog";
	
	/** 手机数据库：通话记录 */
	public static final String HARASS_CALLTABLE = "calllog";
	
	/** 手机数据库：关键词 */
	public static final String HARASS_KEYWORDTABLE = "keyword";
	
	/** 线上关键词 */
	public static final String HARASS_KEYWORDTABLE_WEB = "keywordweb";
	
	/** 手机数据库：白名单 */
	public static final String HARASS_WHITETABLE = "whitelist";
	
	/** 手机数据库：短信表项定义 */
	public static final String HARASS_SMS_ITEM = "(id integer primary key autoincrement,phone_number varchar(20),date varchar(20)," +
			"subject varchar(20),body varchar(20),read integer,rule integer,pipeline integer,type integer)";
	
	/** 手机数据库：通话表项定义 */
	public static final String HARASS_CALL_ITEM = "(id integer primary key autoincrement,phone_number varchar(20),date varchar(20)," +
			"lable varchar(20),remarks varchar(20),read integer,rule integer,pipeline integer)";
	
	/** 联系人表项定义*/
	public static final String HARASS_LIST_DBITEM = "(id integer primary key autoincrement,type integer," +
			"name varchar(20),phone_number varchar(20))";
	
	/** 手机数据库：数据库名称 */
	public static final String HARASSDB_NAME = "msgphone.db";
	
	/** 关键词版本号 */
	public static final String KEYWORD_VERSIONTABLE = "version";
	
	/** 关键词字段 */
	public static final String KEYWORD_VERSION = "keywordversion";
	
	/** 关键词本地表*/
	public static final String KEYWORD_NATIVE = "keywordlist";
	
	/** 关键词数据库表项定义 */
	public static final String HARASS_KEYWORD_ITEM = "(id integer primary key autoincrement,phone_number varchar(20))";
	
	/** 数据库: 当前保存版本号 */
	public static final int HARASSDB_VERSION = 54;
	
	/** 数据库更新标志*/
	public static final int UPDATE_REMOVE = 20;
	
	/** 检测结果*/
	public static final int CHECK_RESULT_CODE = 11;
	
	/** 检测结果*/
	public static final int FILE_RESULT_CODE = 10;
	
	/** 关键词未开始 */
	public static final int CHECK_NOT_START = 0;
	
	/** 关键词检查中 */
	public static final int CHECK_ON = 1;
	
	/** 关键词检查完成 */
	public static final int CHECK_FNISHI = 2;
	
	/** 最后一次短信未读数 */
	public static String SMS_NOREAD = "sms_noread_count";
	
	/** 最后一次电话未读数 */
	public static String CALL_NOREAD = "call_noread_count";
	
	/** 流量监控*/
	public static final int COAST=10;
	
	/** 权限管理 */
	public static final int APPMGR=6;
	
	/** 自动启动 */
	public static final int AUTORUN=4;
	
	/** 流量排行*/
	public static final int NETDATA=5;
	
	/** 空间管理 */
	public static final int SPACEMGR=3;
	
	/** 应用管理器 */
	public static final int INFOAPP=9;
	
	/** 防盗 */
	public static final int ANTITHEFT=8;
	
	/** 通知管理器 */
	public static final int NOTIMGR=7;
	
	/** 添加成功 */
	public static final int ADDRESULT_SUCCESS=0;
	
	/** 本地存在此 */
	public static final int ADDRESULT_HASEXITSELF=1;

	/** 其他类型存在此 */
	public static final int ADDRESULT_HASEXITOTHER=2;
	
	/** 应用软件版本信息*/
	public static final String APPLIST_VERSION="appversion";
	
	/** 版本table*/
	public static final String APPLIST_VERSIONTABLE="version";
	
	/**
	 * Same text as APPLIST_DB without the .db suffix.
	 */
	public static final String APPLIST_APP="applist";
	
	/** application table*/
	public static final String APPLIST_APPTABLE="app";
	
	/** 应用列表数据库名*/
	public static final String APPLIST_DB="applist.db";
	
	/** 包名字段*/
	public static final String APPLIST_DBITEM="(packagename TEXT)";
	
	/** 更新数据库名称*/
	public static final String APK_UPDATEDB_NAME="apkupdate";

	/**
	 * Each database here carries its own version: 54 for the harass database and 1 for this one
	 * and the privacy one. Unlike the other database names, APK_UPDATEDB_NAME has no .db suffix.
	 */
	public static final int APK_UPDATEDB_VERSION=1;
	
	public static final String APK_UPDATEDB_TABLE="updateinfo";
	
	/**
	 * 21 and 22 differ from each other and from CHECK_RESULT_CODE, FILE_RESULT_CODE and
	 * UPDATE_REMOVE.
	 */
	public static final int INSTALL_SCAN=21;
	
	public static final int INSTALL_VIRRUS=22;
	
	/**
	 * These hold key text, not the question or answer themselves.
	 */
	public static final String PASSWORD_ANWSER="privacy_pwd_anwser";
	public static final String PASSWORD_QUESTION="privacy_pwd_question";
	public static final String PRIVACY_DBNAME="privacy.db";
	public static final int PRIVACY_DBVERSION=1;
	/**
	 * The four table names follow the order of the type codes 0 to 3 below: image, audio, video,
	 * file.
	 */
	public static final String PRIVACY_IMAGETABLE="image";
	public static final String PRIVACY_AUDIOTABLE="audio";
	public static final String PRIVACY_VIDEOTABLE="video";
	public static final String PRIVACY_FILETABLE="file";
	/**
	 * All four columns are TEXT with no primary key or constraint, so the schema itself accepts
	 * duplicate ids and null paths.
	 */
	public static final String PRIVACY_DBITEM="(id TEXT,name TEXT,srcpath TEXT,prypath TEXT)";
	/**
	 * These three are key strings sharing the privacy_ prefix with the password keys above.
	 */
	public static final String PRIVACY_FAKE_SWITCH = "privacy_fake_switch";
	public static final String PRIVACY_NAME = "privacy_name";
	public static final String PRIVACY_ICON = "privacy_icon";
	/** 隐私保护-图片类型*/
	public static final int PRIVACY_IMAGE = 0;
	/** 隐私保护-音频类型*/
	public static final int PRIVACY_AUDIO = 1;
	/** 隐私保护-视频类型*/
	public static final int PRIVACY_VIDEO = 2;
	/** 隐私保护-文档类*/
	public static final int PRIVACY_FILE = 3;
	/**
	 * The leading dot marks the folder as hidden by the usual Unix naming rule, so listings that
	 * omit dot files skip it.
	 */
	public static final String PRIVACY_FILEPATH=".17foxguard_privacy";

}
