// Stand-in for the CloudRail cloud storage library's Google Drive service: files live in
// <files dir>/cloud/googledrive (see LocalFolderStorage); the keys and redirect are unused.
package com.cloudrail.si.services;

import android.content.Context;

public class GoogleDrive extends LocalFolderStorage {
    public GoogleDrive(Context context, String clientId, String clientSecret, String redirectUri, String state) {
        super(context, "googledrive");
    }

    // Login is plain here, so there is no sign-in flow to choose.
    public void useAdvancedAuthentication() {
    }
}
