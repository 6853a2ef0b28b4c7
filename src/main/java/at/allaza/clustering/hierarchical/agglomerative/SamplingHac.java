/*
 * Clusters large inputs in two stages. The flat clusterer first groups the instances. Each
 * non-empty group's centroid becomes a new instance, and InMemoryHac then clusters those centroids
 * with the same count, threshold, distance function and linkage. Finally, setDocuments walks the
 * resulting tree and replaces every centroid id with the document ids of the group that centroid
 * came from. The hierarchy therefore only has as many leaves as there are non-empty flat groups.
 */
package at.allaza.clustering.hierarchical.agglomerative;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.Clustering;
import at.allaza.clustering.ClusteringException;
import at.allaza.clustering.FlatClusterer;
import at.allaza.clustering.metadata.CentroidMetadata;
import at.allaza.featureengineering.DefaultInstanceSet;
import at.allaza.featureengineering.Instance;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.featureengineering.InstanceSetException;
import at.allaza.featureengineering.ModifiableInstanceSet;
import at.allaza.featureengineering.functions.DistanceFunction;
import at.allaza.storage.utils.InMemoryStorage;
import at.allaza.vectorization.Vector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class SamplingHac extends AbstractHac<Vector> 
{

	public SamplingHac(int numClusters, double distanceThreshold, 
			DistanceFunction<Vector> relatednessFunction,
			ClusterSimilarity linkage,
			FlatClusterer<Vector, InstanceSet<? extends Vector>, ? extends CentroidMetadata> flatClusterer) 
	{
		super(numClusters, distanceThreshold, relatednessFunction, linkage);
		this.flatClusterer = flatClusterer;
	}


	private Logger log = Logger.getLogger(SamplingHac.class.getSimpleName());
	
	/**
	 * Supplies the first-stage groups. Their metadata must provide a centroid vector.
	 */
	private final FlatClusterer<Vector, InstanceSet<? extends Vector>, 
		? extends CentroidMetadata> flatClusterer;
	
	public Clustering<HacMetadata> cluster(
			InstanceSet<? extends Vector> instanceSet)
			throws ClusteringException 
	{
		long start = System.nanoTime();
		Clustering<? extends CentroidMetadata> centroids = flatClusterer.cluster(instanceSet);
		
		
		ModifiableInstanceSet<Vector> set = new DefaultInstanceSet<Vector>(Vector.class, new InMemoryStorage());
		Map<String, Set<String>> centroidsToDocuments = new HashMap<String, Set<String>>();
		// The counter only advances for kept groups, so the ids stay dense. For group sizes 3, 0
		// and 5, the ids are c0 and c1, and the empty group is skipped without an id.
		int i = 0;
		for (Cluster<? extends CentroidMetadata> cluster: centroids.getClusters()) 
		{
			Vector v = cluster.getMetadata().getCentroid();
			if (cluster.getInstanceIds().size() == 0) continue;
			Instance<Vector> instance = new Instance<Vector>("c" + i++, v);
			// Each centroid id is mapped to the instance ids of its group, and setDocuments later
			// expands the centroid ids from this map.
			centroidsToDocuments.put(instance.getId(), cluster.getInstanceIds());
			try 
			{
				set.addInstance(instance);
			} 
			catch (InstanceSetException e) 
			{
				// Any failure to add a centroid is reported as a ClusteringException, and the
				// original exception is not attached.
				throw new ClusteringException("Couldn't add centroid to feature space," +
						" this should never happen");
			}
		}
		log.info("sampled centroids, took " + (System.nanoTime() - start)/1E9 + " secs");
		// A fresh clusterer receives the same settings. The listener set on this object is not
		// passed to it.
		InMemoryHac<Vector> hac = new InMemoryHac<Vector>(numClusters, distanceThreshold, 
				distanceFunction, linkage);
		Clustering<HacMetadata> clustering = hac.cluster(set);
		for (Cluster<HacMetadata> cluster : clustering.getClusters())
		{
			setDocuments(cluster, centroidsToDocuments);
		}
		log.info("total time: " + (System.nanoTime() - start)/1E9 + " secs");
		return clustering;
	}


	// replaces the centroid ids of the cluster tree with the ids of the documents they represent
	private void setDocuments(Cluster<HacMetadata> cluster,
			Map<String, Set<String>> centroidsToDocuments) 
	{
		// The ids are copied before the live set is cleared, because the loop must still read the
		// old centroid ids while the same set is refilled.
		Set<String> centroidIds = new HashSet<String>(cluster.getInstanceIds());
		cluster.getInstanceIds().clear();
		for (String centroidId: centroidIds) 
		{
			Set<String> documentIds = centroidsToDocuments.get(centroidId);
			// An id without an entry in the map is dropped rather than kept.
			if(documentIds != null) 
			{
				cluster.getInstanceIds().addAll(documentIds);
			}
		}
		// The recursion goes into every child, so every node of the tree gets document ids. The
		// depth is bounded by the number of merges.
		for (Cluster<HacMetadata> child : cluster.getChildren()) 
		{
			setDocuments(child, centroidsToDocuments);
		}
	}
	
	
	public FlatClusterer<Vector, InstanceSet<? extends Vector>, 
			? extends CentroidMetadata> getFlatClusterer()
	{
		return flatClusterer;
	}


}
