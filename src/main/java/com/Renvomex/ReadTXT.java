/*
 * Small text-file helpers: one writes a string to a path-plus-name file, creating the folder and
 * file first, and one reads a text file back line by line. Writing goes through makeFilePath and
 * makeRootDirectory before the stream is opened, and errors in both directions are caught inside
 * the methods rather than thrown to the caller.
 */
package com.Renvomex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ReadTXT {
    /**
     * content 写入的内容
     * path 文件路径
     * name 文件名
     * */
    public void writeTxtToFile(String content, String path, String name) {
        // The path and name are joined without a separator, so path needs a trailing one, for
        // example "/sdcard/a/" + "b.txt". Any existing content is replaced; an error is printed and
        // not passed on.
        makeFilePath(path, name);
        String strFilePath = path+name;
        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                File dir = new File(file.getParent());
                dir.mkdirs();
                file.createNewFile();
            }
            try (FileOutputStream stream = new FileOutputStream(file)) {
                // String.getBytes uses the platform default charset, while getFileContent reads
                // the file back as UTF-8.
                stream.write(content.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //生成文件
    private File makeFilePath(String filePath, String fileName) {
        File file = null;
        makeRootDirectory(filePath);
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
    //生成文件夹
    private static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                // mkdir creates only the last folder level; missing parent folders are made by the
                // mkdirs call in writeTxtToFile.
                file.mkdir();
            }
        } catch (Exception e) {

        }
    }
    /**
     * 读取txt文件的内容
     * @param file 想要读取的文件对象
     * @return 返回文件内容
     */
    public  String getFileContent(File file) {
        String content = "";
        if (!file.isDirectory()) {  //检查此路径名的文件是否是一个目录(文件夹)
            // The test is on the name ending in "txt", so "notes.txt" passes, and any other name
            // returns an empty string, as a directory does.
            if (file.getName().endsWith("txt")) {//文件格式为txt文件
                try (InputStream instream = new FileInputStream(file)) {
                    InputStreamReader inputreader = new InputStreamReader(instream, "UTF-8");
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line = "";
                    //分行读取
                    while ((line = buffreader.readLine()) != null) {
                        // Each line gets a newline appended, so the result ends with one even when
                        // the file did not; an IOException resets the result to empty.
                        content += line + "\n";
                    }
                } catch (java.io.FileNotFoundException e) {
                } catch (IOException e) {
                    content = "";
                }
            }
        }
        return content;
    }
}
