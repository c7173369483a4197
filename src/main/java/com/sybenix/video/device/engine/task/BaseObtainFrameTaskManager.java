/*
 * Submits frame-grab tasks to a lazily created thread pool and keeps a list of submitted tasks so
 * that tasks with the same tag are not started twice. Tasks call taskExecuteOver on the manager
 * when they finish to leave the list. executorTask and taskExecuteOver are synchronized, so the
 * contains, remove and add steps on the list happen as one unit.
 */
package com.sybenix.video.device.engine.task;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 抓图批处理管理类
 */

public class BaseObtainFrameTaskManager<T extends AbstractObtainFrameTask<T>> {
    public static final String TAG = BaseObtainFrameTaskManager.class.getSimpleName();
    private static final int DEFAULT_MAX_TASK_SIZE = 3;
    private int mMaxSize = DEFAULT_MAX_TASK_SIZE;
    /*
    * 执行抓图任务线程池
     */
    public ExecutorService mExecutor;
    /*
    * 正在执行的抓图线程
     */
    public CopyOnWriteArrayList<T> mRunningTaskList = new CopyOnWriteArrayList<>();

    /**
     * 设置最大的工作线程个数
     *
     * @param maxSize
     */
    public void setMaxSize(int maxSize) {
        mMaxSize = maxSize;
    }


    /**
     * 创建线程池管理线程
     */
    public synchronized void executorTask(T task) {
        task.setTaskManager(this);
        if (mRunningTaskList == null) {
            mRunningTaskList = new CopyOnWriteArrayList<>();
        }

        /**
         * 避免多次重复抓取 任务队列需要去重
         */
        if (mRunningTaskList.contains(task)) {
            //如果list里面已经含有此任务，且当前任务还在执行，则当前此任务不再执行，否则
            //移除之前已经不再执行的任务，并重新将任务添加到列表中
            int index = mRunningTaskList.indexOf(task);
            // If the earlier task is still running, the new one is dropped and never runs. A
            // finished task is replaced by the new instance.
            if (mRunningTaskList.get(index).isRunning()) {
                return;
            } else {
                mRunningTaskList.remove(index);
                mRunningTaskList.add(task);

            }
        } else {
            mRunningTaskList.add(task);
        }

        if (mExecutor == null) {
            // The pool has 5 core and 8 maximum threads, and idle extra threads stop after 20 s.
            // When all 8 threads are busy and 10 tasks are queued, the oldest queued task is
            // discarded so the new one can be queued.
            mExecutor = new ThreadPoolExecutor(5, 8,
                    20, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(10),
                    new ThreadPoolExecutor.DiscardOldestPolicy());
        }
        mExecutor.execute(task);
    }


    /**
     * 任务完毕移除数组中的Task对象
     *
     * @param task
     * @return
     */
    public synchronized boolean taskExecuteOver(T task) {
        if (mRunningTaskList != null) {
            // Removal also goes by tag, so any list entry with this tag is removed.
            return mRunningTaskList.remove(task);
        }
        return false;
    }


    /**
     * Only the list is cleared. The executor keeps running.
     */
    public void release() {
        if (mRunningTaskList != null) {
            mRunningTaskList.clear();
        }

    }
}
