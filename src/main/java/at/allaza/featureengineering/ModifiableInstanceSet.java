package at.allaza.featureengineering;

/**
 * An instance set that instances can be added to.
 */
public interface ModifiableInstanceSet<I> extends InstanceSet<I>
{
	void addInstance(Instance<? extends I> instance) throws InstanceSetException;
}
