/*
 * Runs plain agglomerative clustering over a precomputed distance matrix. The method first loads
 * all instances and wraps each in a singleton cluster. It then repeatedly takes the closest pair
 * of active clusters, merges them in the matrix and replaces the two clusters with a new parent
 * that holds both as children. Merging stops once the target count is reached or the closest
 * distance exceeds the threshold. The returned clustering lists the remaining top-level clusters.
 */
package at.allaza.clustering.hierarchical.agglomerative;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.Clustering;
import at.allaza.clustering.ClusteringException;
import at.allaza.featureengineering.Instance;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.featureengineering.InstanceSetException;
import at.allaza.featureengineering.functions.DistanceFunction;
import at.allaza.featureengineering.procedures.InstanceSetProcedure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class InMemoryHac<I> extends AbstractHac<I>
{

	public InMemoryHac(int numClusters, double distanceThreshold, 
			DistanceFunction<I> relatednessFunction,
			ClusterSimilarity linkage)
	{
		super(numClusters, distanceThreshold, relatednessFunction, linkage);
	}

	private Logger log = Logger.getLogger(getClass().getSimpleName());

	public Clustering<HacMetadata> cluster(
			InstanceSet<? extends I> instanceSet)
			throws ClusteringException 
	{
		List<Instance<? extends I>> instances = null;
		try 
		{
			instances = getInstances(instanceSet);
		} 
		catch (InstanceSetException e) 
		{
			// Only the message of the underlying exception is carried over.
			throw new ClusteringException("Could not load instances: " + e.getMessage());
		}
		
		int numInstances = instances.size();
		
		List<Cluster<HacMetadata>> clusters = new ArrayList<Cluster<HacMetadata>>(numInstances);
		// The map is keyed by instance id and points to the cluster an instance currently heads.
		// Only the two representatives of each merge are updated. Entries for other members go
		// stale, but they are never read, because the matrix only returns active representatives.
		Map<String, Cluster<HacMetadata>> clusterAssignment = 
				new HashMap<String, Cluster<HacMetadata>>(numInstances);
		
		for (Instance<? extends I> instance: instances) 
		{
			Set<String> instanceIds = new HashSet<String>(1);
			instanceIds.add(instance.getId());
			Cluster<HacMetadata> cluster = new Cluster<HacMetadata>(instanceIds);
			clusterAssignment.put(instance.getId(), cluster);
			clusters.add(cluster);
		}
		
		// With no instances the matrix is skipped and an empty clustering is returned.
		if (numInstances > 0) 
		{
			long start = System.nanoTime();
			DistanceMatrix<I> distanceMatrix = new DistanceMatrix<I>(instances, distanceFunction,
					linkage);
			log.info("calculated distance matrix in " + (System.nanoTime() - start)/1E9);
			double distance = 0;
			// The target is clamped to the range from 1 to n. For example, a target of 0 with 10
			// instances becomes 1, and a target of 50 with 10 instances becomes 10, which means no
			// merge happens.
			int numClusters = Math.min(numInstances, Math.max(1, this.numClusters));
			start = System.nanoTime();
			while(clusters.size() > numClusters) 
			{
				DistanceMatrix<I>.InstancePair closestPair = distanceMatrix.getMinimumDistancePair();
				
				Instance<? extends I> instance1 = closestPair.instance1;
				Instance<? extends I> instance2 = closestPair.instance2;
				distance = closestPair.distance;
				// A distance exactly equal to the threshold still merges; only a larger one stops.
				// The returned pair has no infinite distance while two clusters remain active,
				// because the loop condition guarantees that.
				if (distance > distanceThreshold) 
				{
					break;
				}
				else
				{
					distanceMatrix.mergeInstances(instance1, instance2);
				}
				// This lookup must run before the assignments are overwritten below. After the
				// merge, instance1 is the lower index and stays active as the representative of
				// newCluster.
				Cluster<HacMetadata> cluster1 = clusterAssignment.get(instance1.getId());
				Cluster<HacMetadata> cluster2 = clusterAssignment.get(instance2.getId());
				List<Cluster<HacMetadata>> children = new ArrayList<Cluster<HacMetadata>>(2);
				children.add(cluster1);
				children.add(cluster2);
				Cluster<HacMetadata> newCluster = new Cluster<HacMetadata>();
				newCluster.setChildren(children);
				clusters.remove(cluster1);
				clusters.remove(cluster2);
				clusters.add(newCluster);
				clusterAssignment.put(instance1.getId(), newCluster);
				clusterAssignment.put(instance2.getId(), newCluster);
			}
			log.info("finished clustering in " + (System.nanoTime() - start)/1E9);
		}
		return new Clustering<HacMetadata>(clusters);
	}
	
	/**
	 * Collects every instance the set passes to the callback into a list, presized to the set's
	 * reported count. The timing is logged in seconds.
	 */
	private List<Instance<? extends I>> getInstances(
			InstanceSet<? extends I> instanceSet) 
			throws InstanceSetException
	{
		long start = System.nanoTime();
		final List<Instance<? extends I>> instances = 
				new ArrayList<Instance<? extends I>>(instanceSet.getInstanceCount());
		
		instanceSet.forEachInstance(new InstanceSetProcedure<I, RuntimeException>()
		{

			@Override
			public boolean processInstance(Instance<? extends I> instance) 
			{
				instances.add(instance);
				return true;
			}
		});
		log.info("fetched instances vectors, " + (System.nanoTime() - start)/1E9);
		return instances;
	}

}
