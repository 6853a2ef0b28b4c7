/*
 * Backs an instance set with a LinkedHashMap keyed by instance id, so iteration, subsets and id
 * sets all follow insertion order. forEachInstance and subset walk the stored values in that
 * order; getInstanceIds returns a copy of the keys.
 */
package at.allaza.featureengineering;

import at.allaza.featureengineering.procedures.InstanceSetProcedure;
import at.allaza.storage.utils.InMemoryStorage;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps its instances in an in-memory storage, by id and in insertion order. Adding an id again
 * replaces the earlier instance in its place.
 */
public class DefaultInstanceSet<I> implements ModifiableInstanceSet<I>
{
	/**
	 * Used here only to give subsets the same element type.
	 */
	private final Class<I> type;
	private final InMemoryStorage storage;

	public DefaultInstanceSet(Class<I> type, InMemoryStorage storage)
	{
		this.type = type;
		this.storage = storage;
	}

	@Override
	public void addInstance(Instance<? extends I> instance)
	{
		// Keyed by the instance's id, so a repeated id leaves the count unchanged.
		storage.put(instance.getId(), instance);
	}

	@Override
	public int getInstanceCount()
	{
		return storage.size();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E extends Exception> void forEachInstance(InstanceSetProcedure<? super I, E> procedure)
			throws E
	{
		for (Object instance : storage.values())
		{
			if (!procedure.processInstance((Instance<? extends I>) instance))
			{
				return;
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public DefaultInstanceSet<I> subset(Collection<String> ids)
	{
		DefaultInstanceSet<I> subset = new DefaultInstanceSet<I>(type, new InMemoryStorage());
		for (Object instance : storage.values())
		{
			// ids is only tested for membership, so its order and duplicates do not matter, and
			// ids absent here are skipped without error.
			if (ids.contains(((Instance<? extends I>) instance).getId()))
			{
				subset.addInstance((Instance<? extends I>) instance);
			}
		}
		return subset;
	}

	@Override
	public Set<String> getInstanceIds()
	{
		// A copy: changing the returned set leaves the storage untouched.
		return new LinkedHashSet<String>(storage.keySet());
	}
}
