/*
 * Process-wide manager for cloud-recording thumbnail tasks, built on the base manager. getInstance
 * creates it lazily. A custom instance made by Builder can be installed with setSingleInstance.
 * The overridden methods only delegate to the base class, and release clears the task list just as
 * the base does.
 */
package com.sybenix.video.device.engine.task.obtainCloudRecordPicture;

import com.sybenix.video.device.engine.task.BaseObtainFrameTaskManager;

/**
 * 云录像播放器抓图批处理管理
 */

public class ObtainCloudRecordPictureTaskManager extends BaseObtainFrameTaskManager<ObtainCloudRecordPictureTask>{

    private static volatile ObtainCloudRecordPictureTaskManager mInstance;

    private ObtainCloudRecordPictureTaskManager(){
    }

    public static ObtainCloudRecordPictureTaskManager getInstance(){
        // Double-checked locking: the field is volatile, so a thread that sees it non-null also
        // sees the fully constructed manager.
        if (mInstance == null){
            synchronized (ObtainCloudRecordPictureTaskManager.class){
                if (mInstance == null){
                    mInstance = new ObtainCloudRecordPictureTaskManager();
                }
            }
        }

        return mInstance;
    }

    public static void setSingleInstance(ObtainCloudRecordPictureTaskManager instance){
        // Replaces the shared instance. Tasks tracked by the previous instance stay in that
        // instance's list.
        mInstance = instance;
    }

    public static class Builder{
        /**
         * Stays 0 if setMaxSize is never called, and is passed on unchanged.
         */
        private int maxSize;

        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;

            return this;
        }

        public ObtainCloudRecordPictureTaskManager builder(){
            // Each call returns a new manager, which only becomes the shared one after
            // setSingleInstance.
            ObtainCloudRecordPictureTaskManager instance =  new ObtainCloudRecordPictureTaskManager();
            instance.setMaxSize(maxSize);
            return instance;
        }
    }

    @Override
    public void setMaxSize(int maxSize) {
        super.setMaxSize(maxSize);
    }

    @Override
    public void executorTask(ObtainCloudRecordPictureTask task) {
        super.executorTask(task);
    }

    @Override
    public boolean taskExecuteOver(ObtainCloudRecordPictureTask task) {
        return super.taskExecuteOver(task);
    }

    @Override
    public void release() {
        if (mRunningTaskList != null) {
            mRunningTaskList.clear();
        }
    }
}
