/*
 * Runs online k-means: centroids are seeded, each is wrapped in its own cluster, and then every
 * pass over the instance set assigns each instance to its most related cluster and moves that
 * centroid at once, before the next instance is looked at. cluster drives the passes and notifies
 * the listener after each one. Subclasses decide through the abstract hooks what counts as more
 * related, how a raw relatedness is rescaled per cluster, how a centroid moves and what metadata
 * holds it. Instance ids are cleared and rebuilt on every pass, so they reflect the last pass
 * only.
 */
package at.allaza.clustering.kmeans.streaming;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.Clustering;
import at.allaza.clustering.ClusteringException;
import at.allaza.clustering.FlatClusterer;
import at.allaza.clustering.RelatednessFunctionBasedClusterer;
import at.allaza.clustering.events.ClustererListener;
import at.allaza.clustering.kmeans.seedselection.SeedSelector;
import at.allaza.clustering.metadata.CentroidMetadata;
import at.allaza.featureengineering.Instance;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.featureengineering.InstanceSetException;
import at.allaza.featureengineering.functions.RelatednessFunction;
import at.allaza.featureengineering.procedures.InstanceSetProcedure;
import at.allaza.vectorization.Vector;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public abstract class AbstractOnlineKMeans<M extends CentroidMetadata,F extends RelatednessFunction<Vector>> implements RelatednessFunctionBasedClusterer<Vector,InstanceSet<? extends Vector>,M,F>, FlatClusterer<Vector,InstanceSet<? extends Vector>,M> {
  protected final int numClusters;
  private final int iterations;
  protected F relatednessFunction;
  protected final SeedSelector seedSelector;
  /**
   * Only checked to be at most 1; subclasses scale each centroid step by it.
   */
  protected final double learningRate;
  
  public AbstractOnlineKMeans(
      int numClusters, 
      int iterations,
      F relatednessFunction, 
      double learningRate) {
    // With no seed selector, the first numClusters instances of the set become the seeds.
    this(numClusters, iterations, relatednessFunction, learningRate, null);
  }
  
  public AbstractOnlineKMeans(
      int numClusters, 
      int iterations,
      F relatednessFunction, 
      double learningRate, 
      SeedSelector seedSelector) {
    // Only an upper bound is checked here, so a rate of 1.5 throws while 1 passes; numClusters of
    // 1 or less throws too.
    if(learningRate > 1){
      throw new IllegalArgumentException("Learning rate must be <= 1");
    }
    if(numClusters < 2){
      throw new IllegalArgumentException("numClusters must be >= 2");  
    }
    
    this.numClusters = numClusters;
    this.iterations = iterations;
    this.relatednessFunction = relatednessFunction;
    this.seedSelector = seedSelector;
    this.learningRate = learningRate;
  }

  public int getNumClusters() {
    return numClusters;
  }
  
  public int getIterations() {
    return iterations;
  }
  
  public F getRelatednessFunction() {
    return relatednessFunction;
  }
  
  public void setRelatednessFunction(F relatednessFunction) {
    this.relatednessFunction = relatednessFunction;
  }
  
  public SeedSelector getSeedSelector() {
    return seedSelector;
  }
  public double getLearningRate() {
    return learningRate;
  }
  
  private Logger log = Logger.getLogger(getClass().getSimpleName());
  
  /**
   * Null means no callbacks; cluster tests for null before each notification.
   */
  protected ClustererListener<? super M> listener;
  
 @Override
 public Clustering<M> cluster(final InstanceSet<? extends Vector> instanceSet) throws ClusteringException {
   try{
     // Seeds come first, then one cluster per seed, and no instance ids are assigned until the
     // first pass.
     List<Vector> centroids = createCentroids(instanceSet);
     Clustering<M> clustering = createClustering(centroids);
     long start = System.nanoTime();
     // With iterations 0 the seeded clustering is returned and its clusters hold no instance ids.
     for(int i = 0; i < iterations; i++){
       onlineUpdate(clustering, instanceSet);
       if(listener != null){
         listener.iterationComplete(clustering);
       }
       log.info("completed iteration " + (i + 1) +"/" + iterations);
     }
     // Nanoseconds divided by 1e9 give seconds, e.g. 2,500,000,000 ns logs as 2.5.
     log.info("clustering took: " + ((System.nanoTime() - start) / 1e9f));
     return clustering;
   }catch(Throwable t){
     // Any Throwable, including the ClusteringException thrown by a pass, is wrapped once more, so
     // callers see only ClusteringException.
     throw new ClusteringException("Failed to cluster FeatureSpace", t);
   }
 }
 
 private List<Vector> createCentroids(InstanceSet<? extends Vector> vectors) throws InstanceSetException {
   long start = System.nanoTime();
   if(seedSelector != null){
     // The selector gets every instance of the set as a list, not just numClusters of them.
     List<Vector> seeds = seedSelector.selectSeeds(getInstanceVectors(vectors), numClusters);
     log.info("selected centroids, " + ((System.nanoTime() - start) / 1e9));
     return seeds;
   }else{
     final List<Vector> centroids = new ArrayList<Vector>();
     // Takes the data vector of each instance through copy() until numClusters have been
     // collected.
     vectors.forEachInstance(new InstanceSetProcedure<Vector, RuntimeException>() {
       int selected = 0;
       @Override
       public boolean processInstance(Instance<? extends Vector> instance) {
         centroids.add(instance.getData().copy());
         selected++;
         // Returning false after the numClusters-th instance ends the walk; a set of 3 instances
         // with numClusters 5 yields 3 seeds and so 3 clusters.
         if(selected == numClusters){
           return false;
         }
         return true;
       }
     });    
     log.info("selected centroids, " + ((System.nanoTime() - start) / 1e9));
     return centroids;
   }
 }
 
 private void onlineUpdate(final Clustering<M> clustering, InstanceSet<? extends Vector> vectors) throws ClusteringException{
   long start = System.nanoTime();
   // clear all assigned instances since the 
   // online process will do that again for us
   for(Cluster<M> cluster : clustering.getClusters()){
     cluster.getInstanceIds().clear();
   }
   try{
     vectors.forEachInstance(new InstanceSetProcedure<Vector, RuntimeException>() {
       @Override
       public boolean processInstance(Instance<? extends Vector> instance) throws RuntimeException{
         Cluster<M> closest = null;
         // The start value never decides the first pick: the first cluster is taken because
         // closest is null, and later clusters replace it only when isMoreRelated says so. With no
         // clusters, closest stays null and the update call throws, which surfaces as
         // ClusteringException.
         double closestDistance = getMinimalRelatedness();        
         for(Cluster<M> cluster : clustering.getClusters()){
           double distance = relatednessFunction.calculate(cluster.getMetadata().getCentroid(), instance.getData());
           // Lets a subclass rescale the raw value for this cluster, for example by a norm
           // estimate, before it is compared.
           distance = postProcessDistance(distance, cluster);
           if(isMoreRelated(distance, closestDistance) || closest == null){
             closestDistance = distance;
             closest = cluster;
           }
         }
         // The centroid moves immediately, so later instances in the same pass are compared
         // against the moved centroid and instance order affects the result.
         updateCentroid(closest.getMetadata().getCentroid(), instance.getData(), closest);        
         closest.getInstanceIds().add(instance.getId());
         return true;
       }
     });
     log.info("completed online update, " + ((System.nanoTime() - start) / 1e9) + ", lambda: " + learningRate);
   }catch(Exception e){
     throw new ClusteringException("Couldn't cluster instance set", e);
   }    
 }
 
 private Clustering<M> createClustering(List<Vector> centroids){
   Clustering<M> clustering = new Clustering<M>();
   for(Vector centroid : centroids){
     Cluster<M> cluster = new Cluster<M>();
     M metadata = createMetadata(centroid);
     cluster.setMetadata(metadata);
     clustering.getClusters().add(cluster);
   }
   return clustering;
 }
 
 private List<Instance<? extends Vector>> getInstanceVectors(InstanceSet<? extends Vector> instanceSet) throws InstanceSetException{
   // Presized to the instance count, so the list does not have to grow while it is filled.
   final List<Instance<? extends Vector>> vectors = new ArrayList<Instance<? extends Vector>>(instanceSet.getInstanceCount());
   instanceSet.forEachInstance(new InstanceSetProcedure<Vector, RuntimeException>() {
     @Override
     public boolean processInstance(Instance<? extends Vector> instance) {
       vectors.add(instance);
       return true;
     }
   });
   return vectors;
 }

  @Override
  public void setClustererListener(ClustererListener<? super M> listener) {
    this.listener = listener;
  }

  @Override
  public ClustererListener<? super M> getClustererListener() {
    return listener;
  }
 
 /**
  * Start value for the search in onlineUpdate; it should be no more related than any real value.
  */
 protected abstract double getMinimalRelatedness();
 
 /**
  * By default the raw relatedness is compared unchanged.
  */
 protected double postProcessDistance(double distance, Cluster<M> cluster){return distance;} 
 
 /**
  * True when the first value should win; this fixes whether a larger or a smaller value means
  * closer.
  */
 protected abstract boolean isMoreRelated(double relatedness, double otherRelatedness);
 
 /**
  * Moves centroid in place toward instance; cluster gives access to the metadata that holds the
  * centroid.
  */
 protected abstract void updateCentroid(Vector centroid, Vector instance, Cluster<M> cluster);
 
 /**
  * Called once per seed; the centroid of the returned metadata is the one that every pass reads
  * and updates.
  */
 protected abstract M createMetadata(Vector centroid);	
}
