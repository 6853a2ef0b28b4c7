package at.allaza.clustering.kmeans.batch;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.kmeans.seedselection.SeedSelector;
import at.allaza.featureengineering.functions.DistanceFunction;
import at.allaza.vectorization.Vector;

/**
 * K-means clustering with a distance function. Mean vectors are used as centroids.
 *
 */
public class KMeans extends AbstractKMeans<DistanceFunction<Vector>> {

  /**
   * Constructs a new KMeans clusterer with the given number of clusters and the specified
   * number of iterations.
   *
   * @param numClusters         The number of clusters that this algorithm will generate.
   * @param iterations          The number of iterations that will be performed.
   * @param distanceFunction    The distance function that will be used.
   * @param seedSelector        The seed selector that constructs the initial centroids.
   */
  public KMeans(int numClusters, int iterations, DistanceFunction<Vector> distanceFunction, SeedSelector seedSelector) {
    super(numClusters, iterations, distanceFunction, seedSelector);
  }

  @Override
  protected double getMinimalRelatedness() {
    // For distances the worst possible value is infinity, so any finite distance replaces it.
    return Double.POSITIVE_INFINITY;
  }

  @Override
  protected boolean isMoreRelated(double relatedness, double otherRelatedness) {
    // A smaller distance means closer. The strict comparison keeps the earlier cluster on ties.
    return relatedness < otherRelatedness;
  }

  @Override
  protected void normalizeCentroid(Vector centroid, Cluster<KMeansMetadata> cluster) {
    // Turns the sum into the mean. For example, three members with a sum of (3, 6) give (1, 2). An
    // empty cluster gives a factor of 1.0/0, which is positive infinity.
    centroid.scale(1.0 / cluster.getMetadata().getVectors().size());
  }

}
