package net.brirozo.bpm.util;

import net.brirozo.bpm.engine.exception.BPMException;

/**
 * 配置接口
 */
public interface DataConfig {
    /** 初始化 */
    void init(String configPath) throws BPMException;
}
