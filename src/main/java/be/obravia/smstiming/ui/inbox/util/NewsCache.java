package be.obravia.smstiming.ui.inbox.util;

import be.obravia.smstiming.data.models.Message;

import java.util.Vector;

/**
 * Cache that remembers already loaded news
 */
public class NewsCache {
	public static Vector<Message> newscache = new Vector<Message>();
}
