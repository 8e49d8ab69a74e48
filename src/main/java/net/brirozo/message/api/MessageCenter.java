/*
 * Contract for per-user messages: send one with two extra attributes, list a user's messages,
 * remove one, initialise from a string.
 */
package net.brirozo.message.api;

import java.util.List;

import net.brirozo.bpm.engine.exception.BPMException;

public interface MessageCenter {
	boolean sendMessage(String userId, String message, String attr1,
			String attr2) throws BPMException;

	List getMessageByUser(String userId) throws BPMException;

	void removeMessage(NotifyMessage message) throws BPMException;

	void init(String param) throws BPMException;
}
