package at.allaza.clustering.kmeans.streaming;

import at.allaza.vectorization.Vector;

/**
 * The norm estimates of {@link EfficientOnlineSphericalKMeansMetadata} for a growing k-means
 * cluster, kept by one over the same centroid.
 */
public class EfficientGrowingSphericalKMeansMetadata extends GrowingKMeansMetadata {

  private final EfficientOnlineSphericalKMeansMetadata norms;

  public EfficientGrowingSphericalKMeansMetadata(Vector centroid) {
    super(centroid);
    this.norms = new EfficientOnlineSphericalKMeansMetadata(centroid);
  }

  public void updateSquaredNormEstimate(double delta) {
    norms.updateSquaredNormEstimate(delta);
  }

  public void updateNormEstimate() {
    norms.updateNormEstimate();
  }

  public double getNormEstimate() {
    return norms.getNormEstimate();
  }

  public void normalize() {
    norms.normalize();
  }

}
