/*
 * Reads and writes whole text files by path using the platform default charset. Both methods first
 * call ensureFile, which creates missing parent directories and an empty file. Errors are printed,
 * not thrown, and readFile then returns an empty string.
 */
package com.syviria.dreammoments.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class TextFileUtil {

    public static String readFile(String fileName) {
        File file = new File(fileName);
        StringBuffer contents = new StringBuffer();
        BufferedReader reader = null;

        try {
            ensureFile(file);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = null;

            // readLine strips line breaks and none are added back, so a file holding lines "a" and
            // "b" reads as "ab".
            while ((line = reader.readLine()) != null) {
                contents.append(line);
            }

            return contents.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

    /**
     * createNewFile runs only when the file is missing, so existing content is never touched here.
     */
    private static void ensureFile(File file) throws IOException {
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (!file.exists()) {
            file.createNewFile();
        }
    }

    public static void writeFile(String fileName, String writestr) {
        File file = new File(fileName);
        PrintWriter writer = null;

        try {
            ensureFile(file);
            // FileWriter without append truncates the file. println adds a line separator that
            // readFile later drops, and PrintWriter records write errors internally instead of
            // throwing.
            writer = new PrintWriter(new FileWriter(file));
            writer.println(writestr);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

}
