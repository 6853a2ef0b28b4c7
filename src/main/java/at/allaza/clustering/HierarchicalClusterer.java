package at.allaza.clustering;

import at.allaza.featureengineering.InstanceSet;

/**
 * A clusterer whose clusters form a tree.
 */
public interface HierarchicalClusterer<I, S extends InstanceSet<? extends I>, M extends ClusterMetadata>
		extends Clusterer<I, S, M>
{
}
