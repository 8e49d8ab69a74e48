/*
 * Holds one domain's engine settings as public string fields with getters and setters, plus a
 * process type tree that has no accessors. getRoleConfig derives the role configuration path from
 * the engine home and id, so id should be set first.
 */
package net.brirozo.bpm.util;

import net.brirozo.bpm.engine.exception.BPMException;

/**
 * 每个域在引擎配置文件中的配置描述,里面包括域的名称,数据源和用户查询用的EJB
 */
public class DomainConfig {
    public String user_ejb;
    public String database;
    public String task;
    public String org_manager;
    public String id;
    public ObjectTypeTree processTypeTree;

    public String getDatabase() {
        return database;
    }

    /**
     * 获得角色配置文件存放的路径
     */
    public String getRoleConfig() throws BPMException {
        // With engine home /opt/bpm and id "sales" this yields /opt/bpm/sales_role.config; an
        // unset id gives "null_role.config".
        return EngineConfig.getEngineHome() + "/" + id + "_role.config";
    }

    public String getId() {
        return id;
    }

    public String getUser_ejb() {
        return user_ejb;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUser_ejb(String user_ejb) {
        this.user_ejb = user_ejb;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getOrg_manager() {
        return org_manager;
    }

    public void setOrg_manager(String org_manager) {
        this.org_manager = org_manager;
    }
}
