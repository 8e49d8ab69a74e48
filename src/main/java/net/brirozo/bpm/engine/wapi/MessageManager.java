/*
 * Contract with init, shutdowm and a boolean sendMessage taking id, year, month and properties.
 */
package net.brirozo.bpm.engine.wapi;

import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;

public interface MessageManager {

    public boolean sendMessage(String messageId,int year, int month, Map properties)
    throws BPMException;

    public void init() throws BPMException;
    public void shutdowm()throws BPMException;

}
