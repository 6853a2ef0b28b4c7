package at.allaza.storage.utils;

import java.util.LinkedHashMap;

/**
 * Values kept in memory by id, in insertion order.
 */
public class InMemoryStorage extends LinkedHashMap<String, Object>
{
	private static final long serialVersionUID = 1L;
}
