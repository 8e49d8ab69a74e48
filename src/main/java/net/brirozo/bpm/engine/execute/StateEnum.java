/*
 * Stored ordinals for processes: running is 0, finished is 1.
 */
package net.brirozo.bpm.engine.execute;

/**
 * 运行中流程的状态
 */
public class StateEnum {

    public static enum processState {
        /** 运行中 */
        running,
        /** 已结束 */
        finished
    }
}
