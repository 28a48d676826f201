/*
 * Writes each log message as one line to standard output.
 */
package com.cm.base.infoc.util;

/**
 * 日志输出到标准输出
 */
public final class Logger {

    /**
     * 输出一行日志
     */
    public static void log(String msg) {
        System.out.println(msg);
    }

}
