package at.allaza.clustering.kmeans.streaming;

import at.allaza.clustering.metadata.CentroidMetadata;
import at.allaza.vectorization.Vector;

/**
 * A growing k-means cluster's centroid with the statistics of the last pass: the summed
 * relatedness of its members, and its least related member with that member's relatedness.
 */
public class GrowingKMeansMetadata extends CentroidMetadata {

  private double dispersion;
  private double farthestDistance;
  private Vector farthestInstance;

  public GrowingKMeansMetadata(Vector centroid) {
    super(centroid);
  }

  public double getDispersion() {
    return dispersion;
  }

  public void setDispersion(double dispersion) {
    this.dispersion = dispersion;
  }

  public double getFarthestDistance() {
    return farthestDistance;
  }

  public void setFarthestDistance(double farthestDistance) {
    this.farthestDistance = farthestDistance;
  }

  public Vector getFarthestInstance() {
    return farthestInstance;
  }

  public void setFarthestInstance(Vector farthestInstance) {
    this.farthestInstance = farthestInstance;
  }

}
