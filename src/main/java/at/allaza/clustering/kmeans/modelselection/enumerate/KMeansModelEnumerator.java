/*
 * Produces K-Means clusterers for each cluster count from a minimum to a maximum, inclusive, by
 * asking a factory for one clusterer per count. Each call to enumerateClusteringModels starts a
 * fresh iterator at the minimum, so enumerations do not share progress, and clusterers are only
 * created as next() is called. For example, bounds 2 and 5 yield clusterers for 2, 3, 4 and 5
 * clusters, matching a model count of 4.
 */
package at.allaza.clustering.kmeans.modelselection.enumerate;

import at.allaza.clustering.Clusterer;
import at.allaza.clustering.kmeans.batch.AbstractKMeans;
import at.allaza.clustering.kmeans.batch.KMeansMetadata;
import at.allaza.clustering.kmeans.factory.KMeansFactoryParameters;
import at.allaza.clustering.modelselection.enumerate.ClusteringModelEnumerator;
import at.allaza.clustering.utils.ClustererFactory;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.vectorization.Vector;

import java.util.Iterator;

/**
 * Enumerates different models for K-Means clustering.
 * 
 */
public class KMeansModelEnumerator implements ClusteringModelEnumerator<Vector, InstanceSet<? extends Vector>, KMeansMetadata> {

  private static class ModelIterator implements Iterator<Clusterer<Vector, InstanceSet<? extends Vector>, KMeansMetadata>> {
    private final ClustererFactory<? extends AbstractKMeans<?>, KMeansFactoryParameters> clustererFactory;
    private final int maxClusters;

    /**
     * Cluster count for the next clusterer; it grows by one per next() call and passes maxClusters
     * once the range is used up.
     */
    private int current;
    
    public ModelIterator(ClustererFactory<? extends AbstractKMeans<?>, KMeansFactoryParameters> clustererFactory, int minClusters, int maxClusters) {
      this.clustererFactory = clustererFactory;
      this.current = minClusters;
      this.maxClusters = maxClusters;
    }

    @Override
    public boolean hasNext() {
      // Inclusive upper bound; if minClusters exceeds maxClusters, no model is produced at all.
      return current <= maxClusters;
    }

    @Override
    public Clusterer<Vector, InstanceSet<? extends Vector>, KMeansMetadata> next() {
      AbstractKMeans<?> kmeans = clustererFactory.createClusterer(new KMeansFactoryParameters(current));
      current++;
      return kmeans;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  private final ClustererFactory<? extends AbstractKMeans<?>, KMeansFactoryParameters> clustererFactory;
  private final int minClusters;
  private final int maxClusters;

  public KMeansModelEnumerator(ClustererFactory<? extends AbstractKMeans<?>, KMeansFactoryParameters> clustererFactory, int minClusters, int maxClusters) {
    this.clustererFactory = clustererFactory;
    this.minClusters = minClusters;
    this.maxClusters = maxClusters;
  }

  @Override
  public Iterator<Clusterer<Vector, InstanceSet<? extends Vector>, KMeansMetadata>> enumerateClusteringModels() {
    return new ModelIterator(clustererFactory, minClusters, maxClusters);
  }

  @Override
  public int getModelCount() {
    return maxClusters - minClusters + 1;
  }

}
