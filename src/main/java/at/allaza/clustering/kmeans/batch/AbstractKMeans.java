package at.allaza.clustering.kmeans.batch;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.Clustering;
import at.allaza.clustering.ClusteringException;
import at.allaza.clustering.FlatClusterer;
import at.allaza.clustering.RelatednessFunctionBasedClusterer;
import at.allaza.clustering.events.ClustererListener;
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

/**
 * A {@link FlatClusterer} implementation that uses the
 * <a href="http://en.wikipedia.org/wiki/K-means_clustering">K-Means clustering algorithm</a>
 * to cluster vectors (given as {@link InstanceSet} instances) into multiple non-overlapping partitions.
 * <p/>
 * This implementation does not make use of parallelization, all calculations are
 * performed on a single CPU.
 * <p/>
 * The resulting clusters' metadata is of type {@link KMeansMetadata}, which contains information about
 * the cluster's centroid. The relatedness function that is used for assigning vectors to centroids
 * is determined by the concrete implementation.
 * <p/>
 * Thus, the underlying relatedness function depends on the concrete clustering algorithm
 * (see {@link KMeans}).
 *
 * @param <F> The type of the {@link RelatednessFunction} that is used by the concrete K-Means implementation and
 *            therefore influences the clustering algorithm's outcomes.
 */
