/*
 * Base for frame-grabbing tasks that a BaseObtainFrameTaskManager runs on its thread pool. A
 * task's identity is its tag: two tasks with equal tags compare equal, and the manager relies on
 * this to avoid duplicate work. Subclasses supply the frame handling, the running flag, the
 * notification and the cleanup. The self-referencing type bound lets the manager hold the concrete
 * subclass type.
 */
package com.sybenix.video.device.engine.task;

public abstract class AbstractObtainFrameTask<T extends AbstractObtainFrameTask<T>> implements Runnable{

    protected String mTag;
    protected BaseObtainFrameTaskManager<T> mTaskManager;

    public String getTag() {
        return mTag;
    }

    public void setTag(String mTag) {
        this.mTag = mTag;
    }


    /**
     * 设置任务管理器
     * @param manager
     */
    public void setTaskManager(BaseObtainFrameTaskManager<T>manager){
        this.mTaskManager = manager;
    }

    /**
     * 获取任务管理器
     * @return
     */
    public BaseObtainFrameTaskManager<T> getTaskManager() {
        return mTaskManager;
    }

    /**
     * 释放资源
     */
    public abstract void release();

    /**
     * 更新上层数据
     */
    public abstract void notifyToUpdate(String id);

    /*
    * 任务是否还在执行中
     */
    public abstract boolean isRunning();

    /**
     * 对一帧数据进行操作
     */
    public abstract boolean handlerData(int channel, int format, long timeStamp, boolean isKeyFrame, byte[] data);

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof AbstractObtainFrameTask<?>)){
            return false;
        }
        // Only the tags are compared. A null tag on the other object never matches, so a task
        // whose tag is null is not equal even to itself.
        String tag = ((AbstractObtainFrameTask<?>) object).getTag();
        if (tag == null){
            return false;
        }
        return tag.equals(getTag());
    }
}
