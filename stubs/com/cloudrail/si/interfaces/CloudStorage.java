// Stand-in for the CloudRail cloud storage library: a cloud storage service.
package com.cloudrail.si.interfaces;

import com.cloudrail.si.exceptions.ParseException;

import java.io.IOException;
import java.io.InputStream;

public interface CloudStorage {
    void login();

    String saveAsString();

    void loadAsString(String state) throws ParseException;

    void upload(String path, InputStream stream, long size, boolean overwrite) throws IOException;

    InputStream download(String path) throws IOException;
}
