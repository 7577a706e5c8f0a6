/*
 * A plain RandomAccessFile with the same constructor; it adds no buffering of its own.
 */
package com.talvirio.guard.util.privacyprotection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * 随机读写文件（下载续传时按位置写入）。
 */
public class BufferedRandomAccessFile extends RandomAccessFile {
	public BufferedRandomAccessFile(File file, String mode) throws FileNotFoundException {
		super(file, mode);
	}
}
