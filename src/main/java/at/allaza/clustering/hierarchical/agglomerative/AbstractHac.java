/*
 * Holds the settings shared by the agglomerative clusterers: the target cluster count, the
 * distance at which merging stops, the distance function, the linkage rule and an optional
 * listener. Every field except the distance function and the listener is fixed at construction.
 * The subclasses read these fields directly when they cluster.
 */
package at.allaza.clustering.hierarchical.agglomerative;

import at.allaza.clustering.RelatednessFunctionBasedClusterer;
import at.allaza.clustering.events.ClustererListener;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.featureengineering.functions.DistanceFunction;

public abstract class AbstractHac<I>
	implements
	RelatednessFunctionBasedClusterer<I, InstanceSet<? extends I>, 
	HacMetadata, DistanceFunction<I>>
{
	/**
	 * Starts as null and is only stored and handed back through the setter and getter below.
	 */
	private ClustererListener<? super HacMetadata> listener;
	protected final int numClusters;
	protected final double distanceThreshold;
	/**
	 * This is not final, unlike the other settings, so setRelatednessFunction can replace it
	 * between runs; the subclasses' cluster methods read it when they start.
	 */
	protected DistanceFunction<I> distanceFunction;
	protected final ClusterSimilarity linkage;
	
	public AbstractHac(int numClusters, double distanceThreshold,
			DistanceFunction<I> relatednessFunction,
			ClusterSimilarity linkage) 
	{
		this.numClusters = numClusters;
		this.distanceThreshold = distanceThreshold;
		this.distanceFunction = relatednessFunction;
		this.linkage = linkage;
	}
	
	public int getNumClusters() 
	{
		return numClusters;
	}
	
	public double getDistanceThreshold()
	{
		return distanceThreshold;
	}
	
	
	@Override
	public DistanceFunction<I> getRelatednessFunction() 
	{
		return distanceFunction;
	}


	@Override
	public void setRelatednessFunction(DistanceFunction<I> distanceFunction) 
	{
		this.distanceFunction = distanceFunction; 
	}
	
	public ClusterSimilarity getLinkage()
	{
		return linkage;
	}
	
	public void setClustererListener(
		ClustererListener<? super HacMetadata> listener) 
	{
		this.listener = listener;
	}

	public ClustererListener<? super HacMetadata> getClustererListener() 
	{
		return listener;
	}
}
