package net.brirozo.bpm.data.api;

/**
 * 自定义数据容器的接口
 *
 */
public interface CutomData {

}
