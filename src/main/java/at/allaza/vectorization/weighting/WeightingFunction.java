package at.allaza.vectorization.weighting;

import at.allaza.vectorization.Vector;

/**
 * Reweights the components of a vector in place.
 */
public interface WeightingFunction
{
	void weight(Vector vector);
}
