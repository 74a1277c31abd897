/*
 * Helpers over java.io.File for copying, deleting, creating, checking, renaming and appending to
 * files. The copy methods stream through a 32 KB buffer, turn any exception into a false result
 * and close both streams in finally. The path-string methods only build File objects and delegate
 * to the File-based ones.
 */
package app.file;

import android.util.Log;

import app.common.IoUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 文件工具类
 */
public class FileUtil {

    public static boolean copyFile(File srcFile, File dstFile) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean ret = true;
        try {
            // The destination is created or truncated here, so a copy that fails partway can leave
            // a partly written file.
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(dstFile);
            byte[] buffer = new byte[32768];
            int len = 0;
            while ((len = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("FileUtil", "copy, Exception = " + e);
            ret = false;
        } finally {
            IoUtil.closeQuietly(fos);
            IoUtil.closeQuietly(fis);
        }
        return ret;
    }

    /**
     * 拷贝文件流
     * @return true: 拷贝成功；false：拷贝失败。
     */
    public static boolean copyStream(FileInputStream input, OutputStream output) {
        boolean ret = true;
        try {
            byte[] buffer = new byte[1024 * 32];
            int len = 0;
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("FileUtil", "copy, Exception = " + e);
            ret = false;
        } finally {
            // The caller's streams are closed too, even on success, so neither can be used after
            // this call.
            IoUtil.closeQuietly(output);
            IoUtil.closeQuietly(input);
        }
        return ret;
    }

    public static boolean copyFileByPath(String srcFilePath,
            String dstFilePath) {
        return copyFile(new File(srcFilePath), new File(dstFilePath));
    }

    public static boolean deletePath(File delFile) {
        // A null delFile throws NullPointerException here; a missing path is not a directory, so
        // it goes to deleteFile and returns false.
        if (delFile.isDirectory()) {
            return deleteDirectory(delFile);
        } else {
            return deleteFile(delFile);
        }
    }

    public static boolean deletePathByName(String delPath) {
        return deletePath(new File(delPath));
    }

    public static boolean deleteDirectory(File delDir) {
        if (delDir == null || !delDir.exists()) {
            return false;
        }

        File[] delFiles = delDir.listFiles();
        // listFiles returns null when delDir is not a directory or cannot be read; that case
        // returns true without deleting delDir.
        if (delFiles == null) {
            return true;
        }
        // Children go first because File.delete fails on a non-empty directory. Their results are
        // ignored, so a child that cannot be removed shows up only as false from the final delete
        // of delDir.
        for (int i = 0; i < delFiles.length; i++) {
            if (delFiles[i].isDirectory()) {
                deleteDirectory(delFiles[i]);
            } else {
                deleteFile(delFiles[i]);
            }
        }
        return delDir.delete();
    }

    public static boolean deleteFile(File delFile) {
        // Only regular files are deleted; null, directories and missing paths give false.
        if (delFile != null && delFile.isFile())
        return delFile.delete();
        return false;
    }

    public static boolean createDirs(String dirPath) {
        File dir = new File(dirPath);
        boolean ret = true;
        // An existing path returns true even if it is a plain file rather than a directory.
        if (!dir.exists()) {
            ret = dir.mkdirs();
        }
        return ret;
    }

    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * 取文件名(路径中最后一个"/"之后的部分)
     */
    public static String getFileName(String filePath) {
        if (filePath == null) {
            return null;
        }
        // lastIndexOf gives -1 when there is no slash, so "a.txt" comes back whole; "dir/a.txt"
        // gives "a.txt", and "dir/" gives an empty string.
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }
    
    /**
     * 将文件名重命名
     */
    public static boolean renameFile(String nowFilePath, String targetFilePath) { 
        File nowFile = new File(nowFilePath);
        File targetFile = new File(targetFilePath); 
        return nowFile.renameTo(targetFile);
    }
    
    /**
     * 检查文件是否存在
     * @return 存在: true; 不存在: false.
     */
    public static boolean checkFileExists(String filePath) {
        boolean ret = true;
        // Any Throwable, such as NullPointerException from a null path, is reported as false.
        try {
            ret = new File(filePath).exists();
        } catch (Throwable e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
    
    
    /**
     * 将字符串追加到文件中
     * @param str 需要追加的字符串
     * @param filePath 文件路径
     */
    public static void appendToFile(String str, String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e("FileUtil", e.toString());
            }
        }
        try {
            // The true flag opens the file in append mode, writing after existing content in the
            // platform default charset.
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
            try {
                buf.write(str);
            } finally {
                buf.close();
            }
        } catch (IOException e) {
            Log.e("FileUtil", e.toString());
        }
    }
    
}
