/*
 * Gives a per-install id. The first call writes a random UUID to a file in the app's files
 * directory, and later calls read that file or reuse the cached value. The id is kept in sId for
 * the life of the process. The method is synchronized so that concurrent first calls cannot both
 * write the file.
 */
package ru.ralrorel.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * An id of this install: a random UUID written to a file on first use and read back afterwards.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sId = null;

    public static synchronized String id(Context context) {
        if (sId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sId = readInstallationFile(installation);
            } catch (IOException e) {
                // File errors surface as an unchecked RuntimeException; sId stays null, so the
                // next call tries again.
                throw new RuntimeException(e);
            }
        }
        return sId;
    }

    private static String readInstallationFile(File installation) throws IOException {
        byte[] bytes = new byte[(int) installation.length()];
        try (FileInputStream in = new FileInputStream(installation)) {
            int read = 0;
            // read may return fewer bytes than asked for, so the loop runs until the buffer is
            // full or the stream ends.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
        }
        return new String(bytes, "UTF-8");
    }

    private static void writeInstallationFile(File installation) throws IOException {
        try (FileOutputStream out = new FileOutputStream(installation)) {
            out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
        }
    }
}
