// Stand-in for the CloudRail cloud storage library: the servers are replaced by the folder
// <files dir>/cloud/<service>, where files are stored for real. Login is plain (succeeds at once);
// the login state is saved as "<service>:<true|false>".
package com.cloudrail.si.services;

import android.content.Context;

import com.cloudrail.si.exceptions.ParseException;
import com.cloudrail.si.interfaces.CloudStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class LocalFolderStorage implements CloudStorage {
    private final String service;
    private final File root;
    private boolean loggedIn;

    LocalFolderStorage(Context context, String service) {
        this.service = service;
        this.root = new File(context.getFilesDir(), "cloud/" + service);
    }

    @Override
    public void login() {
        loggedIn = true;
    }

    @Override
    public String saveAsString() {
        return service + ":" + loggedIn;
    }

    @Override
    public void loadAsString(String state) throws ParseException {
        if (!state.equals(service + ":true") && !state.equals(service + ":false"))
            throw new ParseException("Malformed " + service + " state: " + state);
        loggedIn = state.endsWith(":true");
    }

    @Override
    public void upload(String path, InputStream stream, long size, boolean overwrite) throws IOException {
        File file = new File(root, path);
        if (!overwrite && file.exists())
            throw new IOException("File already exists: " + path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // The size argument is ignored in this stub, which reads the stream until it ends,
            // whereas CloudRail's upload takes size as the file's length in bytes.
            for (int n; (n = stream.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        }
    }

    @Override
    public InputStream download(String path) throws IOException {
        File file = new File(root, path);
        if (!file.isFile())
            throw new FileNotFoundException("File not found: " + path);
        return new FileInputStream(file);
    }
}
