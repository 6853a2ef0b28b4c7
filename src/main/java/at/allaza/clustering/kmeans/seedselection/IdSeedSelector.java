/*
 * Picks as seeds the instances whose ids appear in a fixed set, copying each match's data through
 * the given factory.
 */
package at.allaza.clustering.kmeans.seedselection;

import at.allaza.featureengineering.Instance;
import at.allaza.vectorization.Vector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IdSeedSelector extends SeedSelector {
	private final Set<String> ids = new HashSet<String>();
	
	public IdSeedSelector(String[] ids, VectorFactory vectorFactory) {
		super(vectorFactory);
		for(String id : ids) {
			this.ids.add(id);
		}
	}
	
	public IdSeedSelector(String... ids) {
		this(ids, new DenseVectorFactory());
	}
	
	@Override
	public List<Vector> selectSeeds(List<Instance<? extends Vector>> instances, int k, VectorFactory factory) {
		// k is compared with the number of distinct ids, since repeated ids collapse in the set.
		if(k != ids.size()) {
			throw new IllegalArgumentException("k does not match number of provided ids");
		}
		List<Vector> centroids = new ArrayList<Vector>();
		// Seeds follow the order of the instance list, with one seed added per instance whose id
		// matches.
		for(Instance<? extends Vector> instance : instances) {
			if(ids.contains(instance.getId())) {
				centroids.add(factory.newVector(instance.getData()));
			}
		}
		return centroids;
	}

}
