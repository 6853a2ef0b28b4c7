/*
 * Makes DenseVector centroids; a copy starts as DenseVector(0) and takes base's components through
 * add, index by index.
 */
package at.allaza.clustering.kmeans.seedselection;

import at.allaza.vectorization.Vector;
import at.allaza.vectorization.vectors.DenseVector;

public class DenseVectorFactory implements VectorFactory {

	@Override
	public Vector newVector(int capacityHint) {
		return new DenseVector(capacityHint);
	}

	@Override
	public Vector newVector(Vector base) {
		Vector vector = new DenseVector(0);
		vector.add(base);
		return vector;
	}
}
