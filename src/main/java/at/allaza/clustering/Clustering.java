package at.allaza.clustering;

import java.util.ArrayList;
import java.util.List;

/**
 * The top clusters that a clusterer returns.
 */
public class Clustering<M extends ClusterMetadata>
{
	private final List<Cluster<M>> clusters;

	public Clustering()
	{
		this(new ArrayList<Cluster<M>>());
	}

	public Clustering(List<Cluster<M>> clusters)
	{
		this.clusters = clusters;
	}

	/**
	 * The live list of top clusters.
	 */
	public List<Cluster<M>> getClusters()
	{
		return clusters;
	}
}
