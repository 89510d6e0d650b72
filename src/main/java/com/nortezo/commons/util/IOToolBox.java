/*
 * Small helpers that read a stream fully, turn serialized bytes back into an object, and make sure
 * a file and its directory exist.
 */
package com.nortezo.commons.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class IOToolBox {

    /**
     * @return 输入流的全部内容
     */
    public static byte[] getBytes(InputStream in) throws IOException {
        // Reads to the end of the stream; the caller keeps the stream and must close it.
        return in.readAllBytes();
    }

    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return ois.readObject();
        }
    }

    /**
     * 创建文件及其所在目录
     */
    public static void ensureFileAndPathExist(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // An existing file is left alone; createNewFile then returns false, and that result is
        // ignored.
        file.createNewFile();
    }
}
