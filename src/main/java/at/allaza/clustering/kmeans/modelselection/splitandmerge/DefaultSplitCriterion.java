/*
 * Scores one cluster by the mean relatedness over every unordered pair of its vectors, read from
 * the instance set through the cluster's instance ids. A distance function makes the type MINIMIZE
 * and a similarity function MAXIMIZE, so getType tells callers which direction marks a tighter
 * cluster.
 */
package at.allaza.clustering.kmeans.modelselection.splitandmerge;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.ClusterMetadata;
import at.allaza.clustering.functions.ClusterEvaluationFunction;
import at.allaza.clustering.functions.EvaluationFunctionType;
import at.allaza.featureengineering.Instance;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.featureengineering.InstanceSetException;
import at.allaza.featureengineering.functions.DistanceFunction;
import at.allaza.featureengineering.functions.RelatednessFunction;
import at.allaza.featureengineering.functions.SimilarityFunction;
import at.allaza.featureengineering.procedures.InstanceSetProcedure;
import at.allaza.vectorization.Vector;

/**
 * Calculates the average relatedness for all vector pairs within a cluster.
 *
 */
public class DefaultSplitCriterion extends ClusterEvaluationFunction<Vector, InstanceSet<? extends Vector>, ClusterMetadata> {
  
  private RelatednessFunction<Vector> relatednessFunction;
  private EvaluationFunctionType type;


  public DefaultSplitCriterion(DistanceFunction<Vector> distanceFunction) {
    this.relatednessFunction = distanceFunction;
    this.type = EvaluationFunctionType.MINIMIZE;
  }
  
  public DefaultSplitCriterion(SimilarityFunction<Vector> similarityFunction) {
    this.relatednessFunction = similarityFunction;
    this.type = EvaluationFunctionType.MAXIMIZE;
  }

  @Override
  public double calculate(InstanceSet<? extends Vector> instanceSet, Cluster<? extends ClusterMetadata> cluster) throws InstanceSetException {
    Vector[] vectors = getVectors(instanceSet.subset(cluster.getInstanceIds()));
    
    int count = 0;
    double sum = 0;
    
    // Pairs with j > i visit each unordered pair once and skip self-pairs; n vectors give n(n-1)/2
    // pairs, e.g. 4 vectors give 6.
    for (int i = 0; i < vectors.length; i++) {
      for (int j = i+1; j < vectors.length; j++) {
        sum += relatednessFunction.calculate(vectors[i], vectors[j]);
        count++;
      }
    }
    
    // With fewer than two vectors, count stays 0 and 0.0 / 0 yields NaN.
    return sum / count;
  }

  @Override
  public EvaluationFunctionType getType() {
    return type;
  }
  
  private Vector[] getVectors(InstanceSet<? extends Vector> instanceSet) throws InstanceSetException {
    // The array is sized by getInstanceCount and filled in visiting order, so the subset must
    // visit exactly that many instances.
    final Vector[] result = new Vector[instanceSet.getInstanceCount()];
    instanceSet.forEachInstance(new InstanceSetProcedure<Vector, RuntimeException>() {
      // The index is a field of the anonymous class because a captured local variable cannot be
      // reassigned inside it.
      private int i = 0;
      @Override
      public boolean processInstance(Instance<? extends Vector> instance) {
        result[i++] = instance.getData();
        return true;
      }
    });
    return result;
  }

}
