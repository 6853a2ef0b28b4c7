package at.allaza.clustering;

/**
 * Marks what a clusterer attaches to each cluster it builds.
 */
public interface ClusterMetadata
{
}
