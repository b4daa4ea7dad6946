/*
 * Computes the MD5 and SHA-1 hex digests of one file on its own daemon thread, which the
 * constructor starts, and hands both strings to DnDListener.reciveFileHash. A static counter,
 * shared by all instances, tracks how many hashes are still running. It rises on construction and
 * falls just before the callback, so a listener can check it for zero to see when all work has
 * finished.
 */
package org.evdevik;

import java.io.File;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

class ComputeHash implements Runnable {
    /**
     * Read from the UI thread and written from the worker threads, so it is atomic.
     */
    private static AtomicInteger InstanceCount = new AtomicInteger();   // 此 Class 實例個數，多個執行緒共用

    public static int getInstanceCount() {
        return InstanceCount.get();
    }

    private File file;                              // 參數物件
    private DnDListener listener;                   // 參數監聽
    
    public ComputeHash(File file, DnDListener listener) {
        InstanceCount.incrementAndGet();
        this.listener = listener;
        this.file = file;
        // Callers only construct an instance, because the work starts here. As a daemon, the
        // thread does not keep the JVM alive.
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }
    
    @Override
    public void run() {
        try {
            StringBuilder md5 = new StringBuilder();
            StringBuilder sha1 = new StringBuilder();
            byte buf[] = new byte[1024 * 10];   // 每次讀取 10KB
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(file);
            DigestInputStream dis = new DigestInputStream(fis, md);
            while( dis.read(buf, 0, buf.length) != -1);    // 沒讀到 EOF 就一直讀
            byte bArray[] = md.digest();
            for(byte b : bArray) {
                // Each byte becomes two lowercase hex digits: byte -1 gives "ff". MD5's 16 bytes
                // give 32 characters.
                md5.append(String.format("%02x", b));
            }
            fis.close();
            dis.close();
    
            // A second full read of the file feeds SHA-1, reusing buf. Its 20 bytes give 40 hex
            // characters.
            md = MessageDigest.getInstance("SHA1");
            fis = new FileInputStream(file);
            dis = new DigestInputStream(fis, md);
            while( dis.read(buf, 0, buf.length) != -1);    // 沒讀到 EOF 就一直讀
            bArray = md.digest();
            for(byte b : bArray) {
                sha1.append(String.format("%02x", b));
            }
            fis.close();
            dis.close();
            // Decremented before the callback, so the listener already sees a count that excludes
            // this instance.
            InstanceCount.decrementAndGet();
            listener.reciveFileHash(file, md5.toString(), sha1.toString());
        } catch (Exception e) {
            e.printStackTrace();
            InstanceCount.decrementAndGet();
            // On any failure both hashes become the literal ERROR, and the file still produces a
            // row.
            listener.reciveFileHash(file, "ERROR", "ERROR");
        }
    }
}
