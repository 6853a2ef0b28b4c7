/*
 * Compares two clusters solely through their centroids, delegating to a vector similarity
 * function, so instance membership and cluster size play no part.
 */
package at.allaza.clustering.kmeans.modelselection.splitandmerge;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.metadata.CentroidMetadata;
import at.allaza.featureengineering.functions.SimilarityFunction;
import at.allaza.vectorization.Vector;

public class CentroidClusterSimilarity implements SimilarityFunction<Cluster<? extends CentroidMetadata>> {
  
  private final SimilarityFunction<Vector> similarityFunction;


  public CentroidClusterSimilarity(SimilarityFunction<Vector> similarityFunction) {
    this.similarityFunction = similarityFunction;
  }

  @Override
  public double calculate(Cluster<? extends CentroidMetadata> a, Cluster<? extends CentroidMetadata> b) {
    // Arguments reach the wrapped function in the same order, so symmetry depends on it.
    return similarityFunction.calculate(a.getMetadata().getCentroid(), b.getMetadata().getCentroid());
  }

}
