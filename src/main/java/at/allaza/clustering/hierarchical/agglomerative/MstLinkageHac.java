/*
 * Builds a merge hierarchy from a minimum spanning tree instead of a full distance matrix. Prim's
 * algorithm connects all instances and yields the tree edges sorted by ascending weight. The edges
 * are then replayed in that order, merging the clusters of their two endpoints, which is the
 * well-known way to obtain single-linkage merges. A disjoint-set forest tracks which cluster each
 * instance belongs to. The run stops at the first edge whose weight reaches the threshold, or once
 * unionFind.size() is no more than numClusters. The linkage field is not consulted here.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class MstLinkageHac<I> extends AbstractHac<I> 
{

	public MstLinkageHac(int numClusters, double distanceThreshold, 
			DistanceFunction<I> relatednessFunction,
			ClusterSimilarity linkage)
	{
		super(numClusters, distanceThreshold, relatednessFunction, linkage);
	}

	private Logger log = Logger.getLogger(getClass().getSimpleName());
	
	/**
	 * A tree edge between two instances. It orders by weight through Double.compare, so sorting
	 * puts the lightest edges first.
	 */
	private class Edge implements Comparable<Edge>
	{
		public final double weight;
		public final Instance<? extends I> instance1;
		public final Instance<? extends I> instance2;
		
		public Edge(Instance<? extends I> instance1, 
				Instance<? extends I> instance2, double weight)
		{
			this.weight = weight;
			this.instance1 = instance1;
			this.instance2 = instance2;
		}
		
		@Override
		public int compareTo(Edge o) 
		{
			// Double.compare sorts NaN after every number and places -0.0 before 0.0.
			return Double.compare(weight, o.weight);
		}
	}
	
	/**
	 * A heap entry for an instance not yet in the tree. Its value is the shortest known distance
	 * to the tree, stored as a float, so edge weights carry float precision.
	 */
	private class DistanceNode extends BinaryHeap.Node
	{
		/**
		 * Instance already in the spanning tree with the shortest distance to this instance.
		 */
		Instance<? extends I> closestMergedInstance;
		final Instance<? extends I> instance;
		
		/**
		 * @param closest Instance already in the spanning tree with the shortest distance to this instance.
		 */
		public DistanceNode(int index, 
				Instance<? extends I> instance, 
				Instance<? extends I> closest,
				float value)
		{
			super(value);
			// The index is set after the superclass constructor runs, from the instance's position
			// in the input list.
			this.index = index;
			this.instance = instance;
			this.closestMergedInstance = closest;
		}
	}
	
	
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
			throw new ClusteringException("Could not load instances: " + e.getMessage());
		}
		
		int numInstances = instances.size();
		long start = System.nanoTime();
		// The spanning tree is built before the singleton clusters, and the logged time includes
		// it.
		List<Edge> sortedEdges = calculateMinimumSpanningTree(instances, distanceFunction);
				
		List<Cluster<HacMetadata>> clusters = new ArrayList<Cluster<HacMetadata>>(numInstances);
		Map<String, Cluster<HacMetadata>> clusterAssignment = 
				new HashMap<String, Cluster<HacMetadata>>(numInstances);
		
		for (Instance<? extends I> instance: instances) {
			Set<String> instanceIds = new HashSet<String>(1);
			instanceIds.add(instance.getId());
			Cluster<HacMetadata> cluster = new Cluster<HacMetadata>(instanceIds);
			clusterAssignment.put(instance.getId(), cluster);
			clusters.add(cluster);
		}

		// This forest is created over the same instances as the singleton clusters, so both start
		// with one group per instance.
		DisjointSetForest<Instance<? extends I>> unionFind = 
				new DisjointSetForest<Instance<? extends I>>(instances);
		
		int iteration = 0;
		for (Edge edge: sortedEdges)
		{
			iteration++;
			Instance<? extends I> instance1 = edge.instance1;
			Instance<? extends I> instance2 = edge.instance2;
			double distance = edge.weight;
			// Because the edges are sorted, the first edge at or above the threshold ends the run.
			// Here an edge equal to the threshold stops, whereas InMemoryHac still merges at
			// equality.
			if (distance >= distanceThreshold) break;
			// This check runs before each merge, so with numClusters at 1 or more the loop stops
			// as soon as the forest reports that many groups.
			if (unionFind.size() <= numClusters) break;
			log.info(String.format("Iteration: %d: Merging %s - %s (%f)", 
				iteration,instance1.getId(), instance2.getId(), distance));
			// The endpoints are replaced by their set representatives, because clusterAssignment
			// is kept current only for representatives. Tree edges never close a cycle, so the two
			// representatives always differ and so do the two clusters.
			instance1  = unionFind.find(instance1);
			instance2 = unionFind.find(instance2);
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
			// Both old representatives are pointed at the new cluster, so the lookup stays correct
			// whichever one union keeps as the root.
			clusterAssignment.put(instance1.getId(), newCluster);
			clusterAssignment.put(instance2.getId(), newCluster);
			// The union runs after the lookups and assignments, so the finds above still see the
			// sets from before the merge.
			unionFind.union(instance1, instance2);
		}
		
		log.info("finished clustering, " + (System.nanoTime() - start)/1E9);
		return new Clustering<HacMetadata>(clusters);
	}
	
	/**
	 * Prim's algorithm seeded with the first instance; no instances give no edges. It
	 * yields n - 1 edges from about n²/2 distance calls and at most n heap entries.
	 */
	private List<Edge> calculateMinimumSpanningTree(
			List<Instance<? extends I>> instances, 
			DistanceFunction<I> distanceFunction)
	{
		int numInstances = instances.size();
		// A single instance reaches the loop with an empty map and yields no edges either.
		if (numInstances == 0) return new ArrayList<Edge>();
		List<Edge> result = new ArrayList<Edge>(numInstances - 1);
		
		BinaryHeap<DistanceNode> distanceHeap = new BinaryHeap<DistanceNode>(numInstances, false);
		Map<Instance<? extends I>, DistanceNode> remainingInstances = 
				new HashMap<Instance<? extends I>, DistanceNode>(numInstances);
		
		int firstInstanceIndex = 0;
		Instance<? extends I> firstInstance = instances.get(firstInstanceIndex);
		double distance = 0;
		
		// Every other instance starts with its distance to the first instance and with that
		// instance as its closest tree member. The first instance itself never enters the heap.
		for (int i = 1; i < numInstances; i++) {
			Instance<? extends I> instance = instances.get(i);
			distance = distanceFunction.calculate(firstInstance.getData(), instance.getData());
			DistanceNode node = new DistanceNode(i, instance, firstInstance, (float)distance);
			distanceHeap.add(node);
			remainingInstances.put(instance, node);
		}

		while(!remainingInstances.isEmpty()) {
			// The popped node joins the tree through the edge to its closestMergedInstance. The
			// edge weight is the node's float value widened back to double.
			DistanceNode node = distanceHeap.pop();
			distance = node.value;
			Instance<? extends I> nextInstance = node.instance;
			Instance<? extends I> closestInstance = node.closestMergedInstance;
			result.add(new Edge(nextInstance, closestInstance, distance));
			remainingInstances.remove(nextInstance);
			// Only the newly added instance can shorten a remaining node's distance, so each round
			// costs one distance call per remaining instance. setValue is called only when the new
			// distance is strictly smaller, and it then moves the node in the heap.
			for (Instance<? extends I> instance : remainingInstances.keySet()) {
				distance = distanceFunction.calculate(instance.getData(), nextInstance.getData());
				node = remainingInstances.get(instance);
				if (distance < node.value) {
					node.closestMergedInstance = nextInstance;
					distanceHeap.setValue(node, (float)distance);
				}
			}	
		}
		// The edges are sorted here because cluster() replays them lightest first and stops at the
		// threshold.
		Collections.sort(result);
		return result;
	}
	
	/**
	 * This collects the instances exactly as InMemoryHac does, presized to the set's reported
	 * count.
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
