package at.allaza.clustering.kmeans.seedselection;

import at.allaza.featureengineering.Instance;
import at.allaza.vectorization.Vector;

import java.util.List;

/**
 * Chooses the initial centroids of a k-means run, as new vectors made by a vector factory.
 */
public abstract class SeedSelector {

	private final VectorFactory vectorFactory;

	public SeedSelector(VectorFactory vectorFactory) {
		this.vectorFactory = vectorFactory;
	}

	/**
	 * Selects k seeds with this selector's own vector factory.
	 */
	public List<Vector> selectSeeds(List<Instance<? extends Vector>> instances, int k) {
		return selectSeeds(instances, k, vectorFactory);
	}

	public abstract List<Vector> selectSeeds(List<Instance<? extends Vector>> instances, int k, VectorFactory factory);
}