public abstract class AbstractKMeans<F extends RelatednessFunction<Vector>> implements RelatednessFunctionBasedClusterer<Vector, InstanceSet<? extends Vector>, KMeansMetadata, F>,
                                                                                       FlatClusterer<Vector, InstanceSet<? extends Vector>, KMeansMetadata> {

  /**
   * Fixed at construction; the seed selector is asked for this many centroids on every run.
   */
  private final int             numClusters;
  private final int             iterations;
  private       F               relatednessFunction;
  private final SeedSelector    seedSelector;
  private ClustererListener<? super KMeansMetadata> listener;
  
  /**
   * Every step logs its elapsed time in seconds, as nanoseconds divided by 1E9.
   */
  private Logger log = Logger.getLogger(getClass().getSimpleName());

  /**
   * Constructs a new KMeans clusterer with the given number of clusters and the specified
   * number of iterations.
   *
   * @param numClusters           The number of clusters that this algorithm will generate.
   * @param iterations            The number of iterations that will be performed.
   * @param relatednessFunction   The {@link RelatednessFunction} that will be used by this implementation.
   * @param seedSelector          Implementation of {@link SeedSelector}, which will construct centroids.
   */
  protected AbstractKMeans(int numClusters, int iterations, F relatednessFunction, SeedSelector seedSelector) {
    this.numClusters = numClusters;
    this.iterations = iterations;
    this.relatednessFunction = relatednessFunction;
    this.seedSelector = seedSelector;
  }

  /**
   * Runs a fixed number of label and update rounds with no convergence check. With zero iterations
   * the clusters keep their seed centroids and get no instance ids. Any failure, including runtime
   * errors, is rethrown wrapped in a ClusteringException.
   */
  public Clustering<KMeansMetadata> cluster(InstanceSet<? extends Vector> instanceSet) throws ClusteringException {
    try {
      List<Instance<? extends Vector>> vectors = getInstanceVectors(instanceSet);
      
      long start = System.nanoTime();
      
      List<Vector> centroids = seedSelector.selectSeeds(vectors, numClusters);
      
      log.info("selected centroids, " + ((System.nanoTime() - start) / 1E9));
      
      // The number of clusters comes from the size of the seed list, not from numClusters; both
      // counts are logged below.
      Clustering<KMeansMetadata> clustering = createClustering(centroids);
      log.info("instance vectors: " + vectors.size() + ", centroids: " + centroids.size());

      for (int i = 0; i < this.iterations; i++) {
        label(clustering, vectors);
        update(clustering);
        
        // The listener is optional and sees the clustering after each update.
        if (listener != null) {
          listener.iterationComplete(clustering);
        }

        log.info("completed iteration " + (i+1) + "/" + iterations);
      }
      
      for (Cluster<KMeansMetadata> cluster : clustering.getClusters()) {
        KMeansMetadata metadata = cluster.getMetadata();
        for (Instance<? extends Vector> v: metadata.getVectors()) {
          cluster.getInstanceIds().add(v.getId());
        }
        // Clearing the lists removes the instance references from the returned metadata, leaving
        // the centroid and the ids on the cluster.
        metadata.getVectors().clear();
      }
      
      log.info("completed clustering: " + ((System.nanoTime() - start) / 1E9));
      return clustering;
      
    } catch (Throwable t) {
      throw new ClusteringException("Failed to cluster FeatureSpace", t);
    }
  }

  /**
   * Assigns each instance to exactly one cluster, so the clusters do not overlap.
   */
  private void label(Clustering<KMeansMetadata> clustering, List<Instance<? extends Vector>> vectors) {
    long start = System.nanoTime();
    
    for (Cluster<KMeansMetadata> cluster : clustering.getClusters()) {
      // The vector lists carry over from the previous round, so they must be emptied before
      // reassignment.
      cluster.getMetadata().getVectors().clear();
    }
    
    for (Instance<? extends Vector> v : vectors) {
      Cluster<KMeansMetadata> closest = null;
      // Start from the least related value the subclass allows, so that any real value can beat
      // it.
      double closestDistance = this.getMinimalRelatedness();

      for (Cluster<KMeansMetadata> cluster : clustering.getClusters()) {
        double distance = relatednessFunction.calculate(cluster.getMetadata().getCentroid(), v.getData());
        distance = postProcessDistance(distance, cluster);
        
        // The null check makes the first cluster win even when no value beats the starting one.
        // Ties keep the earlier cluster.
        if (isMoreRelated(distance, closestDistance) || closest == null) {
          closestDistance = distance;
          closest = cluster;
        }
      }
      // With no clusters, closest stays null and this throws; cluster() wraps the error.
      closest.getMetadata().getVectors().add(v);
    }
    
    log.info("completed labeling, " + (System.nanoTime() - start) / 1E9);
  }

  /**
   * Rebuilds each centroid in place: clear it, add up the member vectors, then let the subclass
   * normalize the sum.
   */
  private void update(Clustering<KMeansMetadata> clustering) {
    long start = System.nanoTime();
    
    for (Cluster<KMeansMetadata> cluster : clustering.getClusters()) {
      Vector centroid = cluster.getMetadata().getCentroid();

      cluster.getInstanceIds().clear();
      // The centroid object is the same one held by the metadata, so it is overwritten directly
      // rather than replaced.
      centroid.clear();
      
      List<Instance<? extends Vector>> vectors = cluster.getMetadata().getVectors();
      
      for (Instance<? extends Vector> v: vectors) {
        cluster.getInstanceIds().add(v.getId());
        centroid.add(v.getData());
      }

      normalizeCentroid(centroid, cluster);
    }
    
    log.info("completed centroids update, " + (System.nanoTime() - start) / 1E9);
  }

  /**
   * Creates one cluster per seed, with the seed vector as its starting centroid.
   */
  private Clustering<KMeansMetadata> createClustering(List<Vector> centroids) {
    Clustering<KMeansMetadata> clustering = new Clustering<KMeansMetadata>();
    for (Vector centroid : centroids) {
      Cluster<KMeansMetadata> cluster = new Cluster<KMeansMetadata>();
      KMeansMetadata metadata = new KMeansMetadata(centroid);
      
      cluster.setMetadata(metadata);
      clustering.getClusters().add(cluster);
    }
    return clustering;
  }


  /**
   * Collects all instances once, so each round iterates over the same list instead of the instance
   * set.
   */
  private List<Instance<? extends Vector>> getInstanceVectors(InstanceSet<? extends Vector> instanceSet) throws InstanceSetException {
    long start = System.nanoTime();
    
    final List<Instance<? extends Vector>> vectors = new ArrayList<Instance<? extends Vector>>(instanceSet.getInstanceCount());
    instanceSet.forEachInstance(new InstanceSetProcedure<Vector, RuntimeException>() {
      public boolean processInstance(Instance<? extends Vector> instance) {
        vectors.add(instance);
        return true;
      }
    });
    
    log.info("fetched instances vectors, " + (System.nanoTime() - start) / 1E9);
    
    return vectors;
  }

  @Override
  public void setClustererListener(ClustererListener<? super KMeansMetadata> listener) {
    this.listener = listener;
  }

  @Override
  public ClustererListener<? super KMeansMetadata> getClustererListener() {
    return this.listener;
  }


  /**
   * The starting value for the search in label(); every real relatedness value must compare as
   * more related than it.
   */
  protected abstract double getMinimalRelatedness();

  /**
   * Hook to adjust a raw relatedness value per cluster before comparison; by default the value is
   * unchanged.
   */
  protected double postProcessDistance(double distance, Cluster<KMeansMetadata> cluster) {
    return distance;
  }

  /**
   * Defines the direction of comparison: true if the first value is closer than the second.
   */
  protected abstract boolean isMoreRelated(double relatedness, double otherRelatedness);

  /**
   * Normalizes the given centroid in the given context.
   * The given centroid is the result of a simple vector addition of
   * all instances that are part of the given cluster.
   *
   * @param centroid The centroid that should be normalized.
   * @param cluster The composite cluster.
   */
  protected abstract void normalizeCentroid(Vector centroid, Cluster<KMeansMetadata> cluster);

  
  public int getNumClusters() {
    return numClusters;
  }

  public int getIterations() {
    return iterations;
  }

  @Override
  public F getRelatednessFunction() {
    return relatednessFunction;
  }

  public void setRelatednessFunction(F relatednessFunction) {
    this.relatednessFunction = relatednessFunction;
  }

  public SeedSelector getSeedSelector() {
    return seedSelector;
  }

}
