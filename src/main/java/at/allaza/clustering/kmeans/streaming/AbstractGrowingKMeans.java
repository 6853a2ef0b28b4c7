/*
 * Grows a k-means clustering from two starting centroids up to numClusters. It does this by
 * repeatedly splitting one cluster and rerunning a single online assignment pass. Each pass resets
 * per-cluster membership and statistics, then assigns every instance to its most related centroid,
 * updating that centroid at once through the subclass hook. A split relies on the dispersion and
 * farthest instance recorded by the previous pass, so a pass must run before each split.
 * Subclasses define the relatedness ordering, its bounds, the centroid update and metadata
 * creation.
 */
package at.allaza.clustering.kmeans.streaming;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.Clustering;
import at.allaza.clustering.ClusteringException;
import at.allaza.clustering.kmeans.seedselection.SeedSelector;
import at.allaza.featureengineering.Instance;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.featureengineering.InstanceSetException;
import at.allaza.featureengineering.functions.RelatednessFunction;
import at.allaza.featureengineering.procedures.InstanceSetProcedure;
import at.allaza.vectorization.Vector;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public abstract class AbstractGrowingKMeans<M extends GrowingKMeansMetadata, F extends RelatednessFunction<Vector>> extends AbstractOnlineKMeans<M, F> {

	protected AbstractGrowingKMeans(int numClusters, int iterations,  F relatednessFunction,  double learningRate) {
		super(numClusters, iterations, relatednessFunction, learningRate);
	}

	protected AbstractGrowingKMeans(int numClusters, int iterations, F relatednessFunction, double learningRate,  SeedSelector seedSelector) {
		super(numClusters, iterations, relatednessFunction, learningRate, seedSelector);
	}


	private final Logger log = Logger.getLogger(getClass().getSimpleName());


	@Override
	public Clustering<M> cluster(InstanceSet<? extends Vector> instanceSet) throws ClusteringException {
		try {
			List<Vector> centroids = createCentroids(instanceSet);
			Clustering<M> clustering = createInitialClustering(centroids);
			long start = System.nanoTime();
			onlineUpdate(clustering, instanceSet);

			if(this.listener != null) {
				this.listener.iterationComplete(clustering);
			}
			// With numClusters = 5 there are two starting clusters and three splits, so four
			// passes in all and five clusters at the end.
			log.info("completed iteration 1/" + (numClusters - 1));

			for(int i = 0; i < numClusters - 2; i ++) {
				split(clustering);
				onlineUpdate(clustering, instanceSet);
				if(this.listener != null) {
					this.listener.iterationComplete(clustering);
				}

				log.info("completed iteration " + (i + 2) + "/" + (numClusters - 1));
			}
			log.info("clustering took: " + (System.nanoTime() - start) / 1E9F);
			return clustering;

		} catch(Throwable t) {
			throw new ClusteringException("Failed to cluster FeatureSpace", t);
		}
	}

	private void onlineUpdate(final Clustering<M> clustering, InstanceSet<? extends Vector> vectors) throws ClusteringException {
		long start = System.nanoTime();
		for(Cluster<M> cluster : clustering.getClusters()) {
			// Membership and statistics describe only the current pass, so they are cleared before
			// reassigning.
			cluster.getInstanceIds().clear();
			cluster.getMetadata().setDispersion(0);
			// The farthest distance starts at the getMaximalRelatedness bound; a member becomes
			// the farthest whenever it is not more related than the current value.
			cluster.getMetadata().setFarthestDistance(getMaximalRelatedness());
			cluster.getMetadata().setFarthestInstance(null);
		}

		try {
			vectors.forEachInstance(new InstanceSetProcedure<Vector, RuntimeException>() {
				public boolean processInstance(Instance<? extends Vector> instance) throws RuntimeException {
					Cluster<M> closest = null;
					double closestDistance = AbstractGrowingKMeans.this.getMinimalRelatedness();
					for(Cluster<M> cluster : clustering.getClusters()) {
						double distance = AbstractGrowingKMeans.this.relatednessFunction.calculate(cluster.getMetadata().getCentroid(),
								instance.getData());
						distance = postProcessDistance(distance, cluster);
						// The first cluster always becomes the starting candidate; later clusters
						// replace it only if isMoreRelated reports them more related, so ties keep
						// the earlier cluster.
						if(!isMoreRelated(distance, closestDistance) && closest != null) { /* nearest neighbor rule */
							continue;
						}
						closestDistance = distance;
						closest = cluster;
					}

					// The centroid moves as soon as an instance is assigned, so later instances in
					// the same pass see its updated position.
					updateCentroid(closest.getMetadata().getCentroid(), instance.getData(), closest);
					closest.getInstanceIds().add(instance.getId());
					M metadata = closest.getMetadata();
					if(!isMoreRelated(closestDistance, metadata.getFarthestDistance())) {
						metadata.setFarthestDistance(closestDistance);
						metadata.setFarthestInstance(instance.getData());
					}
					// Dispersion is the sum of the members' relatedness values at the moment each
					// was assigned.
					closest.getMetadata().setDispersion(closest.getMetadata().getDispersion() + closestDistance);
					return true;
				}
			});
			log.info("completed online update, " + ((System.nanoTime() - start) / 1E9) + ", lambda: " + this.learningRate);
		} catch (Exception e) {
			throw new ClusteringException("Couldn't cluster instance set", e);
		}
	}

	private void split(Clustering<M> clustering) {
		Cluster<M> splitCandidate = null;
		double biggestDispersion = Double.NEGATIVE_INFINITY;
		for(Cluster<M> cluster : clustering.getClusters()) {
			double dispersion = cluster.getMetadata().getDispersion();
			// Picks the cluster with the largest dispersion; on ties the earliest one in the list
			// is kept.
			if(dispersion > biggestDispersion) {
				splitCandidate = cluster;
				biggestDispersion = dispersion;
			}
		}

		// The new centroid is the midpoint between the candidate's centroid and its farthest
		// instance, e.g. (0, 0) and (4, 2) give (2, 1). The candidate cluster stays in place with
		// its own centroid.
		Vector newCentroid = splitCandidate.getMetadata().getCentroid().copy();
		newCentroid.add(splitCandidate.getMetadata().getFarthestInstance());
		newCentroid.scale(0.5d);
		Cluster<M> cluster = new Cluster<M>();
		cluster.setMetadata(createMetadata(newCentroid));
		clustering.getClusters().add(cluster);
	}


	private List<Vector> createCentroids(InstanceSet<? extends Vector> vectors) throws InstanceSetException {
		long start = System.nanoTime();
		if(this.seedSelector != null) {
			// Only two seeds are requested, since all further clusters come from splitting.
			List<Vector> seeds = this.seedSelector.selectSeeds(getInstanceVectors(vectors),2);
			log.info("selected centroids, " + ((System.nanoTime() - start) / 1E9));
			return seeds;
		}
		final List<Vector> centroids = new ArrayList<Vector>();
		vectors.forEachInstance(new InstanceSetProcedure<Vector, RuntimeException>() {
			int selected = 0;
			public boolean processInstance(Instance<? extends Vector> instance) {
				centroids.add(instance.getData().copy());
				selected++;
				// Without a selector, the first two instances in iteration order become the
				// centroids via copy(); returning false signals that enough have been gathered.
				if(selected == 2) {
					return false;
				}
				return true;
			}
		});
		log.info("selected centroids, " + ((System.nanoTime() - start) / 1E9));

		return centroids;
	}

	private List<Instance<? extends Vector>> getInstanceVectors(InstanceSet<? extends Vector> instanceSet) throws InstanceSetException {
		final List<Instance<? extends Vector>> vectors = new ArrayList<Instance<? extends Vector>>(instanceSet.getInstanceCount());
		instanceSet.forEachInstance(new InstanceSetProcedure<Vector, RuntimeException>() {
			public boolean processInstance(Instance<? extends Vector> instance) {
				vectors.add(instance);
				return true;
			}
		});
		return vectors;
	}

	private Clustering<M> createInitialClustering(List<Vector> centroids) {
		Clustering<M> clustering = new Clustering<M>();
		for(Vector centroid : centroids) {
			Cluster<M> cluster = new Cluster<M>();
			M metadata = createMetadata(centroid);
			cluster.setMetadata(metadata);
			clustering.getClusters().add(cluster);
		}
		return clustering;
	}

	@Override
	protected abstract double getMinimalRelatedness();

	protected abstract double getMaximalRelatedness();

	@Override
	protected double postProcessDistance(double distance, Cluster<M> cluster) {
		return distance;
	}

	@Override
	protected abstract boolean isMoreRelated(double relatedness, double otherRelatedness);

	@Override
	protected abstract void updateCentroid(Vector centroid, Vector instanceVector, Cluster<M> cluster);

	@Override
	protected abstract M createMetadata(Vector centroid);
}
