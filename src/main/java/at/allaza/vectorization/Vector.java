package at.allaza.vectorization;

import at.allaza.vectorization.procedures.VectorProcedure;

/**
 * A vector of double components addressed by index. The changing methods work in place.
 */
public interface Vector
{
	double get(int index);

	void add(int index, double value);

	/**
	 * Adds other's components, index by index.
	 */
	default void add(Vector other)
	{
		other.forEachComponent(new VectorProcedure()
		{
			@Override
			public boolean processComponent(int index, double value)
			{
				add(index, value);
				return true;
			}
		});
	}

	void scale(double factor);

	/**
	 * Sets every component to 0.
	 */
	void clear();

	Vector copy();

	/**
	 * Hands the components to the procedure in index order and returns false if it stopped the
	 * visit.
	 */
	boolean forEachComponent(VectorProcedure procedure);
}
