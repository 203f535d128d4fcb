/*
 * Runs submitted jobs on a fixed thread pool, dispatching them one at a time from a private looper
 * thread whose handler pulls one job from a shared list per message. LIFO order hands the newest
 * pending job over first. A counting semaphore sized to the pool limits how many jobs are handed
 * over. Each job receives that semaphore, and dispatch only goes on as jobs release it. A second
 * semaphore makes the first submission wait until the looper thread has built its handler.
 */
package com.netease.gameservice.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * 任务队列线程池（添加的任务有先后顺序）
 */
public class CommonThreadQueue {
    public enum Type {FIFO, LIFO}

    private LinkedList<Runnable> mTaskList;

    private static final int MSG_RUN = 0x110;
    private ExecutorService mThreadPool;
    /**
     * Starts at zero and gets one permit once the polling handler exists.
     */
    private volatile Semaphore mSemaphore = new Semaphore(0);
    /**
     * Holds threadCount permits; with 10, the tenth dispatch takes the last one, and the eleventh
     * job is passed to the pool before its acquire blocks the polling thread.
     */
    private volatile Semaphore mPollingSemaphore;

    // 从队列中获取任务方式
    private Type mType = Type.LIFO;
    private Handler mPollingHandler;
    private Thread mPollingThread;

    private static volatile CommonThreadQueue mInstance;
    private static int mThreadCount = 10;

    /**
     * 单例
     */
    public static CommonThreadQueue getInstance() {
        if (mInstance == null) {
            synchronized (CommonThreadQueue.class) {
                if (mInstance == null) {
                    mInstance = new CommonThreadQueue(mThreadCount, Type.LIFO);
                }
            }
        }
        return mInstance;
    }

    /**
     *
     * @param threadCount 并发线程数
     * @param type 执行顺序 先进先出、先进后出
     */
    public static CommonThreadQueue getInstance(int threadCount, Type type) {
        // The arguments matter only on the call that creates the instance; later calls return the
        // existing one unchanged.
        if (mInstance == null) {
            synchronized (CommonThreadQueue.class) {
                if (mInstance == null) {
                    mInstance = new CommonThreadQueue(threadCount, type);
                }
            }
        }
        return mInstance;
    }

    private CommonThreadQueue(int threadCount, Type type) {
        init(threadCount, type);
    }

    /**
     * 初始化化线程任务
     */
    private void init(int threadCount, Type type) {
        // 创建固定的线程池
        mThreadPool = Executors.newFixedThreadPool(threadCount);
        // 创建指定信号量，限制并发执行的任务数
        mPollingSemaphore = new Semaphore(threadCount);
        mTaskList = new LinkedList<Runnable>();
        // null falls back to LIFO, so getTask always has a known mode.
        mType = (type == null) ? Type.LIFO : type;
        mPollingThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // Created on the polling thread after Looper.prepare, so its messages run on that
                // thread one after another.
                mPollingHandler = new Handler() {     // 执行其他线程任务
                    @Override
                    public void handleMessage(Message msg) {
                        // 线程池去取出一个任务执行
                        mThreadPool.execute(getTask());
                        // Blocking here holds up later messages, so while all permits are taken,
                        // new jobs pile up in the list and LIFO then serves the newest first.
                        try {
                            // 等待任务释放信号量后再处理下一个
                            mPollingSemaphore.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // 释放一个信号量，通知handler已创建
                mSemaphore.release();
                Looper.loop();
            }
        };
        mPollingThread.start();
    }

    /**
     * 添加一个任务
     */
    private synchronized void addTask(Runnable runnable) {
        try {
            // 保证handler内部的Looper变量不为：CommonThreadQueue init()方法中的mPollingThread.start();启动线程顺序问题
            // 先启动线程，再会去拿handler
            if (mPollingHandler == null) {
                // Waits for the permit released after the handler is built, so sendEmptyMessage
                // below does not run on a null handler; synchronized keeps a second caller from
                // waiting on that single permit.
                mSemaphore.acquire();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mTaskList.add(runnable);
        LogHelper.i("CommonThreadQueue", "task size : " + mTaskList.size());
        // One message per added job keeps the message count equal to the list size, so each
        // getTask finds an entry.
        mPollingHandler.sendEmptyMessage(MSG_RUN);
    }

    /**
     * 取出一个任务
     */
    private synchronized Runnable getTask() {
        if (mType == Type.LIFO) {
            return mTaskList.removeLast();
        } else if (mType == Type.FIFO) {
            return mTaskList.removeFirst();
        }
        return null;
    }

    public void addTaskToQueue(final RunListener listener) {
        addTask(new Runnable() {
            public void run() {
                // The job's own code gets this semaphore; permits come back only through its
                // releases.
                listener.run(mPollingSemaphore);
            }
        });
    }

    public interface RunListener {
        void run(Semaphore c);
    }
}
