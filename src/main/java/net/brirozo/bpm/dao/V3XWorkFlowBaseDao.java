package net.brirozo.bpm.dao;

import com.rentedex.v3x.common.dao.BaseHibernateDao;

/**
 * 工作流项目中Dao类的基类
 *
 * @param <T>    操作的DO类型
 */
public abstract class V3XWorkFlowBaseDao<T> extends BaseHibernateDao<T>{
   
}
