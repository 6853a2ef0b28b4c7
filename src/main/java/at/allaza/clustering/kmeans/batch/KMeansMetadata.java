package at.allaza.clustering.kmeans.batch;

import at.allaza.clustering.metadata.CentroidMetadata;
import at.allaza.featureengineering.Instance;
import at.allaza.vectorization.Vector;

import java.util.ArrayList;
import java.util.List;

/**
 * A k-means cluster's centroid and the instances assigned to it in the current round.
 */
public class KMeansMetadata extends CentroidMetadata {

  private final List<Instance<? extends Vector>> vectors = new ArrayList<Instance<? extends Vector>>();

  public KMeansMetadata(Vector centroid) {
    super(centroid);
  }

  /**
   * The live list of assigned instances.
   */
  public List<Instance<? extends Vector>> getVectors() {
    return vectors;
  }

}
