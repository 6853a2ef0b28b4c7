/*
 * Runs online k-means with cosine similarity while keeping each centroid unnormalized and tracking
 * its norm in the cluster metadata. A similarity is divided by the cluster's norm estimate before
 * comparison. Each update scales the instance by that norm, so relative to centroid/norm the step
 * is learningRate times the instance. The squared norm estimate is patched only at indices where
 * the instance is nonzero. normalize runs when the estimate passes 1e100 and once more on every
 * cluster after clustering.
 */
package at.allaza.clustering.kmeans.streaming;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.Clustering;
import at.allaza.clustering.ClusteringException;
import at.allaza.clustering.kmeans.seedselection.SeedSelector;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.featureengineering.functions.SimilarityFunction;
import at.allaza.vectorization.Vector;
import at.allaza.vectorization.procedures.VectorProcedure;
import at.allaza.vectorization.relatedness.SimilarityFunctions;

public class EfficientGrowingSphericalKMeans extends AbstractGrowingKMeans<EfficientGrowingSphericalKMeansMetadata,SimilarityFunction<Vector>> {

  
  private static final double NORMALIZE_THRESHOLD = 1e100;
    
  public EfficientGrowingSphericalKMeans(
      int numClusters, 
      int iterations, 
      double learningRate,
      SeedSelector seedSelector) {
    super(numClusters, iterations, SimilarityFunctions.NORMALIZED_COSINE_SIMILARITY, learningRate, seedSelector);    
  }
  
  public EfficientGrowingSphericalKMeans(
      int numClusters,
      int iterations,
      double learningRate){
    super(numClusters, iterations, SimilarityFunctions.NORMALIZED_COSINE_SIMILARITY, learningRate);    
  }  
       
  /**
   * Sums squared centroid components at the indices where the visited instance is nonzero, the
   * only indices an update can change.
   */
  private class SumCentroidProcedure implements VectorProcedure{
    
    private final Vector centroid;
    private double sum = 0;
    
    public SumCentroidProcedure(Vector centroid) {
      this.centroid = centroid;
    }
    
    @Override
    public boolean processComponent(int index, double value) {
      if(value != 0){
        double centroidValue = centroid.get(index);
        this.sum += centroidValue * centroidValue;
      }
      return true;
    }
    
    public double getSum(){
      return sum;
    }    
    
    public void reset(){
      this.sum = 0;
    }
  } 
  
  @Override
  protected double getMinimalRelatedness() {
    // Higher similarity wins, and -1 is the lower end of cosine similarity.
    return -1;
  }
  @Override
  protected double getMaximalRelatedness() {
    // Reuses the same 1e100 bound that triggers normalize in updateCentroid.
    return NORMALIZE_THRESHOLD;
  }
  
  @Override
  protected boolean isMoreRelated(double relatedness, double otherRelatedness) {
    return relatedness > otherRelatedness;
  }
  
  @Override
  protected void updateCentroid(final Vector centroid, Vector instance, final Cluster<EfficientGrowingSphericalKMeansMetadata> cluster) {
    final EfficientGrowingSphericalKMeansMetadata metadata = cluster.getMetadata();
    SumCentroidProcedure proc = new SumCentroidProcedure(centroid);  
    proc.reset();
    instance.forEachComponent(proc);
    // Subtracts the old squared values at the touched indices before they change.
    metadata.updateSquaredNormEstimate(-proc.getSum());
    instance.forEachComponent(new VectorProcedure() {
      @Override
      public boolean processComponent(int index, double value) {
        // With rate 0.1, norm estimate 2 and value 0.5, the raw component gains 0.1, which is
        // 0.05, or rate times value, relative to the centroid divided by its norm.
        double updateStep = learningRate * value * metadata.getNormEstimate();
        centroid.add(index, updateStep);
        return true;        
      };
    });
    // Adds back the new squared values at the same indices; a component going from 1 to 1.1
    // changes the estimate by -1, then by +1.21.
    proc.reset();
    instance.forEachComponent(proc);
    metadata.updateSquaredNormEstimate(proc.getSum());
    metadata.updateNormEstimate();
    // Every step is scaled by the norm estimate, so raw components keep growing; past 1e100 the
    // metadata's normalize is called.
    if(metadata.getNormEstimate() > NORMALIZE_THRESHOLD){
      metadata.normalize();
    }
  };
  
  @Override
  public Clustering<EfficientGrowingSphericalKMeansMetadata> cluster(InstanceSet<? extends Vector> instanceSet) throws ClusteringException {
    Clustering<EfficientGrowingSphericalKMeansMetadata> clustering = super.cluster(instanceSet);
    // Each cluster's metadata goes through normalize once after the last pass, whether or not the
    // threshold was reached.
    for(Cluster<EfficientGrowingSphericalKMeansMetadata> cluster : clustering.getClusters()){
      cluster.getMetadata().normalize();
    }
    return clustering;
  }
 
  @Override
  protected EfficientGrowingSphericalKMeansMetadata createMetadata(Vector centroid) {
    return new EfficientGrowingSphericalKMeansMetadata(centroid);
  }

  @Override
  protected double postProcessDistance(double distance, Cluster<EfficientGrowingSphericalKMeansMetadata> cluster) {
    // A raw similarity of 3 with a norm estimate of 2 is compared as 1.5.
    return distance / cluster.getMetadata().getNormEstimate();
  };
  
}
