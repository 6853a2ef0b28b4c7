package at.allaza.clustering.kmeans.seedselection;

import at.allaza.vectorization.Vector;

/**
 * Creates the vectors that seed selectors hand out as centroids.
 */
public interface VectorFactory {

	Vector newVector(int capacityHint);

	/**
	 * A new vector with the values of base, which stays untouched when the new one is changed.
	 */
	Vector newVector(Vector base);
}
