/*
 * Runs one cloud-storage operation in the background (login, upload or download) through the
 * CloudRail library, and then finishes with a result code. The caller picks the operation with the
 * intent action and supplies the keys, the provider and a local file path as extras. onCreate
 * builds a Dropbox or Google Drive storage object and restores any saved session string from the
 * default preferences. The chosen AsyncTask then does the network work, saves the session string
 * again and reports the outcome through a toast and setResult. Browsable intents that reach the
 * running activity go to CloudRail to finish an interactive login.
 */
package com.talvenor.android.cloudbackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.talvenor.res.AppResources;
import com.cloudrail.si.CloudRail;
import com.cloudrail.si.exceptions.ParseException;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.services.Dropbox;
import com.cloudrail.si.services.GoogleDrive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CloudBackupActivity extends Activity {
	private CloudStorage cloudStorage;

	/**
	 * Counts as logged in when a serialized session string is stored under cloudBackupToken; each
	 * successful task rewrites that value.
	 */
	public static boolean isLoggedIn(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("cloudBackupToken", null) != null;
	}

	/**
	 * After removal, isLoggedIn returns false and the next start of this activity begins without a
	 * restored session.
	 */
	public static void clearToken(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("cloudBackupToken").commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String cloudRailKey = getIntent().getStringExtra("cloudRailKey");
		String appKey = getIntent().getStringExtra("appKey");
		String appSecret = getIntent().getStringExtra("appSecret");
		// Provider 1, which is also the default, selects Dropbox and 2 selects Google Drive.
		int provider = getIntent().getIntExtra("provider", 1);
		String filePath = getIntent().getStringExtra("filePath");

		CloudRail.setAppKey(cloudRailKey);

		switch (provider) {
		case 1:
			cloudStorage = new Dropbox(getApplicationContext(), appKey, appSecret, "https://com.cloudrailauth.com/auth", "someState");
			break;
		case 2:
			// Google Drive gets an empty secret and a redirect made from the app's package name
			// followed by :/oauth2redirect, with advanced authentication turned on.
			cloudStorage = new GoogleDrive(getApplicationContext(), appKey, "", getApplication().getPackageName() + ":/oauth2redirect", "someState");
			((GoogleDrive)cloudStorage).useAdvancedAuthentication();
			break;
		default:
			break;
		}

		// Restoring the saved session lets uploads and downloads run without a new login; a token
		// that fails to parse is ignored.
		String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("cloudBackupToken", null);
		if (token != null)
			try { cloudStorage.loadAsString(token); } catch(ParseException e) {}

		// The action chooses exactly one task, and any other action ends the activity at once with
		// RESULT_CANCELED.
		if ("com.talvenor.action_BACKUP_AUTH".equals(getIntent().getAction())) {
			new LoginTask().execute();
		}
		else if ("com.talvenor.action.BACKUP_UPLOAD".equals(getIntent().getAction())) {
			new UploadTask().execute(filePath);
		}
		else if ("com.talvenor.action_BACKUP_DOWNLOAD".equals(getIntent().getAction())) {
			new DownloadTask().execute(filePath);
		}
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The login redirect comes back to this running activity as a browsable intent, and
		// passing it to CloudRail lets the login started by LoginTask complete.
		if (intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE))
			CloudRail.setAuthenticationResponse(intent);
		super.onNewIntent(intent);
	}

	private final class LoginTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String message) {
			// A null message means success; otherwise the exception message is appended straight
			// after the failure string. Any error while showing the toast is swallowed so that
			// finish() still runs.
			try {
				if (message == null) {
					Toast.makeText(CloudBackupActivity.this, AppResources.StringIds.auth_sucessful, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
				}
				else {
					Toast.makeText(CloudBackupActivity.this, getString(AppResources.StringIds.auth_failed) + message, Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED);
				}
			}
			catch(Exception ex) {}
			finish();
		}
		@Override
		protected String doInBackground(String... params) {
			try {
				// Login runs off the main thread, and the resulting session is serialized and
				// stored so that later uploads and downloads can reuse it.
				cloudStorage.login();
				String token = cloudStorage.saveAsString();
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("cloudBackupToken", token).commit();
				return null;
			}
			catch (Exception e) {
				Log.e("CloudRail API", "Error authenticating", e);
				return e.getMessage();
			}
		}
	}

    private final class UploadTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String message) {
			try {
				if (message == null) {
					Toast.makeText(CloudBackupActivity.this, AppResources.StringIds.file_uploaded, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
				}
				else {
					Toast.makeText(CloudBackupActivity.this, getString(AppResources.StringIds.upload_failed) + message, Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED);
				}
			}
			catch(Exception ex) {}
			finish();
		}
		@Override
		protected String doInBackground(String... filePath) {
			InputStream input = null;
			String uploadPath = filePath[0];
			try {
				File file = new File(uploadPath);
				input = new FileInputStream(file);
				// Only the file name is kept, so a local path such as /sdcard/app/notes.bak
				// uploads to /notes.bak at the storage root.
				String remoteFilePath = "/" + file.getName();
				cloudStorage.upload(remoteFilePath, input, file.length(), true);
				// Saving the session after every call keeps the stored token in step with the
				// storage object.
				String token = cloudStorage.saveAsString();
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("cloudBackupToken", token).commit();
				return null;
			}
			catch (Exception e) {
				Log.e("CloudRail API", "Error uploading " + uploadPath, e);
				return e.getMessage();
			}
			finally {
				// Closing in finally releases the local file on both the success and the failure
				// path.
				try {
					if (input != null)
						input.close();
				}
				catch (IOException e) {}
			}
		}
    }

    private final class DownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String message) {
			try {
				if (message == null) {
					Toast.makeText(CloudBackupActivity.this, AppResources.StringIds.file_downloaded, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
				}
				else {
					Toast.makeText(CloudBackupActivity.this, getString(AppResources.StringIds.download_failed) + message, Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED);
				}
			}
			catch(Exception ex) {}
			finish();
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(String... filePath) {
			InputStream input = null;
			FileOutputStream out = null;
			String downloadPath = filePath[0];
			try {
				File file = new File(downloadPath);
				// Missing parent folders are created first so that the output stream can be
				// opened.
				File dir = file.getParentFile();
				if (!dir.exists())
					dir.mkdirs();
				// The remote name follows the upload rule (root plus file name). The local file is
				// only opened after download() returns, so a download that fails there leaves any
				// existing local file untouched.
				input = cloudStorage.download("/" + file.getName());
				out = new FileOutputStream(file);
				String token = cloudStorage.saveAsString();
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("cloudBackupToken", token).commit();
				byte[] buffer = new byte[8192];
				int size;
				while ((size = input.read(buffer)) != -1)
					out.write(buffer, 0, size);
				return null;
			}
			catch (Exception e) {
				Log.e("CloudRail API", "Error downloading file " + downloadPath, e);
				return e.getMessage();
			}
			finally {
				try {
					if (out != null)
						out.close();
					if (input != null)
						input.close();
				}
				catch (IOException e) {}
			}
		}
    }
}
