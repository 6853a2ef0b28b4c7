/*
 * Merges K-Means cluster metadata by pooling every instance and setting the new centroid to the
 * mean of the pooled vectors, so larger clusters weigh more than in a plain average of centroids.
 */
package at.allaza.clustering.kmeans.batch;

import at.allaza.clustering.utils.MetadataMerger;
import at.allaza.featureengineering.Instance;
import at.allaza.vectorization.Vector;

import java.util.Iterator;
import java.util.List;

public class KMeansMetadataMerger implements MetadataMerger<KMeansMetadata> {

  @Override
  public KMeansMetadata merge(List<KMeansMetadata> metadata) {
    Iterator<KMeansMetadata> iterator = metadata.iterator();
    // The list must hold at least one element; otherwise next() throws NoSuchElementException.
    KMeansMetadata first = iterator.next();

    Vector centroid = first.getCentroid().copy();
    centroid.clear();
    
    KMeansMetadata result = new KMeansMetadata(centroid);
    
    List<Instance<? extends Vector>> instances = result.getVectors();
    
    instances.addAll(first.getVectors());
    
    while (iterator.hasNext()) {
      instances.addAll(iterator.next().getVectors());
    }
    
    for (Instance<? extends Vector> instance : instances) {
      centroid.add(instance.getData());
    }
    
    centroid.scale(1.0 / instances.size());
    
    return result;
  }

}
