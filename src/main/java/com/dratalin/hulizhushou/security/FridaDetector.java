/*
 * Runs a set of independent probes for a dynamic instrumentation tool: local TCP ports, known file
 * paths, file names in /data/local/tmp, process listings from ps and /proc, this process's memory
 * maps, thread names, the native library search path and the current call stack. isFridaPresent
 * tries the probes in a fixed order and stops at the first hit. getDetailedResult runs every probe
 * and keeps each outcome in a FridaDetectionResult. The probes share the marker arrays below and
 * the readFile helper, and most treat their own I/O errors as no detection.
 */
package com.dratalin.hulizhushou.security;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Frida 检测器
 * 使用多种方法检测 Frida 动态插桩工具
 */
public class FridaDetector {

    private static final String TAG = "FridaDetector";

    // Frida 默认端口
    private static final int[] FRIDA_PORTS = {27042, 27043, 27044, 27045, 27046, 27047};

    // Frida 特征字符串
    private static final String[] FRIDA_STRINGS = {
        "frida", "FRIDA",
        "frida-server", "frida-agent", "frida-gadget",
        "frida-portal", "gum-js-loop", "gmain",
        "gdbus", "linjector"
    };

    // Frida 相关的文件路径
    private static final String[] FRIDA_FILES = {
        "/data/local/tmp/frida-server",
        "/data/local/tmp/re.frida.server",
        "/data/local/tmp/frida-agent.so",
        "/data/local/tmp/frida-gadget.so",
        "/system/lib/libfrida-gadget.so",
        "/system/lib64/libfrida-gadget.so",
        "/system/xbin/frida-server",
        "/system/bin/frida-server"
    };

    // Frida 相关的库名
    private static final String[] FRIDA_LIBS = {
        "frida-agent",
        "frida-gadget",
        "frida-helper",
        "libfrida",
        "libgum",
        "libgumjs"
    };

    /**
     * 综合检测 Frida
     * @param context 上下文
     * @return 如果检测到 Frida 返回 true
     */
    public static boolean isFridaPresent(Context context) {
        // Each later probe is guarded by !detected, so at most one cause is logged and the
        // remaining probes are skipped once one has fired.
        boolean detected = false;

        // 1. 检测端口
        if (checkFridaPorts()) {
            Log.e(TAG, "Frida detected: Port check");
            detected = true;
        }

        // 2. 检测文件
        if (!detected && checkFridaFiles()) {
            Log.e(TAG, "Frida detected: File check");
            detected = true;
        }

        // 3. 检测进程
        if (!detected && checkFridaProcesses()) {
            Log.e(TAG, "Frida detected: Process check");
            detected = true;
        }

        // 4. 检测内存映射
        if (!detected && checkFridaMaps()) {
            Log.e(TAG, "Frida detected: Maps check");
            detected = true;
        }

        // 5. 检测线程
        if (!detected && checkFridaThreads()) {
            Log.e(TAG, "Frida detected: Thread check");
            detected = true;
        }

        // 6. 检测加载的库
        if (!detected && checkLoadedLibraries()) {
            Log.e(TAG, "Frida detected: Loaded library check");
            detected = true;
        }

        // 7. 检测 StackTrace
        if (!detected && checkStackTrace()) {
            Log.e(TAG, "Frida detected: Stack trace check");
            detected = true;
        }

        return detected;
    }

    /**
     * 检测 Frida 默认端口
     */
    private static boolean checkFridaPorts() {
        // Stops at the first port that accepts a connection. If every attempt waits out its
        // timeout, the loop takes about 600 ms.
        for (int port : FRIDA_PORTS) {
            if (isPortOpen("127.0.0.1", port)) {
                Log.w(TAG, "Frida port detected: " + port);
                return true;
            }
        }
        return false;
    }

