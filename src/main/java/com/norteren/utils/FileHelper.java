/*
 * Reads and writes one file, as raw bytes or as a serialized object, in a JikeNews folder under
 * external storage or the app's files directory. The constructor picks the folder, creates it if
 * needed and fixes the target File. addSubDir can then move the target into a subfolder before any
 * read or write. Writes replace the whole file. The static helpers clean the external JikeNews
 * folder: one deletes files older than five days, and the other deletes one named file.
 */
package com.norteren.utils;

import android.content.Context;
import android.os.Environment;

import com.norteren.jikenews.JikeConstant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 文件帮助类
 */
public class FileHelper implements JikeConstant {
	// URL常量
	private static final String ASSETS = "file:///android_asset/";
	// 常量
	/**
	 * Apk资源目录
	 */
	public static final int ASSETS_DIR = 0;
	/**
	 * sd卡目录
	 */
	public static final int SD_DIR = 1;
	/**
	 * data数据目录
	 */
	public static final int DATA_DIR = 2;

	private static final String JikeNewsDIR = "JikeNews";

	/**
	 * Buffer size in bytes for the buffered streams.
	 */
	private static final int BUFFER = 8196;
	private Context context;
	/**
	 * Resolved once, when the class loads.
	 */
	private static final String SDcard = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Static, but reset from the context on every construction.
	 */
	private static String DATA;
	// 数据目录
	private String path;
	// 文件名
	private String fileName;
	// 绝对文件路径
	private String filePath;
	// 文件
	private File file;

	/**
	 * 构造器
	 * 
	 * @param fileName
	 *            文件名含扩展名
	 */
	public FileHelper(Context context, String fileName) {
		// Defaults to the JikeNews folder on external storage.
		this(context, fileName, SD_DIR);
	}
	
	/**
	 * 构造器
	 * 
	 * @param fileName
	 *            文件名含扩展名
	 * @param dirType
	 *            文件目录常量
	 */
	public FileHelper(Context context, String fileName, int dirType) {
		this.context = context;
		DATA = context.getFilesDir().getPath();
		// 参数初始化
		this.fileName = fileName;
		// Selects the base folder; SD_DIR and DATA_DIR both end in /JikeNews/.
		switch (dirType) {
		case FileHelper.ASSETS_DIR:
			this.path = ASSETS;
			break;
		case FileHelper.SD_DIR:
			this.path = SDcard + "/" + JikeNewsDIR + "/";
			break;
		case FileHelper.DATA_DIR:
			this.path = DATA + "/" + JikeNewsDIR + "/";
			break;
		}
		// Missing folders are created up front so that a later write can open the file.
		File _dir = new File(path);
		if (!_dir.exists()) {
			_dir.mkdirs();
		}
		// 创建文件
		this.filePath = path + fileName;
		this.file = new File(filePath);
	}

	/**
	 * 增加子目录
	 * @param subDir
	 */
	public void addSubDir(String subDir) {
		// Appends to the current path, so calls nest: "sports" then "img" gives
		// .../JikeNews/sports/img/.
		path += subDir + "/";
		File _dir = new File(path);
		if (!_dir.exists()) {
			_dir.mkdirs();
		}
		// 创建文件
		this.filePath = path + fileName;
		this.file = new File(filePath);
	}

	/**
	 * 读取字节数组
	 * 
	 * @return 字节数组
	 * @throws IOException
	 */
	public byte[] read() throws IOException {
		// A missing file raises an IOException rather than returning an empty array.
		if (!file.exists()) {
			throw new IOException(filePath + " is not exists!");
		}
		FileInputStream fis = new FileInputStream(file);
		try {
			BufferedInputStream bis = new BufferedInputStream(fis, BUFFER);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads byte by byte, but through the 8196-byte buffer, so the disk is read in blocks.
			for (int ch; (ch = bis.read()) != -1;) {
				baos.write(ch);
			}
			byte retBytes[] = baos.toByteArray();
			baos.flush();
			baos.close();
			return retBytes;
		} finally {
			fis.close();
		}
	}

	/**
	 * 读取可序列化对象
	 * 
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public Serializable readObject() throws IOException, ClassNotFoundException {
		if (!file.exists()) {
			throw new IOException(filePath + " is not exists!");
		}
		FileInputStream fis = new FileInputStream(file);
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			Serializable s = (Serializable) ois.readObject();
			ois.close();
			return s;
		} finally {
			fis.close();
		}
	}

	/**
	 * 写入文件
	 * 
	 * @param bytes
	 *            字节数组
	 * @throws IOException
	 */
	public void write(byte[] bytes) throws IOException {
		if (file == null) {
			file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
		}
		// Opening without append truncates the file, so the new bytes replace any old content.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);
			bos.write(bytes, 0, bytes.length);
			bos.flush();
			fos.flush();
			bos.close();
		} finally {
			fos.close();
		}
	}

	/**
	 * 写入文件
	 * 
	 * @param s
	 *            可序列化的对象
	 * @throws IOException
	 */
	public void writeObject(Serializable s) throws IOException {
		if (file == null) {
			file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
		}
		// Same truncating open as write, so the serialized object replaces the file's contents.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(s);
			oos.flush();
			fos.flush();
			oos.close();
		} finally {
			fos.close();
		}
	}

	/**
	 * 获取文件对象
	 * 
	 * @return
	 */
	public File getFile() {
		return file;
	}
	
	public static void clearCache() {
		// Scans only this external folder; subfolders are skipped because only plain files are
		// deleted.
		File dir = new File(SDcard + "/JikeNews/");
		if (dir.isDirectory()) {
			long now = System.currentTimeMillis();
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isFile()) {
					long date = file.lastModified(); 
					// 5 * 24 * 3600 * 1000 = 432,000,000 ms, which is five days and still fits in
					// an int; age is measured from the last modification.
					if(now - date > 5 * 24 * 3600 * 1000) {
						file.delete();
					}
				}
			}
		}
	}
	
	public static void deleteFile(String name) {
		// The name is relative to the external JikeNews folder; a missing file is ignored.
		File file = new File(SDcard + "/JikeNews/" + name);
		if (file.exists()) {
			file.delete();
		}
	}
}
