/*
 * Keeps every pairwise distance between the input instances so that agglomerative merging can run
 * without calling the distance function again. The constructor fills a packed triangular array
 * once. Each round, getMinimumDistancePair scans the active rows and mergeInstances folds one
 * cluster into another through the linkage rule. The activeClusters flags and clusterSizes are
 * state shared by both methods. Each active index stands for a cluster whose representative is the
 * instance at that index in the input list.
 */
package at.allaza.clustering.hierarchical.agglomerative;

import at.allaza.featureengineering.Instance;
import at.allaza.featureengineering.functions.DistanceFunction;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.List;
import java.util.logging.Logger;

class DistanceMatrix<I> 
{
	/**
	 * Holds n(n-1)/2 entries, one per unordered pair. For n = 4 these are the pairs
	 * (0,1),(0,2),(0,3),(1,2),(1,3),(2,3) at slots 0 to 5.
	 */
	private final double[] distances;
	/**
	 * Maps an instance back to its row. If two equal instances are given, the later index wins.
	 */
	private final TObjectIntMap<Instance<? extends I>> instanceToIdx;
	private final List<Instance<? extends I>> instances;
	private final int numInstances;
	private final boolean activeClusters[];
	private final int[] clusterSizes;
	private final ClusterSimilarity linkage;
	private Logger log = Logger.getLogger(getClass().getSimpleName());
	
	class InstancePair
	{
		public final Instance<? extends I> instance1;
		public final Instance<? extends I> instance2;
		public final double distance;
		
		InstancePair(Instance<? extends I> instance1, 
				Instance<? extends I> instance2, 
				double distance)
		{
			this.instance1 = instance1;
			this.instance2 = instance2;
			this.distance = distance;
		}
	}
	
	DistanceMatrix(
			List<Instance<? extends I>> inputInstances, 
			DistanceFunction<I> distanceMeasure,
			ClusterSimilarity linkage)
	{
		this.numInstances = inputInstances.size();
		this.instances = inputInstances;
		this.linkage = linkage;
		
		int numDistances = numInstances * (numInstances - 1) / 2;
		distances = new double[numDistances];
		activeClusters = new boolean[numInstances];
		clusterSizes = new int[numInstances];
		
		instanceToIdx = new TObjectIntHashMap<Instance<? extends I>>();
		// Each unordered pair is computed once, so the distance function runs n(n-1)/2 times.
		// Every instance starts as its own active cluster of size 1.
		for (int i = 0; i < numInstances; i++) { 
			Instance<? extends I> instance1 = inputInstances.get(i);
			instanceToIdx.put(instance1, i);
			activeClusters[i] = true;
			clusterSizes[i] = 1;
			for (int j = i + 1; j < numInstances; j++) {
				Instance<? extends I> instance2 = inputInstances.get(j);
				double distance = distanceMeasure.calculate(instance1.getData(), instance2.getData());
				setDistance(i, j, distance);
			} 
		}
	}
	

	// index into the packed upper triangle of the symmetric matrix
	private int mat2ind(int i, int j)
	{
		if (j > i) {
			// The formula skips the rows above i and then offsets within row i. For n = 4, (1,2)
			// gives 1*3 - 0 + 0 = 3 and (2,3) gives 6 - 1 + 0 = 5.
			return i * (numInstances - 1) - (i - 1) * i / 2 + j - i - 1;
		} else {
			return mat2ind(j, i);
		}
	}
	
	
	private double getDistance(int i, int j)
	{
		// The diagonal is not stored, so a self-distance reads as 0 and a write to it is ignored.
		if (i == j) return 0;
		return distances[mat2ind(i,j)];
	}
	
	private void setDistance(int i, int j, double newValue)
	{
		if (i == j) return;
		distances[mat2ind(i,j)] = newValue;
	}
	
	
	DistanceMatrix<I>.InstancePair getMinimumDistancePair()
	{
		// The strict less-than keeps the first minimum found, so ties go to the lowest i and then
		// the lowest j, and instance1 is always the lower index. With fewer than two active
		// clusters the method returns instance 0 paired with itself at positive infinity.
		double minDistance = Double.POSITIVE_INFINITY;
		int minI = 0;
		int minJ = 0;
		for (int i = 0; i < numInstances; i++) {
			for (int j = i + 1; j < numInstances; j++) {
				if (activeClusters[i] && activeClusters[j]) {
					double distance = getDistance(i, j);
					if (distance < minDistance) {
						minDistance = distance;
						minI = i;
						minJ = j;
					}
				}
			}
		}
		return new InstancePair(instances.get(minI), instances.get(minJ), minDistance);
	}
	
	
	/**
	 * The lower index survives and names the merged cluster, and its distances are recomputed by
	 * the linkage from the old ones. The higher index is switched off afterwards. Sizes are added
	 * only after the loop, so the linkage sees the sizes from before the merge. The pair itself is
	 * skipped, so distance(i, j) stays intact for every later k.
	 */
	void mergeInstances(Instance<? extends I> instance1, Instance<? extends I> instance2)
	{
		int i = instanceToIdx.get(instance1);
		int j = instanceToIdx.get(instance2);
		// A merge of a cluster with itself changes nothing.
		if (i == j) return;
		if (i > j) {
			int tmp = j;
			j = i;
			i = tmp;
		}
		for (int k = 0; k < numInstances; k++) {
			if (activeClusters[k] && k != i && k != j) {
				// The linkage receives the old distances from k to i, from k to j and from i to j,
				// followed by the sizes of i, j and k in that order.
				double newDistance = linkage.calculate(
						getDistance(k, i),
						getDistance(k, j),
						getDistance(i, j),
						clusterSizes[i], clusterSizes[j], clusterSizes[k]);
				setDistance(k, i, newDistance);
			} 
		}
		activeClusters[j] = false;
		clusterSizes[i] += clusterSizes[j];
	}
}
