/*
 * Builds one seed per distinct label by averaging the data of the instances that carry it; each
 * instance's label is looked up by its id in the labels map. Centroids are summed in place,
 * divided by their member counts and then, if a weighting function is set, reweighted.
 */
package at.allaza.clustering.kmeans.seedselection;

import at.allaza.featureengineering.Instance;
import at.allaza.vectorization.Vector;
import at.allaza.vectorization.weighting.WeightingFunction;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LabelSeedSelector extends SeedSelector {
	private final Map<String, String> labels;
	private final WeightingFunction function;
	
	public LabelSeedSelector(Map<String, String> labels, VectorFactory vectorFactory) {
		this(labels, null, vectorFactory);
	}

	public LabelSeedSelector(Map<String, String> labels, WeightingFunction function, VectorFactory vectorFactory) {
		super(vectorFactory);
		this.labels = labels;
		this.function = function;
	}

	public LabelSeedSelector(Map<String, String> labels) {
		this(labels, null, new DenseVectorFactory());
	}
	
	public LabelSeedSelector(Map<String, String> labels, WeightingFunction function) {
		this(labels, function, new DenseVectorFactory());
	}

	@Override
	public List<Vector> selectSeeds(List<Instance<? extends Vector>> instances, int k, VectorFactory factory) {
		Map<String, Vector> centroids = new HashMap<String, Vector>();
		TObjectIntHashMap<String> labelCounts = new TObjectIntHashMap<String>();
		
		// Labels are deduplicated, so the result holds at most one centroid per label, in the
		// set's iteration order; k is not used.
		Set<String> uniqueLabels = new HashSet<String>(labels.values());
		for(String label : uniqueLabels) {
			Vector centroid = factory.newVector(10000);
			centroids.put(label, centroid);
			labelCounts.put(label, 0);
		}
		
		for(Instance<? extends Vector> instance : instances) {
			String label = labels.get(instance.getId());
			Vector centroid = centroids.get(label);
			centroid.add(instance.getData());
			// Counts start at zero from the loop above, so each instance adds exactly one.
			labelCounts.adjustOrPutValue(label, 1, 1);
		}
		
		List<Vector> result = new ArrayList<Vector>();
		for(String label : uniqueLabels) {
			int count = labelCounts.get(label);
			Vector centroid = centroids.get(label);
			if(centroid == null) {
				continue;
			}
			// A label with no instances keeps its empty vector, which avoids division by zero;
			// e.g. three members summing to (3, 6) become (1, 2).
			if(count > 0) {
				centroid.scale(1d / count);
			}
			if(this.function != null) {
				this.function.weight(centroid);
			}
			result.add(centroid);
		}
		return result;
	}

}
