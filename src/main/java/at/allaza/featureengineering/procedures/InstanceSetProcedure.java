package at.allaza.featureengineering.procedures;

import at.allaza.featureengineering.Instance;

/**
 * Visits the instances of an instance set; returning false stops the visit.
 */
public interface InstanceSetProcedure<I, E extends Exception>
{
	boolean processInstance(Instance<? extends I> instance) throws E;
}
