package net.brirozo.bpm.definition;

import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

/**
 * 事件活动节点：等待消息到达后完成.
 */
public class BPMEventActivity extends BPMActivity {
	static final long serialVersionUID = 1L;

	/**
	 * 等待的消息及其条件、处理，没有时为null.
	 */
	private MessageNode messageNode;

	public BPMEventActivity(String id, String name) {
		super(id, name);
	}

	public int getBPMObjectType() {
		return ObjectName.BPMEventActivity;
	}

	/**
	 * 事件节点由消息启动.
	 */
	public int getStartMode() {
		return STARTMODE_MESSAGE;
	}

	public void fromXML(Element node) {
		super.fromXML(node);
		// This is reset first so that parsing XML without a messageNode element clears any message
		// read before.
		messageNode = null;
		Element message = node.element("messageNode");
		if (message != null) {
			messageNode = new MessageNode();
			messageNode.fromXML(message);
		}
	}

	public void toXML(StringXMLElement retRoot) {
		super.toXML(retRoot);
		// The element is left out when there is no message, so reading the output back gives null
		// again.
		if (messageNode != null)
			messageNode.toXML(retRoot.addElement("messageNode"));
	}

	public MessageNode getMessageNode() {
		return messageNode;
	}
}
