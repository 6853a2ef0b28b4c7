package at.allaza.vectorization.procedures;

/**
 * Visits the components of a vector; returning false stops the visit.
 */
public interface VectorProcedure
{
	boolean processComponent(int index, double value);
}
