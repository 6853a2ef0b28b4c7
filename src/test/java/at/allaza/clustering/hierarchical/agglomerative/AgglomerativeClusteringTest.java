/*
 * Tests three hierarchical agglomerative clusterers on the five one-dimensional points a=0, b=1,
 * c=5, d=6, e=20 from TestData, using Euclidean distance and a single-link rule defined here. Each
 * test builds a clusterer from a target cluster count, a distance threshold, the distance and the
 * linkage, then runs cluster. It compares the id sets of the top clusters with expected groupings,
 * and sometimes also the children of the cluster that holds a.
 */
package at.allaza.clustering.hierarchical.agglomerative;

import static at.allaza.clustering.TestData.EUCLIDEAN;
import static at.allaza.clustering.TestData.abcde;
import static at.allaza.clustering.TestData.groups;
import static at.allaza.clustering.TestData.holding;
import static at.allaza.clustering.TestData.idSets;
import static at.allaza.clustering.TestData.points;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.allaza.clustering.Clustering;
import at.allaza.clustering.kmeans.batch.KMeans;
import at.allaza.clustering.kmeans.seedselection.IdSeedSelector;
import at.allaza.vectorization.Vector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AgglomerativeClusteringTest {

  /** Single link, as a caller would write it. */
  static final ClusterSimilarity SINGLE_LINK = new ClusterSimilarity() {
    // Single link: the distance from cluster k to the merge of i and j is the smaller of its two
    // old distances, so distanceIJ and the three sizes play no part.
    @Override
    public double calculate(double distanceKI, double distanceKJ, double distanceIJ, int sizeI, int sizeJ, int sizeK) {
      return Math.min(distanceKI, distanceKJ);
    }
  };

  /**
   * With an infinite threshold, only the cluster count stops the merging.
   */
  static final double NO_THRESHOLD = Double.POSITIVE_INFINITY;

  @Test
  void inMemoryHacMergesTheClosestClustersFirst() throws Exception {
    // Single link merges a-b and c-d at distance 1, then {a,b} with {c,d} at 4 (b to c). That
    // leaves two clusters, because e is 14 from d.
    Clustering<HacMetadata> clustering = new InMemoryHac<Vector>(2, NO_THRESHOLD, EUCLIDEAN, SINGLE_LINK).cluster(abcde());

    assertEquals(groups("a b c d", "e"), idSets(clustering.getClusters()));
    // The {a,b,c,d} cluster keeps the two halves it was merged from as its children.
    assertEquals(groups("a b", "c d"), idSets(holding(clustering, "a").getChildren()));
  }

  @Test
  void inMemoryHacStopsAboveTheThresholdAndMergesAtIt() throws Exception {
    // With threshold 2 the merges at 1 happen but the one at 4 does not, so three clusters remain
    // even though only one was asked for.
    assertEquals(groups("a b", "c d", "e"),
        idSets(new InMemoryHac<Vector>(1, 2, EUCLIDEAN, SINGLE_LINK).cluster(abcde()).getClusters()));
    // Threshold 4 equals the distance of the {a,b}-{c,d} merge, and that merge still happens, so
    // InMemoryHac merges at exactly the threshold.
    assertEquals(groups("a b c d", "e"),
        idSets(new InMemoryHac<Vector>(1, 4, EUCLIDEAN, SINGLE_LINK).cluster(abcde()).getClusters()));
  }

  @Test
  void inMemoryHacClampsNumClustersAndTakesEmptyInput() throws Exception {
    // A count of 0 ends the same way as a count of 1, with every id in one cluster.
    assertEquals(groups("a b c d e"),
        idSets(new InMemoryHac<Vector>(0, NO_THRESHOLD, EUCLIDEAN, SINGLE_LINK).cluster(abcde()).getClusters()));
    // A count above the five instances leaves each instance in a cluster of its own.
    assertEquals(5, new InMemoryHac<Vector>(50, NO_THRESHOLD, EUCLIDEAN, SINGLE_LINK).cluster(abcde()).getClusters().size());
    // An empty instance set gives an empty clustering rather than an exception.
    assertTrue(new InMemoryHac<Vector>(2, NO_THRESHOLD, EUCLIDEAN, SINGLE_LINK).cluster(points(new String[0]))
        .getClusters().isEmpty());
  }

  @Test
  void inMemoryHacHandsTheLinkageTheDistanceOfTheMergedPair() throws Exception {
    final Set<Double> distancesIJ = new HashSet<Double>();
    ClusterSimilarity recordingLinkage = new ClusterSimilarity() {
      @Override
      public double calculate(double distanceKI, double distanceKJ, double distanceIJ, int sizeI, int sizeJ, int sizeK) {
        // A Set is used, so repeated merges at the same distance are recorded once.
        distancesIJ.add(distanceIJ);
        return Math.min(distanceKI, distanceKJ);
      }
    };

    // Reaching two clusters takes merges at 1, 1 and 4, so the set must hold exactly 1.0 and 4.0.
    new InMemoryHac<Vector>(2, NO_THRESHOLD, EUCLIDEAN, recordingLinkage).cluster(abcde());

    // a-b and c-d are 1 apart, {a,b} and {c,d} 4.
    assertEquals(new HashSet<Double>(Arrays.asList(1.0, 4.0)), distancesIJ);
  }

  @Test
  void mstLinkageHacMergesBelowTheThresholdOnly() throws Exception {
    // For MstLinkageHac a threshold of 4.5 allows the merge at 4, while 4 (next assertion) blocks
    // it, so this class needs the distance to be strictly below the threshold.
    assertEquals(groups("a b c d", "e"),
        idSets(new MstLinkageHac<Vector>(1, 4.5, EUCLIDEAN, SINGLE_LINK).cluster(abcde()).getClusters()));
    assertEquals(groups("a b", "c d", "e"),
        idSets(new MstLinkageHac<Vector>(1, 4, EUCLIDEAN, SINGLE_LINK).cluster(abcde()).getClusters()));
  }

  @Test
  void mstLinkageHacStopsAtNumClusters() throws Exception {
    // Same expected tree as the InMemoryHac run with two clusters.
    Clustering<HacMetadata> clustering = new MstLinkageHac<Vector>(2, NO_THRESHOLD, EUCLIDEAN, SINGLE_LINK).cluster(abcde());

    assertEquals(groups("a b c d", "e"), idSets(clustering.getClusters()));
    assertEquals(groups("a b", "c d"), idSets(holding(clustering, "a").getChildren()));
  }

  @Test
  void samplingHacClustersCentroidsAndReturnsDocuments() throws Exception {
    // Seeds a, c and e give the k-means groups {a,b}, {c,d} and {e}. SamplingHac must still report
    // the original instance ids in a tree shaped like the other clusterers'.
    KMeans kmeans = new KMeans(3, 5, EUCLIDEAN, new IdSeedSelector("a", "c", "e"));

    Clustering<HacMetadata> clustering = new SamplingHac(2, NO_THRESHOLD, EUCLIDEAN, SINGLE_LINK, kmeans).cluster(abcde());

    assertEquals(groups("a b c d", "e"), idSets(clustering.getClusters()));
    assertEquals(groups("a b", "c d"), idSets(holding(clustering, "a").getChildren()));
  }
}
