/*
 * Tests batch k-means and the pieces around it: seed selectors, the composite vector factory,
 * metadata merging, the model enumerator, split and merge criteria and the multiply-add procedure.
 * Most data is one-dimensional DenseVectors, so the first component of a vector is the point
 * itself. instances names points p0, p1, ... in argument order. firstComponents sorts its values
 * so results can be compared whatever order a selector or clusterer returns them in.
 */
package at.allaza.clustering.kmeans;

import static at.allaza.clustering.TestData.EUCLIDEAN;
import static at.allaza.clustering.TestData.abcde;
import static at.allaza.clustering.TestData.groups;
import static at.allaza.clustering.TestData.idSets;
import static at.allaza.clustering.TestData.ids;
import static at.allaza.clustering.TestData.vector;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.Clusterer;
import at.allaza.clustering.Clustering;
import at.allaza.clustering.ClusteringException;
import at.allaza.clustering.events.ClustererListener;
import at.allaza.clustering.functions.EvaluationFunctionType;
import at.allaza.clustering.kmeans.batch.AbstractKMeans;
import at.allaza.clustering.kmeans.batch.KMeans;
import at.allaza.clustering.kmeans.batch.KMeansMetadata;
import at.allaza.clustering.kmeans.batch.KMeansMetadataMerger;
import at.allaza.clustering.kmeans.factory.KMeansFactoryParameters;
import at.allaza.clustering.kmeans.modelselection.enumerate.KMeansModelEnumerator;
import at.allaza.clustering.kmeans.modelselection.splitandmerge.CentroidClusterDistance;
import at.allaza.clustering.kmeans.modelselection.splitandmerge.CentroidClusterSimilarity;
import at.allaza.clustering.kmeans.modelselection.splitandmerge.DefaultMergeCriterion;
import at.allaza.clustering.kmeans.modelselection.splitandmerge.DefaultSplitCriterion;
import at.allaza.clustering.kmeans.seedselection.CompositeVectorFactory;
import at.allaza.clustering.kmeans.seedselection.DenseVectorFactory;
import at.allaza.clustering.kmeans.seedselection.IdSeedSelector;
import at.allaza.clustering.kmeans.seedselection.KMeansPlusPlusSelector;
import at.allaza.clustering.kmeans.seedselection.LabelSeedSelector;
import at.allaza.clustering.kmeans.seedselection.RandomSeedSelector;
import at.allaza.clustering.kmeans.seedselection.VectorFactory;
import at.allaza.clustering.kmeans.streaming.MultiplyAddProcedure;
import at.allaza.clustering.metadata.CentroidMetadata;
import at.allaza.clustering.utils.ClustererFactory;
import at.allaza.featureengineering.Instance;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.vectorization.Vector;
import at.allaza.vectorization.relatedness.SimilarityFunctions;
import at.allaza.vectorization.vectors.CompositeVector;
import at.allaza.vectorization.weighting.WeightingFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class BatchKMeansTest {

  /**
   * The ids p0, p1, ... match the keys of the label map below and the ids that cluster(size,
   * centroid) builds.
   */
  static List<Instance<? extends Vector>> instances(double... xs) {
    List<Instance<? extends Vector>> instances = new ArrayList<Instance<? extends Vector>>();
    for (int i = 0; i < xs.length; i++) {
      instances.add(new Instance<Vector>("p" + i, vector(xs[i])));
    }
    return instances;
  }

  static List<Double> firstComponents(List<Vector> vectors) {
    List<Double> values = new ArrayList<Double>();
    for (Vector vector : vectors) {
      values.add(vector.get(0));
    }
    // Sorting removes any dependence on the order in which the vectors arrive.
    Collections.sort(values);
    return values;
  }

  /**
   * Builds a cluster holding the ids p0 to p(size-1) with the given centroid; the merge-criterion
   * tests need only its size and centroid.
   */
  static Cluster<CentroidMetadata> cluster(int size, Vector centroid) {
    Set<String> ids = new HashSet<String>();
    for (int i = 0; i < size; i++) {
      ids.add("p" + i);
    }
    Cluster<CentroidMetadata> cluster = new Cluster<CentroidMetadata>(ids);
    cluster.setMetadata(new CentroidMetadata(centroid));
    return cluster;
  }

  @Nested
  class KMeansClusterer {

    @Test
    void findsTheGroupsAndTellsTheListenerEachIteration() throws Exception {
      // Seeds at a=0, c=5 and e=20 put b with a (1 against 4) and d with c (1 against 14). The
      // means 0.5, 5.5 and 20 keep that assignment in every later iteration.
      KMeans kmeans = new KMeans(3, 5, EUCLIDEAN, new IdSeedSelector("a", "c", "e"));
      // A one-element array, so the anonymous listener can change the count.
      final int[] iterations = {0};
      kmeans.setClustererListener(new ClustererListener<KMeansMetadata>() {
        @Override
        public void iterationComplete(Clustering<? extends KMeansMetadata> clustering) {
          iterations[0]++;
        }
      });

      Clustering<KMeansMetadata> clustering = kmeans.cluster(abcde());

      assertEquals(groups("a b", "c d", "e"), idSets(clustering.getClusters()));
      List<Vector> centroids = new ArrayList<Vector>();
      for (Cluster<KMeansMetadata> cluster : clustering.getClusters()) {
        centroids.add(cluster.getMetadata().getCentroid());
        // The metadata of the finished clusters holds centroids but no member vectors.
        assertTrue(cluster.getMetadata().getVectors().isEmpty());
      }
      assertEquals(Arrays.asList(0.5, 5.5, 20.0), firstComponents(centroids));
      // The listener is called once per iteration. All five configured iterations run even though
      // the assignment stops changing after the first one.
      assertEquals(5, iterations[0]);
    }

    @Test
    void aFailingSeedSelectorFailsTheRun() {
      // IdSeedSelector refuses a k that differs from its id count.
      KMeans kmeans = new KMeans(3, 5, EUCLIDEAN, new IdSeedSelector("a", "c"));

      // The selector's IllegalArgumentException reaches the caller as the cause of a
      // ClusteringException.
      ClusteringException e = assertThrows(ClusteringException.class, () -> kmeans.cluster(abcde()));
      assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
  }

  @Nested
  class SeedSelectors {

    @Test
    void randomSeedsAreDistinctCopiesOfInstances() {
      List<Instance<? extends Vector>> instances = instances(0, 1, 5, 6, 20);

      List<Vector> seeds = new RandomSeedSelector(3).selectSeeds(instances, 3);

      // All five input values differ, so three distinct values mean three different instances were
      // chosen.
      assertEquals(3, new HashSet<Double>(firstComponents(seeds)).size());
      assertTrue(Arrays.asList(0.0, 1.0, 5.0, 6.0, 20.0).containsAll(firstComponents(seeds)));
      // Scaling a seed must leave the instance data unchanged, so each seed is a copy and not the
      // instance's own vector.
      seeds.get(0).scale(100);
      assertEquals(Arrays.asList(0.0, 1.0, 5.0, 6.0, 20.0), firstComponents(dataOf(instances)));
      // Asking for 6 seeds from 5 instances is refused.
      assertThrows(IllegalArgumentException.class, () -> new RandomSeedSelector(3).selectSeeds(instances, 6));
    }

    List<Vector> dataOf(List<Instance<? extends Vector>> instances) {
      List<Vector> vectors = new ArrayList<Vector>();
      for (Instance<? extends Vector> instance : instances) {
        vectors.add(instance.getData());
      }
      return vectors;
    }

    @Test
    void kMeansPlusPlusSeedsComeFromTheData() {
      List<Vector> seeds = new KMeansPlusPlusSelector(EUCLIDEAN, 3, 5).selectSeeds(instances(0, 1, 5, 6, 20), 3);

      assertEquals(3, seeds.size());
      // Every seed must be one of the input points, not a point in between.
      assertTrue(Arrays.asList(0.0, 1.0, 5.0, 6.0, 20.0).containsAll(firstComponents(seeds)));
    }

    @Test
    void labelSeedsAreTheWeightedMeansOfEachLabel() {
      Map<String, String> labels = new HashMap<String, String>();
      labels.put("p0", "low");
      labels.put("p1", "low");
      labels.put("p2", "high");
      labels.put("p3", "high");
      labels.put("p4", "high");
      WeightingFunction doubling = new WeightingFunction() {
        @Override
        public void weight(Vector vector) {
          vector.scale(2);
        }
      };

      // Two seeds are asked for, one for each of the two labels. The weighting is applied to each
      // label's mean, not to the separate points.
      List<Vector> seeds = new LabelSeedSelector(labels, doubling).selectSeeds(instances(0, 1, 5, 6, 7), 2);

      // low: (0 + 1) / 2 * 2 = 1, high: (5 + 6 + 7) / 3 * 2 = 12
      assertEquals(Arrays.asList(1.0, 12.0), firstComponents(seeds));
    }
  }

  @Nested
  class CompositeVectors {

    /**
     * Two named children, x and y, each rebuilt by its own DenseVectorFactory; the arrays must all
     * have the same length.
     */
    final CompositeVectorFactory factory = new CompositeVectorFactory(new String[] {"x", "y"},
        new VectorFactory[] {new DenseVectorFactory(), new DenseVectorFactory()}, new int[] {1, 0});

    @Test
    void newVectorRebuildsEachChildWithTheSameValues() {
      // Components read as x's values followed by y's, so base reads 1, 2, 3 at indices 0, 1, 2.
      CompositeVector base = new CompositeVector(new String[] {"x", "y"}, new Vector[] {vector(1, 2), vector(3)},
          new int[] {1, 0});

      Vector copy = factory.newVector(base);
      // Index 2 falls in the y part, so the copy reads 3 + 10 = 13 there.
      copy.add(2, 10);

      assertEquals(Arrays.asList(1.0, 2.0, 13.0), Arrays.asList(copy.get(0), copy.get(1), copy.get(2)));
      // base still reads 3 and the child objects differ, so newVector built new children instead
      // of sharing the old ones.
      assertEquals(3.0, base.get(2));
      assertNotSame(base.getChildren()[0], ((CompositeVector) copy).getChildren()[0]);
    }

    @Test
    void refusesOtherVectorsAndMismatchedArrays() {
      // A plain DenseVector is not a CompositeVector and is refused.
      assertThrows(IllegalArgumentException.class, () -> factory.newVector(vector(1)));
      // One name and one factory against an int array of length 2 is refused at construction.
      assertThrows(IllegalArgumentException.class, () -> new CompositeVectorFactory(new String[] {"x"},
          new VectorFactory[] {new DenseVectorFactory()}, new int[] {1, 0}));
    }
  }

  @Test
  void mergedMetadataHoldsAllInstancesAndTheirMean() {
    KMeansMetadata one = new KMeansMetadata(vector(0));
    one.getVectors().addAll(instances(0));
    KMeansMetadata other = new KMeansMetadata(vector(4));
    other.getVectors().addAll(instances(4, 4, 4));

    // The merged centroid is the mean of all four instances, (0 + 4 + 4 + 4) / 4 = 3, not the mean
    // of the two old centroids, (0 + 4) / 2 = 2.
    KMeansMetadata merged = new KMeansMetadataMerger().merge(Arrays.asList(one, other));

    assertEquals(4, merged.getVectors().size());
    assertEquals(3.0, merged.getCentroid().get(0));
  }

  @Test
  void theEnumeratorYieldsOneKMeansPerClusterCount() throws Exception {
    ClustererFactory<KMeans, KMeansFactoryParameters> factory = new ClustererFactory<KMeans, KMeansFactoryParameters>() {
      @Override
      public KMeans createClusterer(KMeansFactoryParameters parameters) {
        return new KMeans(parameters.getNumClusters(), 5, EUCLIDEAN, new RandomSeedSelector(1));
      }
    };
    // Cluster counts 2 to 4 inclusive give three models.
    KMeansModelEnumerator enumerator = new KMeansModelEnumerator(factory, 2, 4);

    assertEquals(3, enumerator.getModelCount());
    Iterator<Clusterer<Vector, InstanceSet<? extends Vector>, KMeansMetadata>> models = enumerator.enumerateClusteringModels();
    // Models come in ascending k, each built through the factory, and each must produce exactly k
    // clusters on the five points.
    for (int k = 2; k <= 4; k++) {
      Clusterer<Vector, InstanceSet<? extends Vector>, KMeansMetadata> model = models.next();
      assertEquals(k, ((AbstractKMeans<?>) model).getNumClusters());
      assertEquals(k, model.cluster(abcde()).getClusters().size());
    }
    assertFalse(models.hasNext());
  }

  @Nested
  class SplitAndMergeCriteria {

    @Test
    void theSplitCriterionAveragesThePairsOfTheCluster() throws Exception {
      DefaultSplitCriterion criterion = new DefaultSplitCriterion(EUCLIDEAN);

      // a=0, b=1, c=5: pairs 1, 5 and 4
      assertEquals(10.0 / 3, criterion.calculate(abcde(), new Cluster<CentroidMetadata>(ids("a", "b", "c"))), 1e-12);
      // The type follows the function: Euclidean distance is minimized, cosine similarity
      // maximized.
      assertEquals(EvaluationFunctionType.MINIMIZE, criterion.getType());
      assertEquals(EvaluationFunctionType.MAXIMIZE,
          new DefaultSplitCriterion(SimilarityFunctions.NORMALIZED_COSINE_SIMILARITY).getType());
    }

    @Test
    void theMergeCriterionScalesBySqrtOfTheSmallerSize() throws Exception {
      DefaultMergeCriterion overDistance = new DefaultMergeCriterion(new CentroidClusterDistance(EUCLIDEAN));
      DefaultMergeCriterion overSimilarity = new DefaultMergeCriterion(
          new CentroidClusterSimilarity(SimilarityFunctions.NORMALIZED_COSINE_SIMILARITY));

      // a distance is minimized and multiplied: 8 * 2; a similarity is maximized and divided: 0.6 / 2
      assertEquals(EvaluationFunctionType.MINIMIZE, overDistance.getType());
      // The sizes are 4 and 9, the smaller is 4 and its square root is 2. The centroids 0 and 8
      // are 8 apart.
      assertEquals(16.0, overDistance.calculate(abcde(), Arrays.asList(cluster(4, vector(0)), cluster(9, vector(8)))), 1e-12);
      // The cosine of (1, 0) and (0.6, 0.8) is 0.6, with the same size factor of 2.
      assertEquals(0.3, overSimilarity.calculate(abcde(), Arrays.asList(cluster(4, vector(1, 0)), cluster(9, vector(0.6, 0.8)))),
          1e-12);
      // A single cluster is refused, because the criterion compares a pair.
      assertThrows(IllegalArgumentException.class, () -> overDistance.calculate(abcde(), Arrays.asList(cluster(4, vector(0)))));
    }
  }

  @Test
  void multiplyAddAddsTheScaledComponents() {
    Vector other = vector(10, 10);
    // Other and scale must be set before forEachComponent runs, because each component i of the
    // visited vector adds scale times its value to other.
    MultiplyAddProcedure procedure = new MultiplyAddProcedure();
    procedure.setOther(other);
    procedure.setScale(3);

    vector(1, 2).forEachComponent(procedure);

    // Component 0 becomes 10 + 3 * 1 = 13 and component 1 becomes 10 + 3 * 2 = 16.
    assertEquals(Arrays.asList(13.0, 16.0), Arrays.asList(other.get(0), other.get(1)));
  }
}
