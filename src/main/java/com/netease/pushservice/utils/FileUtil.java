/*
 * Reads and writes single keys of small properties files kept in one folder. Nothing is cached:
 * each read loads the file anew. Each write loads the whole file, sets one key and stores the
 * whole file again, so the other keys are kept. A missing file, or one that cannot be read, counts
 * as empty.
 */
package com.netease.pushservice.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Small properties files of the push client (e.g. "register_domain.dat": package name -> domain).
 * They live in the folder ConfigManager sets from its Context; before that nothing is written.
 */
public class FileUtil {

    private static final String LOGTAG = LogUtil.makeLogTag(FileUtil.class);

    /**
     * Null until ConfigManager calls setDir. Both readProperty and writeProperty check it before
     * they touch any file.
     */
    private static File dir;

    static void setDir(File folder) {
        dir = folder;
    }

    public static void writeProperty(String file, String key, String value) {
        // Properties.setProperty throws on a null key or value, so such writes are skipped and
        // logged instead.
        if (dir == null || key == null || value == null) {
            LogUtil.e(LOGTAG, "writeProperty skipped: " + file + " " + key);
            return;
        }
        // Loading first keeps the file's other keys, because the store below replaces the file's
        // whole content.
        Properties properties = load(file);
        properties.setProperty(key, value);
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, file));
            properties.store(out, null);
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "writeProperty failed: " + file, e);
        } finally {
            close(out);
        }
    }

    static String readProperty(String file, String key) {
        // Gives null when no folder is set yet or the key is absent. ConfigManager then falls back
        // to its placeholder value.
        return dir == null ? null : load(file).getProperty(key);
    }

    private static Properties load(String file) {
        Properties properties = new Properties();
        File f = new File(dir, file);
        // When the file does not exist, load returns an empty set, and the first write creates the
        // file.
        if (f.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(f);
                properties.load(in);
            } catch (IOException e) {
                LogUtil.e(LOGTAG, "read failed: " + file, e);
            } finally {
                close(in);
            }
        }
        return properties;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                // An error while closing is ignored, since the read or write has already finished
                // or been logged.
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
