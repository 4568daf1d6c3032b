/*
 * Reads a whole file into one string as UTF-8 through Hutool's FileUtil.
 */
package com.rallavex;

import cn.hutool.core.io.FileUtil;

/**
 * 文件读取工具
 */
public class FileUtils {

    /**
     * 按UTF-8读取文件内容，文件不存在时抛出IORuntimeException
     */
    public static String readFile(String path) {
        return FileUtil.readUtf8String(path);
    }
}
