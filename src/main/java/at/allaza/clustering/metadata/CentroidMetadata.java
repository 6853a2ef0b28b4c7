package at.allaza.clustering.metadata;

import at.allaza.clustering.ClusterMetadata;
import at.allaza.vectorization.Vector;

/**
 * The metadata of a cluster that is represented by a centroid vector.
 */
public class CentroidMetadata implements ClusterMetadata
{
	private final Vector centroid;

	public CentroidMetadata(Vector centroid)
	{
		this.centroid = centroid;
	}

	public Vector getCentroid()
	{
		return centroid;
	}
}
