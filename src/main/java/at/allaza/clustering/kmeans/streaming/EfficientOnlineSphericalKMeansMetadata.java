package at.allaza.clustering.kmeans.streaming;

import at.allaza.clustering.metadata.CentroidMetadata;
import at.allaza.vectorization.Vector;
import at.allaza.vectorization.relatedness.SimilarityFunctions;

/**
 * A spherical k-means centroid kept unnormalized, with its squared norm kept current by the
 * updates and a norm estimate taken from it on request.
 */
public class EfficientOnlineSphericalKMeansMetadata extends CentroidMetadata {

  private double squaredNormEstimate;
  private double normEstimate;

  public EfficientOnlineSphericalKMeansMetadata(Vector centroid) {
    super(centroid);
    this.squaredNormEstimate = squaredNorm(centroid);
    this.normEstimate = Math.sqrt(squaredNormEstimate);
  }

  private static double squaredNorm(Vector vector) {
    return SimilarityFunctions.NORMALIZED_COSINE_SIMILARITY.calculate(vector, vector);
  }

  public void updateSquaredNormEstimate(double delta) {
    squaredNormEstimate += delta;
  }

  public void updateNormEstimate() {
    normEstimate = Math.sqrt(squaredNormEstimate);
  }

  public double getNormEstimate() {
    return normEstimate;
  }

  /**
   * Scales the centroid to length 1, after which both estimates are 1.
   */
  public void normalize() {
    getCentroid().scale(1 / Math.sqrt(squaredNorm(getCentroid())));
    squaredNormEstimate = 1;
    normEstimate = 1;
  }

}
