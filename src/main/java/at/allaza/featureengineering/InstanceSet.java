package at.allaza.featureengineering;

import at.allaza.featureengineering.procedures.InstanceSetProcedure;

import java.util.Collection;
import java.util.Set;

/**
 * A set of instances, each known by its id.
 */
public interface InstanceSet<I>
{
	int getInstanceCount() throws InstanceSetException;

	/**
	 * Hands every instance to the procedure in set order, and stops early once it returns false.
	 */
	<E extends Exception> void forEachInstance(InstanceSetProcedure<? super I, E> procedure)
			throws InstanceSetException, E;

	/**
	 * The instances whose id is among ids, in set order.
	 */
	InstanceSet<I> subset(Collection<String> ids) throws InstanceSetException;

	Set<String> getInstanceIds() throws InstanceSetException;
}
