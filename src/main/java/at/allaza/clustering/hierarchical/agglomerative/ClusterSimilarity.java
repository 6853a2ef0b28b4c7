package at.allaza.clustering.hierarchical.agglomerative;

/**
 * The linkage: the distance from cluster k to the cluster that merges i and j, from the distances
 * and sizes before the merge. Single link, for example, is the smaller of distanceKI and
 * distanceKJ.
 */
public interface ClusterSimilarity
{
	double calculate(double distanceKI, double distanceKJ, double distanceIJ,
			int sizeI, int sizeJ, int sizeK);
}
