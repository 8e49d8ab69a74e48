package net.brirozo.bpm.engine.wapi;

import java.io.Serializable;

/**
 * 这是一个代表流程连线（路由）的封装
 */
public class Transition implements Serializable {

    public static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String desc;

    public Transition() {
    }

    public String toString() {
        return name + "(id:" + id + ")";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
