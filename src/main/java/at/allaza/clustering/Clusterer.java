package at.allaza.clustering;

import at.allaza.clustering.events.ClustererListener;
import at.allaza.featureengineering.InstanceSet;

/**
 * Groups the instances of an instance set into clusters.
 */
public interface Clusterer<I, S extends InstanceSet<? extends I>, M extends ClusterMetadata>
{
	Clustering<M> cluster(S instanceSet) throws ClusteringException;

	void setClustererListener(ClustererListener<? super M> listener);

	ClustererListener<? super M> getClustererListener();
}
