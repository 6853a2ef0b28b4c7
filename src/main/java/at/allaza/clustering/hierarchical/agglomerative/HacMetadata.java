package at.allaza.clustering.hierarchical.agglomerative;

import at.allaza.clustering.ClusterMetadata;

/**
 * The metadata type of the agglomerative clusterers' clusters, which carry none.
 */
public class HacMetadata implements ClusterMetadata
{
}
