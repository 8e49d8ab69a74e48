/*
 * Holds one engine event: a numeric id, a source code and some assignee fields, with a table that
 * turns an id into a display label. The id constants and the NAME table share one numbering, so an
 * id is also the position of its label. The fields start at their defaults, because the
 * constructor is protected and sets nothing; only subclasses or code in this package create events
 * and fill them.
 */
package net.brirozo.bpm.engine.event;

import net.brirozo.bpm.util.MessageUtil;

/**
 * Indicate the event object.
 * 
 *
 */
public class Event {
	/**
	 * Event code from the constants below, such as WORKITEM_ADDED, and also the position of its
	 * label in NAME.
	 */
	protected int id;

	/**
	 * Holds one of SOURCE_PROCESS, SOURCE_ACTIVITY or SOURCE_WORKITEM, not an event id.
	 */
	protected int source;

	protected String name;

	public String linkId;

	public String performer;

	public String delegater;

	public String owner;

	public String finisher;

	/**
	 * Labels are looked up through MessageUtil once, when the class is initialized. Position i
	 * holds the label for event id i, so the order must follow the constants: position 20 is
	 * WORKITEM_CYCEND and position 23 is WORKITEM_TAKEBACK. Position 6 has a label, but no id
	 * constant is declared for it.
	 */
	private static final String[] NAME = {
		MessageUtil.getString("BMPEvent.ACTIVITY_STARTED"),
		MessageUtil.getString("BMPEvent.ACTIVITY_FINISHED"),
		MessageUtil.getString("BMPEvent.ACTIVITY_CANCELED"),
		MessageUtil.getString("BMPEvent.PROCESS_STARTED"),
	    MessageUtil.getString("BMPEvent.PROCESS_FINISHED"),
	    MessageUtil.getString("BMPEvent.PROCESS_CANCELED"),
	    MessageUtil.getString("BMPEvent.PROCESS_CREATED"),
	    MessageUtil.getString("BMPEvent.WORKITEM_ADDED"),
	    MessageUtil.getString("BMPEvent.WORKITEM_FINISHED"),
	    MessageUtil.getString("BMPEvent.WORKITEM_CANCELED"),
	    MessageUtil.getString("BMPEvent.ACTIVITY_RUN"),
	    MessageUtil.getString("BMPEvent.PROCESS_RESUME"),
	    MessageUtil.getString("BMPEvent.PROCESS_SUSPEND"),
	    MessageUtil.getString("BMPEvent.WORKITEM_RESUME"),
	    MessageUtil.getString("BMPEvent.WORKITEM_SUSPEND"),
	    MessageUtil.getString("BMPEvent.WORKITEM_MESSAGE1"),
	    MessageUtil.getString("BMPEvent.WORKITEM_MESSAGE2"),
	    MessageUtil.getString("BMPEvent.WORKITEM_ASSIGNED"),
	    MessageUtil.getString("BMPEvent.ACTIVITY_STOP"),
	    MessageUtil.getString("BMPEvent.WORKITEM_STOP"),
            MessageUtil.getString("BMPEvent.WORKITEM_CYCEND"),
            MessageUtil.getString("BMPEvent.ACTIVITY_ZCDB"),
            MessageUtil.getString("BMPEvent.WORKITEM_ZCDB"),
            MessageUtil.getString("BMPEvent.WORKITEM_TAKEBACK")
	};

	public static final int ACTIVITY_STARTED = 0;

	public static final int ACTIVITY_FINISHED = 1;

	public static final int ACTIVITY_CANCELED = 2;

	public static final int PROCESS_STARTED = 3;

	public static final int PROCESS_FINISHED = 4;

	public static final int PROCESS_CANCELED = 5;

	public static final int WORKITEM_ADDED = 7;

	public static final int WORKITEM_FINISHED = 8;

	public static final int WORKITEM_CANCELED = 9;

	public static final int ACTIVITY_RUN = 10;

	public static final int PROCESS_RESUME = 11;

	public static final int PROCESS_SUSPEND = 12;

	public static final int WORKITEM_RESUME = 13;

	public static final int WORKITEM_SUSPEND = 14;

	public static final int WORKITEM_MESSAGE1 = 15;

	public static final int WORKITEM_MESSAGE2 = 16;

public static final int WORKITEM_ASSIGNED = 17;

public static final int ACTIVITY_STOP = 18;

public static final int WORKITEM_STOP = 19;

  public static final int ACTIVITY_ZCDB = 21;

  public static final int WORKITEM_ZCDB = 22;
  
  /**
   * Source codes are numbered apart from event ids: SOURCE_PROCESS and ACTIVITY_STARTED are both 0
   * but mean different things.
   */
  public static final int SOURCE_PROCESS = 0;

  public static final int SOURCE_ACTIVITY = 1;

  public static final int SOURCE_WORKITEM = 2;

  public static final int WORKITEM_CYCEND = 20;
  
  public static final int WORKITEM_TAKEBACK = 23;



	protected Event() {
	}

	public String getName() {
		return name;
	}

	public int getSource() {
		return source;
	}

	public int getId() {
		return id;
	}

	/**
	 * Checks the id against the table's bounds before indexing it. With 24 labels, id 23 returns
	 * the last label, while -1 or 24 returns null instead of throwing.
	 */
	public static String getEventName(int id) {
            if (id < 0 || id > (NAME.length - 1)) {
				return null;
			} else {
				return NAME[id];
			}
        }

}