    /**
     * 检查端口是否开放
     */
    private static boolean isPortOpen(String host, int port) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 100);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检测 Frida 相关文件
     */
    private static boolean checkFridaFiles() {
        // The fixed paths are checked first. Only if none of them exists is /data/local/tmp listed
        // and each file name matched against FRIDA_STRINGS.
        for (String path : FRIDA_FILES) {
            File file = new File(path);
            if (file.exists()) {
                Log.w(TAG, "Frida file detected: " + path);
                return true;
            }
        }

        // 检查 /data/local/tmp 目录下的可疑文件
        try {
            File tmpDir = new File("/data/local/tmp");
            if (tmpDir.exists() && tmpDir.isDirectory()) {
                // listFiles returns null when the directory cannot be read, which ends the scan
                // with no detection.
                File[] files = tmpDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String name = file.getName().toLowerCase();
                        for (String frida : FRIDA_STRINGS) {
                            // Both sides are lowercased before matching, so the upper-case and
                            // lower-case forms of the first marker match exactly the same names.
                            if (name.contains(frida.toLowerCase())) {
                                Log.w(TAG, "Suspicious file in /data/local/tmp: " + name);
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Unable to check /data/local/tmp: " + e.getMessage());
        }

        return false;
    }

    /**
     * 检查进程列表
     */
    private static boolean checkFridaProcesses() {
        // 方法 1: 使用 ps 命令
        Process process = null;
        try {
            // Each output line is lowercased and tested against every marker, and the first match
            // ends the probe. A failure to run or read ps is only logged, and the /proc scan below
            // still runs.
            process = Runtime.getRuntime().exec("ps");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            while ((line = reader.readLine()) != null) {
                String lowerLine = line.toLowerCase();
                for (String frida : FRIDA_STRINGS) {
                    if (lowerLine.contains(frida.toLowerCase())) {
                        Log.w(TAG, "Frida process detected in ps: " + line);
                        reader.close();
                        return true;
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            Log.d(TAG, "Unable to check processes: " + e.getMessage());
        } finally {
            // Ends ps and closes all its pipes, the one the reader reads included.
            if (process != null) {
                process.destroy();
            }
        }

        // 方法 2: 检查 /proc 目录
        try {
            // Every all-digit directory under /proc is treated as a process, and its cmdline file
            // is read.
            File procDir = new File("/proc");
            File[] files = procDir.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory() && file.getName().matches("\\d+")) {
                        try {
                            File cmdlineFile = new File(file, "cmdline");
                            if (cmdlineFile.exists()) {
                                // readFile splits only on line breaks, so the NUL separators
                                // inside a cmdline stay in the string. Substring tests still match
                                // inside any single argument.
                                String cmdline = readFile(cmdlineFile);
                                if (cmdline != null) {
                                    String lowerCmdline = cmdline.toLowerCase();
                                    for (String frida : FRIDA_STRINGS) {
                                        if (lowerCmdline.contains(frida.toLowerCase())) {
                                            Log.w(TAG, "Frida detected in cmdline: " + cmdline);
                                            return true;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // 忽略单个文件读取失败
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Unable to check /proc: " + e.getMessage());
        }

        return false;
    }

    /**
     * 检测 Frida 相关的内存映射
     */
    private static boolean checkFridaMaps() {
        try {
            // Each mapping line is tested against FRIDA_LIBS and then against FRIDA_STRINGS. For
            // example, a mapped path containing libgumjs is caught by the first loop.
            File mapsFile = new File("/proc/self/maps");
            BufferedReader reader = new BufferedReader(new FileReader(mapsFile));
            String line;

            while ((line = reader.readLine()) != null) {
                String lowerLine = line.toLowerCase();

                // 检查是否包含 Frida 库
                for (String lib : FRIDA_LIBS) {
                    if (lowerLine.contains(lib.toLowerCase())) {
                        Log.w(TAG, "Frida library in maps: " + line);
                        reader.close();
                        return true;
                    }
                }

                // 检查是否包含 Frida 相关字符串
                for (String frida : FRIDA_STRINGS) {
                    if (lowerLine.contains(frida.toLowerCase())) {
                        Log.w(TAG, "Frida string in maps: " + line);
                        reader.close();
                        return true;
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.d(TAG, "Unable to read maps: " + e.getMessage());
        }

        return false;
    }

    /**
     * 检测 Frida 相关的线程
     */
    private static boolean checkFridaThreads() {
        try {
            // Each entry under /proc/self/task is one thread of this process, and its comm file
            // holds that thread's name.
            File taskDir = new File("/proc/self/task");
            File[] tasks = taskDir.listFiles();

            if (tasks != null) {
                for (File task : tasks) {
                    if (task.isDirectory()) {
                        File commFile = new File(task, "comm");
                        if (commFile.exists()) {
                            String comm = readFile(commFile);
                            if (comm != null) {
                                String lowerComm = comm.toLowerCase();

                                // 检查线程名称
                                if (lowerComm.contains("gum-js-loop") ||
                                    lowerComm.contains("gmain") ||
                                    lowerComm.contains("gdbus") ||
                                    lowerComm.contains("frida")) {
                                    // The names tested here are written into the code rather than
                                    // taken from FRIDA_STRINGS, and there are four of them.
                                    Log.w(TAG, "Frida thread detected: " + comm);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Unable to check threads: " + e.getMessage());
        }

        return false;
    }

    /**
     * 检测加载的库
     */
    private static boolean checkLoadedLibraries() {
        try {
            // Only the library search path string is checked here. When it matches nothing, the
            // result is whatever checkFridaMaps returns, so a maps hit also sets libraryDetection
            // in getDetailedResult.
            String javaLibraryPath = System.getProperty("java.library.path");
            if (javaLibraryPath != null) {
                String lower = javaLibraryPath.toLowerCase();
                for (String lib : FRIDA_LIBS) {
                    if (lower.contains(lib.toLowerCase())) {
                        Log.w(TAG, "Frida in java.library.path: " + javaLibraryPath);
                        return true;
                    }
                }
            }

            // 检查 /proc/self/maps (作为备用方法)
            return checkFridaMaps();
        } catch (Exception e) {
            Log.d(TAG, "Unable to check loaded libraries: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检测 StackTrace
     */
    private static boolean checkStackTrace() {
        try {
            // Throwing and catching a local exception captures the frames of the calls that led
            // here.
            throw new Exception("StackTrace check");
        } catch (Exception e) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement element : stackTrace) {
                String className = element.getClassName();
                String lowerClass = className.toLowerCase();
                String lowerMethod = element.getMethodName().toLowerCase();

                // 排除自己的类
                if (className.startsWith("com.dratalin.hulizhushou.")) {
                    continue;
                }

                // 检查类名或方法名中是否有 Frida 特征
                for (String frida : FRIDA_STRINGS) {
                    String lowerFrida = frida.toLowerCase();
                    if (lowerClass.contains(lowerFrida) || lowerMethod.contains(lowerFrida)) {
                        Log.w(TAG, "Frida in stack trace: " + element.toString());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 读取文件内容
     */
    private static String readFile(File file) {
        // Lines are joined without separators, so a multi-line file comes back as one string. An
        // IOException gives null, which callers treat as nothing found.
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 获取详细的检测结果
     */
    public static FridaDetectionResult getDetailedResult(Context context) {
        // Unlike isFridaPresent, every probe runs here, so the maps file is read twice: once
        // directly and once through checkLoadedLibraries.
        FridaDetectionResult result = new FridaDetectionResult();
        result.portDetection = checkFridaPorts();
        result.fileDetection = checkFridaFiles();
        result.processDetection = checkFridaProcesses();
        result.mapsDetection = checkFridaMaps();
        result.threadDetection = checkFridaThreads();
        result.libraryDetection = checkLoadedLibraries();
        result.stackTraceDetection = checkStackTrace();
        // detected is the OR of the seven flags, so it agrees with isFridaPresent for the same
        // device state.
        result.detected = result.portDetection || result.fileDetection ||
                        result.processDetection || result.mapsDetection ||
                        result.threadDetection || result.libraryDetection ||
                        result.stackTraceDetection;
        return result;
    }

    /**
     * Frida 检测结果类
     */
    public static class FridaDetectionResult {
        /**
         * The fields are public and filled in by getDetailedResult. A new instance has every flag
         * false.
         */
        public boolean detected;
        public boolean portDetection;
        public boolean fileDetection;
        public boolean processDetection;
        public boolean mapsDetection;
        public boolean threadDetection;
        public boolean libraryDetection;
        public boolean stackTraceDetection;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Frida Detection Result:\n");
            sb.append("  Overall: ").append(detected ? "DETECTED" : "NOT DETECTED").append("\n");
            // FAIL marks a probe that found a marker, and PASS marks one that did not.
            sb.append("  Port Check: ").append(portDetection ? "FAIL" : "PASS").append("\n");
            sb.append("  File Check: ").append(fileDetection ? "FAIL" : "PASS").append("\n");
            sb.append("  Process Check: ").append(processDetection ? "FAIL" : "PASS").append("\n");
            sb.append("  Maps Check: ").append(mapsDetection ? "FAIL" : "PASS").append("\n");
            sb.append("  Thread Check: ").append(threadDetection ? "FAIL" : "PASS").append("\n");
            sb.append("  Library Check: ").append(libraryDetection ? "FAIL" : "PASS").append("\n");
            sb.append("  StackTrace Check: ").append(stackTraceDetection ? "FAIL" : "PASS").append("\n");
            return sb.toString();
        }
    }
}
