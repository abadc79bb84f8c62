/*
 * Backs up and restores the adapter's SQLite file as a zip archive with a single entry, stored in
 * a backup folder. backup() zips the database file to the name derived by getBackupFileName and
 * returns that path. It returns null on any failure or when no database file exists. restore()
 * closes the adapter, overwrites the database file from the archive and then reopens it, and
 * returns whether a backup was found and extracted.
 */
package com.talvenor.android.db;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class DatabaseBackup {
	public static String backup(BasicDbAdapter dbAdapter, String backupPath) {
		String backupFile = null;
		try {
			File dir = new File(backupPath);
			if (!dir.exists() && !dir.mkdirs())
				throw new IOException("Cannot create folder");
			if (!dir.canWrite())
				throw new IOException("Cannot write to folder");

			String inPath = dbAdapter.getPath();
			File db = new File(inPath);
			if (db.exists()) {
				backupFile = getBackupFileName(inPath, backupPath);
				zip(inPath, backupFile);
			}
		}
		catch (Exception e) {
			Log.e("DBBackup", "Error backing up database: " + e.getMessage());
			backupFile = null;
		}
		return backupFile;
	}

	// Backup file: the database file name without extension, placed in the backup folder, with ".bak"
	public static String getBackupFileName(String dbPath, String backupPath) {
		// Example: dbPath /data/app/databases/notes.db with backupPath /sdcard/backup gives
		// /sdcard/backup/notes.bak. backupPath must not end in a slash, because the slice keeps
		// the leading slash. A dbPath with no dot after its last slash throws here.
		String fileName = backupPath + dbPath.substring(dbPath.lastIndexOf("/"), dbPath.lastIndexOf("."));
		return fileName + ".bak";
	}

	public static boolean restore(BasicDbAdapter dbAdapter, String backupPath) {
		boolean restored = false;
		try {
			File dir = new File(backupPath);
			if (!dir.canRead())
				throw new IOException("Cannot read folder");

			String dbPath = dbAdapter.getPath();
			String backupFile = getBackupFileName(dbPath, backupPath);
			File backup = new File(backupFile);
			if (backup.exists()) {
				// The adapter must be closed before its file is overwritten, and finally reopens
				// it whether or not the restore succeeded.
				dbAdapter.close();
				unzip(backupFile, dbPath);
				restored = true;
			}
		}
		catch (Exception e) {
			Log.e("DBBackup", "Error restoring database: " + e.getMessage());
			restored = false;
		}
		finally {
			dbAdapter.open();
		}
		return restored;
	}

	private static void unzip(String zipFile, String dbPath) throws IOException {
		String targetPath = new File(dbPath).getCanonicalPath();
		FileInputStream fis = new FileInputStream(zipFile);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			// zip() names the entry after the full database path, so only archives made for this
			// same path are accepted. Any other entry name aborts the restore with an IOException.
			if (!new File(entry.getName()).getCanonicalPath().equals(targetPath)) {
				zis.close();
				fis.close();
				throw new IOException("Unexpected entry in backup: " + entry.getName());
			}
			int count;
			byte data[] = new byte[2048];
			FileOutputStream fos = new FileOutputStream(targetPath);
			BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);
			while ((count = zis.read(data, 0, 2048)) != -1) {
				dest.write(data, 0, count);
			}
			dest.flush();
			dest.close();
		}
		zis.close();
		fis.close();
	}

	private static void zip(String inputFilePath, String outputFilePath) throws IOException {
		ZipOutputStream fOut = new ZipOutputStream(new FileOutputStream(outputFilePath));
		byte[] buffer = new byte[1024];
		FileInputStream finput = new FileInputStream(inputFilePath);
		// The entry name is the absolute input path, which unzip() later compares against its
		// target.
		ZipEntry outEntry = new ZipEntry(inputFilePath);

		fOut.putNextEntry(outEntry);

		int bytesReadCount;
		while ((bytesReadCount = finput.read(buffer, 0, 1024)) > 0) {
			fOut.write(buffer, 0, bytesReadCount);
		}

		fOut.closeEntry();
		finput.close();
		fOut.close();
	}
}
