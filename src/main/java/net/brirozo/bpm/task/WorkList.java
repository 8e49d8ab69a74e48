package net.brirozo.bpm.task;

/**
 * 工作项列表抽象类
 */
public abstract class WorkList {
}
