/*
 * Wraps a vector distance so it can be used as a distance between clusters, for example to rank
 * candidate cluster pairs when merging.
 */
package at.allaza.clustering.kmeans.modelselection.splitandmerge;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.metadata.CentroidMetadata;
import at.allaza.featureengineering.functions.DistanceFunction;
import at.allaza.vectorization.Vector;

/**
 * Compares two clusters only by the distance between their centroids; cluster sizes play no part.
 */
public class CentroidClusterDistance implements DistanceFunction<Cluster<? extends CentroidMetadata>> {
  
  private final DistanceFunction<Vector> distanceFunction;


  public CentroidClusterDistance(DistanceFunction<Vector> distanceFunction) {
    this.distanceFunction = distanceFunction;
  }

  @Override
  public double calculate(Cluster<? extends CentroidMetadata> a, Cluster<? extends CentroidMetadata> b) {
    // Both clusters must carry metadata with a centroid, and the result is exactly what the
    // wrapped vector distance returns for those two centroids.
    return distanceFunction.calculate(a.getMetadata().getCentroid(), b.getMetadata().getCentroid());
  }

}
