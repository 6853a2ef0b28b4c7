/*
 * Scores a candidate merge of exactly two centroid clusters as their relatedness adjusted by the
 * square root of the smaller cluster's instance count. The constructor chosen fixes whether the
 * score is to be maximized (similarity) or minimized (distance), and calculate applies the
 * adjustment in the matching direction.
 */
package at.allaza.clustering.kmeans.modelselection.splitandmerge;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.functions.ClusteringEvaluationFunction;
import at.allaza.clustering.functions.EvaluationFunctionType;
import at.allaza.clustering.metadata.CentroidMetadata;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.featureengineering.InstanceSetException;
import at.allaza.featureengineering.functions.DistanceFunction;
import at.allaza.featureengineering.functions.RelatednessFunction;
import at.allaza.featureengineering.functions.SimilarityFunction;
import at.allaza.vectorization.Vector;

import java.util.List;

public class DefaultMergeCriterion extends ClusteringEvaluationFunction<Vector, InstanceSet<? extends Vector>, CentroidMetadata> {

  private final RelatednessFunction<Cluster<? extends CentroidMetadata>> clusterRelatednessFunction;
  private final EvaluationFunctionType type;

  
  public DefaultMergeCriterion(SimilarityFunction<Cluster<? extends CentroidMetadata>> clusterSimilarityFunction) {
    this.clusterRelatednessFunction = clusterSimilarityFunction;
    this.type = EvaluationFunctionType.MAXIMIZE;
  }
  
  public DefaultMergeCriterion(DistanceFunction<Cluster<? extends CentroidMetadata>> clusterDistanceFunction) {
    this.clusterRelatednessFunction = clusterDistanceFunction;
    this.type = EvaluationFunctionType.MINIMIZE;
  }

  @Override
  public double calculate(InstanceSet<? extends Vector> instanceSet, List<? extends Cluster<? extends CentroidMetadata>> clusters) throws InstanceSetException {
    // Any other count is rejected before either cluster is read.
    if (clusters.size() != 2) {
      throw new IllegalArgumentException("Number of clusters must be 2!");
    }
    
    Cluster<? extends CentroidMetadata> c1 = clusters.get(0);
    Cluster<? extends CentroidMetadata> c2 = clusters.get(1);
    
    double value = clusterRelatednessFunction.calculate(c1, c2);
    // For sizes 4 and 9 the factor is sqrt(4) = 2: a similarity of 0.8 becomes 0.4 and a distance
    // of 3 becomes 6, so in both modes a larger smaller cluster worsens the score and pairs
    // involving a small cluster score better.
    double minChildrenSqrt = Math.sqrt(Math.min(c1.getInstanceIds().size(), c2.getInstanceIds().size()));
    
    return type.equals(EvaluationFunctionType.MAXIMIZE) ? value / minChildrenSqrt : value * minChildrenSqrt;
  }

  @Override
  public EvaluationFunctionType getType() {
    return type;
  }

}
