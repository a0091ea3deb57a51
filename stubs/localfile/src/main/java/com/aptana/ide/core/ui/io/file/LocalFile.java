/*
 * Stand-in for the file object of another IDE's file view, which can't be had here: it holds
 * just the local java.io.File that the Image Preview reads through getFile().
 */
package com.aptana.ide.core.ui.io.file;

import java.io.File;

public class LocalFile {

    private final File file;

    public LocalFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
