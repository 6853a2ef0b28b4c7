package at.allaza.clustering.kmeans.factory;

/**
 * What a k-means clusterer factory is asked to create: a clusterer for this number of clusters.
 */
public class KMeansFactoryParameters {

  private final int numClusters;

  public KMeansFactoryParameters(int numClusters) {
    this.numClusters = numClusters;
  }

  public int getNumClusters() {
    return numClusters;
  }

}
