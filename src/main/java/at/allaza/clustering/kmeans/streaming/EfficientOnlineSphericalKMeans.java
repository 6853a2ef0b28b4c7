/*
 * Runs online k-means with a similarity function, NORMALIZED_COSINE_SIMILARITY unless one is
 * passed in, while the centroids stay unnormalized and their norms are tracked in the cluster
 * metadata. Similarities are divided by the cluster's norm estimate before comparison. Each step
 * adds learningRate times the instance times that norm, which amounts to learningRate times the
 * instance when the centroid is taken divided by its norm. Only indices where the instance is
 * nonzero are used to patch the squared norm estimate. normalize runs past 1e100 and again on
 * every cluster after the last pass.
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

public class EfficientOnlineSphericalKMeans extends AbstractOnlineKMeans<EfficientOnlineSphericalKMeansMetadata,SimilarityFunction<Vector>> {

  
  private static final double NORMALIZE_THRESHOLD = 1e100;
    
  public EfficientOnlineSphericalKMeans(
      int numClusters, 
      int iterations, 
      double learningRate) {
    super(numClusters, iterations, SimilarityFunctions.NORMALIZED_COSINE_SIMILARITY, learningRate);
  }
  
  public EfficientOnlineSphericalKMeans(
      int numClusters, 
      int iterations,
      double learningRate, 
      SeedSelector seedSelector) {
      super(numClusters, iterations, SimilarityFunctions.NORMALIZED_COSINE_SIMILARITY, learningRate, seedSelector);
  }
  
  /**
   * Accepts a caller-chosen similarity; updates and the division by the norm estimate are applied
   * to it just the same.
   */
  public EfficientOnlineSphericalKMeans(
      int numClusters,
      int iterations,
      SimilarityFunction<Vector> similarityFunction,
      double learningRate,
      SeedSelector seedSelector) {
    super(numClusters, iterations, similarityFunction, learningRate, seedSelector);
  }    
       
  /**
   * Accumulates squared centroid values only where the instance component is nonzero, the indices
   * that an update touches.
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
    // Larger similarity is closer, and -1 is the minimum of cosine similarity.
    return -1;
  }
  
  @Override
  protected boolean isMoreRelated(double relatedness, double otherRelatedness) {
    return relatedness > otherRelatedness;
  }
  
  @Override
  protected void updateCentroid(final Vector centroid, Vector instance, final Cluster<EfficientOnlineSphericalKMeansMetadata> cluster) {
    final EfficientOnlineSphericalKMeansMetadata metadata = cluster.getMetadata();
    SumCentroidProcedure proc = new SumCentroidProcedure(centroid);  
    proc.reset();
    instance.forEachComponent(proc);
    // Takes out the current squared contribution of the touched indices before the centroid
    // changes.
    metadata.updateSquaredNormEstimate(-proc.getSum());
    instance.forEachComponent(new VectorProcedure() {
      @Override
      public boolean processComponent(int index, double value) {
        // Rate 0.2, norm estimate 5 and value 1 add 1.0 to the raw component, which is 0.2
        // relative to centroid/norm.
        double updateStep = learningRate * value * metadata.getNormEstimate();
        centroid.add(index, updateStep);
        return true;        
      };
    });
    // Re-sums the same indices after the step; a component moving from 2 to 3 shifts the estimate
    // by -4, then by +9.
    proc.reset();
    instance.forEachComponent(proc);
    metadata.updateSquaredNormEstimate(proc.getSum());
    metadata.updateNormEstimate();
    // Raw components grow with the norm at every step; above 1e100 the metadata's normalize is
    // called.
    if(metadata.getNormEstimate() > NORMALIZE_THRESHOLD){
      metadata.normalize();
    }
  };
  
  @Override
  public Clustering<EfficientOnlineSphericalKMeansMetadata> cluster(InstanceSet<? extends Vector> instanceSet) throws ClusteringException {
    Clustering<EfficientOnlineSphericalKMeansMetadata> clustering = super.cluster(instanceSet);
    // The returned centroids all pass through normalize once, even if the threshold was never hit.
    for(Cluster<EfficientOnlineSphericalKMeansMetadata> cluster : clustering.getClusters()){
      cluster.getMetadata().normalize();
    }
    return clustering;
  }
 
  @Override
  protected EfficientOnlineSphericalKMeansMetadata createMetadata(Vector centroid) {
    return new EfficientOnlineSphericalKMeansMetadata(centroid);
  }

  @Override
  protected double postProcessDistance(double distance, Cluster<EfficientOnlineSphericalKMeansMetadata> cluster) {
    // A raw similarity of 4 against a norm estimate of 8 compares as 0.5.
    return distance / cluster.getMetadata().getNormEstimate();
  };
  
}
