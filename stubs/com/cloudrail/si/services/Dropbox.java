// Stand-in for the CloudRail cloud storage library's Dropbox service: files live in
// <files dir>/cloud/dropbox (see LocalFolderStorage); the keys and redirect are unused.
package com.cloudrail.si.services;

import android.content.Context;

public class Dropbox extends LocalFolderStorage {
    public Dropbox(Context context, String appKey, String appSecret, String redirectUri, String state) {
        super(context, "dropbox");
    }
}
