/*
 * Guards a file with an exclusive OS-level lock so only one process holds it at a time. One shared
 * instance keeps the channel and lock between tryLock and unlock, so each successful tryLock must
 * be paired with unlock. The path given to the first inst call fixes the file for every later
 * caller.
 */
package com.ss.union.gamecommon.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class MessageFileLock {
    private static MessageFileLock  sMessageFileLock;

    private String FILE_LOCK_NAME = null;
    private FileChannel mChannel = null;
    private FileLock mLock = null;

    private MessageFileLock(String file) {
        FILE_LOCK_NAME = file;
    }

    /**
     * Later calls ignore their argument and return the first instance.
     */
    public synchronized static MessageFileLock inst(String file){
        if (sMessageFileLock == null) {
            sMessageFileLock = new MessageFileLock(file);
        }
        return sMessageFileLock;
    }

    /**
     * 进行进程间的锁住
     */
    public boolean tryLock() {
        boolean flag = false;

        // A creation failure is only logged, and opening the file below decides the result.
        File lockFile = new File(FILE_LOCK_NAME);
        if (!lockFile.exists()) {
            try {
                lockFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            mChannel = new RandomAccessFile(lockFile, "rw").getChannel();
            // Returns null instead of waiting when another process holds the lock, while an
            // overlapping lock inside this JVM throws and is caught below.
            mLock = mChannel.tryLock();
            if (null != mLock) {
                flag = true;
            }
        } catch (OverlappingFileLockException | IOException ignored) {
            flag = false;
        } catch (Exception e) {
            //其他情况
            flag = false;
        }

        return flag;
    }

    public void unlock() {
        try {
            if (null != mLock && mLock.isValid()) {
                mLock.release();
            }
            if (null != mChannel && mChannel.isOpen()) {
                mChannel.close();
            }
            // Clearing both fields makes a repeated unlock do nothing.
            mLock = null;
            mChannel = null;
        } catch (IOException ignored) {
        }
    }
}
