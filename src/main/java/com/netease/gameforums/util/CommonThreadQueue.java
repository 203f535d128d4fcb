/*
 * Runs submitted work on a fixed thread pool, with a dedicated looper thread that moves tasks from
 * a list into the pool one message at a time. addTaskToQueue wraps a listener in a Runnable, and
 * addTask appends it and posts a message. For each message the handler takes one task, the newest
 * for LIFO or the oldest for FIFO, and then takes a permit from a semaphore sized to the pool.
 * Permits come back only through the semaphore passed to each RunListener.
 */
package com.netease.gameforums.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 *  任务队列,由轮询线程将任务交给线程池执行
 *
 *  实例化与ExecutorService数量有关
 */

public class CommonThreadQueue {
    public static enum Type {
        FIFO, LIFO
    }

    private Handler mPollingHandler;
    private static int mThreadCount = 10;

    //信号量,避免异步操作时空指针
    private volatile Semaphore mSemaphore;
    private volatile Semaphore mPollingSemaphore;

    private static volatile CommonThreadQueue mInstance = null;

    private ExecutorService mThreadPool;

    private LinkedList<Runnable> mTaskList;

    private Thread mPollingThread;

    private Type mType = Type.LIFO;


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
     * The first getInstance call of either form fixes the thread count and order for the life of
     * the process; arguments to later calls are ignored.
     */
    public static CommonThreadQueue getInstance(int threadCount, Type type) {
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
        // Starts with zero permits, so addTask can wait until the polling thread has created its
        // handler.
        mSemaphore = new Semaphore(0);
        init(threadCount, type);
    }

    private void init(int threadCount, Type type){
        mThreadPool = Executors.newFixedThreadPool(threadCount);
        mPollingSemaphore = new Semaphore(threadCount);
        mTaskList = new LinkedList<Runnable>();

        if (type == null){
            type = Type.LIFO;
        }
        mType = type;
        //轮询展示任务
        mPollingThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mPollingHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        //thread handler
                        //发送消息的时候对应表明线程池有空闲线程,
                        //需要尽快地将task从任务队列中取出
                        mThreadPool.execute(getTask());
                        // 此线程在没有空闲线程之前阻塞
                        try {
                            // Each handled message dispatches a task and then takes a permit. With
                            // the default 10, the first 10 messages take every permit, and the
                            // 11th dispatches its task and then blocks the looper thread until
                            // some task releases the semaphore it received; later messages wait in
                            // the queue.
                            mPollingSemaphore.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                mSemaphore.release();//对handler初始化完成后 放行主线程
                Looper.loop();
            }
        };
        mPollingThread.start();
    }

    private synchronized void addTask(Runnable run) {
        try {
            if (mPollingHandler == null) {
                // Only a call made before the handler exists waits here, and the single permit
                // released by the polling thread lets it through. Because addTask is synchronized,
                // only one caller at a time reaches this point.
                mSemaphore.acquire();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mTaskList.add(run);
        LogHelper.i("CommonThreadQueue" , "task size : " + mTaskList.size());
        mPollingHandler.sendEmptyMessage(0x110);
    }

    private synchronized Runnable getTask() {
        if(mType == Type.LIFO){
        	return mTaskList.removeLast();
        }else if(mType == Type.FIFO){
        	return mTaskList.removeFirst();
        }else{
        	return mTaskList.removeLast();
        }
    }

    public void addTaskToQueue(final RunListener listener){
        addTask(new Runnable(){
            @Override
            public void run() {
                if(listener != null){
                    listener.run(mPollingSemaphore);
                }
            }
        });
    }

    public interface RunListener{
        void run(Semaphore semaphore);
    }

}
