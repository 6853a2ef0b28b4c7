/*
 * Builds an instance set of six one-dimensional points, then hands it to an agglomerative
 * clusterer, a divisive clusterer that splits with k-means, and a plain k-means clusterer. The
 * caller supplies three pieces: a distance, a single-link linkage and a stopping rule for the
 * divisive tree. print writes one line per clusterer.
 */
package at.allaza.clustering.example;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.Clustering;
import at.allaza.clustering.hierarchical.agglomerative.ClusterSimilarity;
import at.allaza.clustering.hierarchical.agglomerative.InMemoryHac;
import at.allaza.clustering.hierarchical.divisive.TopDownHierarchicalClusterer;
import at.allaza.clustering.hierarchical.divisive.termination.TerminationCriterion;
import at.allaza.clustering.kmeans.batch.KMeans;
import at.allaza.clustering.kmeans.batch.KMeansMetadata;
import at.allaza.clustering.kmeans.seedselection.KMeansPlusPlusSelector;
import at.allaza.featureengineering.DefaultInstanceSet;
import at.allaza.featureengineering.Instance;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.featureengineering.functions.DistanceFunction;
import at.allaza.storage.utils.InMemoryStorage;
import at.allaza.vectorization.Vector;
import at.allaza.vectorization.vectors.DenseVector;

import java.util.TreeSet;

/**
 * The library's caller: clusters six points on a line, in three groups of two, three ways and
 * prints the ids of each top cluster.
 */
public class ClusteringExample
{
	public static void main(String[] args) throws Exception
	{
		// InMemoryStorage keeps insertion order, so the instances are visited a to f.
		DefaultInstanceSet<Vector> points = new DefaultInstanceSet<Vector>(Vector.class, new InMemoryStorage());
		String[] ids = {"a", "b", "c", "d", "e", "f"};
		// Gaps of 1 inside each pair and 9 between pairs make {a, b}, {c, d} and {e, f} the
		// natural groups.
		double[] xs = {0, 1, 10, 11, 20, 21};
		for (int i = 0; i < ids.length; i++)
		{
			points.addInstance(new Instance<Vector>(ids[i], new DenseVector(new double[] {xs[i]})));
		}

		// The parts a caller supplies: a distance, a linkage and when to stop splitting.
		DistanceFunction<Vector> euclidean = new DistanceFunction<Vector>()
		{
			@Override
			public double calculate(Vector a, Vector b)
			{
				// With one component the Euclidean distance is the absolute difference, e.g. c to
				// d is |10 - 11| = 1.
				return Math.abs(a.get(0) - b.get(0));
			}
		};
		ClusterSimilarity singleLink = new ClusterSimilarity()
		{
			@Override
			public double calculate(double distanceKI, double distanceKJ, double distanceIJ,
					int sizeI, int sizeJ, int sizeK)
			{
				// Single link: the merged cluster is as close to k as its nearer part, e.g. after
				// a and b merge, c is min(10, 9) = 9 away.
				return Math.min(distanceKI, distanceKJ);
			}
		};
		TerminationCriterion atMostTwo = new TerminationCriterion()
		{
			@Override
			public boolean isFinished(Cluster<?> cluster)
			{
				// True for any cluster of at most two ids, so each pair counts as finished while
				// the six-point root does not.
				return cluster.getInstanceIds().size() <= 2;
			}
		};

		print("InMemoryHac", new InMemoryHac<Vector>(3, Double.POSITIVE_INFINITY, euclidean, singleLink)
				.cluster(points));
		KMeans inTwo = new KMeans(2, 10, euclidean, new KMeansPlusPlusSelector(euclidean, 3, 1));
		print("TopDownHierarchicalClusterer", new TopDownHierarchicalClusterer<Vector,
				InstanceSet<? extends Vector>, KMeansMetadata>(inTwo, atMostTwo, false).cluster(points));
		print("KMeans", new KMeans(3, 10, euclidean, new KMeansPlusPlusSelector(euclidean, 3, 1))
				.cluster(points));
	}

	private static void print(String clusterer, Clustering<?> clustering)
	{
		System.out.print(clusterer + ":");
		for (Cluster<?> cluster : clustering.getClusters())
		{
			// Copies the ids into a TreeSet so they print sorted, whatever the iteration order of
			// the cluster's own set.
			System.out.print(" " + new TreeSet<String>(cluster.getInstanceIds()));
		}
		System.out.println();
	}
}
