/*
 * Receives lists of dropped files and each file's MD5 and SHA-1 results.
 */
package org.evdevik;

import java.io.File;
import java.util.List;

public interface DnDListener {
    public void fileDroped(List<File> fla);
    public void reciveFileHash(File file, String md5, String sha1);
}
