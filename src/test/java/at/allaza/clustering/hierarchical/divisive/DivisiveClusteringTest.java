/*
 * Tests TopDownHierarchicalClusterer, which splits an instance set with a k-means clusterer again
 * and again until a termination criterion accepts each cluster. The same tree over a..e is
 * expected from a single thread and from a pool of two, and the pool's threads must have ended
 * once cluster returns. Three-way k-means over four points produces a subset that cannot be split
 * further. The fault-tolerant flag decides whether that subset is kept as one leaf or makes the
 * run fail with ClusteringException.
 */
package at.allaza.clustering.hierarchical.divisive;

import static at.allaza.clustering.TestData.EUCLIDEAN;
import static at.allaza.clustering.TestData.abcde;
import static at.allaza.clustering.TestData.groups;
import static at.allaza.clustering.TestData.holding;
import static at.allaza.clustering.TestData.idSets;
import static at.allaza.clustering.TestData.points;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.Clustering;
import at.allaza.clustering.ClusteringException;
import at.allaza.clustering.hierarchical.divisive.termination.TerminationCriterion;
import at.allaza.clustering.kmeans.batch.KMeans;
import at.allaza.clustering.kmeans.batch.KMeansMetadata;
import at.allaza.clustering.kmeans.seedselection.KMeansPlusPlusSelector;
import at.allaza.clustering.kmeans.seedselection.RandomSeedSelector;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.vectorization.Vector;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DivisiveClusteringTest {

  /**
   * A cluster counts as finished once it holds at most the given number of ids, so finishedAt(2)
   * accepts pairs such as {a,b}.
   */
  static TerminationCriterion finishedAt(final int ids) {
    return new TerminationCriterion() {
      @Override
      public boolean isFinished(Cluster<?> cluster) {
        return cluster.getInstanceIds().size() <= ids;
      }
    };
  }

  static KMeans kmeansInTwo() {
    // Two-way k-means with ten iterations over k-means++ seeds, so each split divides one cluster
    // into two.
    return new KMeans(2, 10, EUCLIDEAN, new KMeansPlusPlusSelector(EUCLIDEAN, 3, 42));
  }

  /**
   * Expected result: the first split puts e, which is 14 from d, apart from a..d, and a..d then
   * splits into {a,b} and {c,d}. Both of those hold two ids, so finishedAt(2) stops there.
   */
  static void assertTree(Clustering<KMeansMetadata> clustering) {
    assertEquals(groups("a b c d", "e"), idSets(clustering.getClusters()));
    assertEquals(groups("a b", "c d"), idSets(holding(clustering, "a").getChildren()));
  }

  /** Waits a moment for each pool thread to end, and returns the names of those still alive. */
  static Set<String> livePoolThreads() throws InterruptedException {
    Set<String> names = new HashSet<String>();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Pool threads are recognised only by this name prefix.
      if (thread.getName().startsWith("Clustering - Thread")) {
        // The 5000 ms join gives a thread that is still winding down after cluster returns time to
        // end before it is counted as alive.
        thread.join(5000);
        if (thread.isAlive()) {
          names.add(thread.getName());
        }
      }
    }
    return names;
  }

  @Test
  void oneThreadSplitsUntilTheCriterionIsMet() throws Exception {
    assertTree(new TopDownHierarchicalClusterer<Vector, InstanceSet<? extends Vector>, KMeansMetadata>(kmeansInTwo(),
        finishedAt(2), false).cluster(abcde()));
  }

  @Test
  void aPoolBuildsTheSameTreeAndStops() throws Exception {
    // The trailing 2 is the only difference from the single-thread test, and the tree must come
    // out the same.
    assertTree(new TopDownHierarchicalClusterer<Vector, InstanceSet<? extends Vector>, KMeansMetadata>(kmeansInTwo(),
        finishedAt(2), false, 2).cluster(abcde()));

    // No pool thread may still be running after the clustering ends.
    assertTrue(livePoolThreads().isEmpty());
  }

  @Test
  void aFaultTolerantRunKeepsAnUnsplittableSubsetAsOneLeaf() throws Exception {
    // Three-way k-means with random seeds over four points, while finishedAt(1) asks for single-id
    // leaves. The assertions below expect exactly one two-id subset to remain unsplit.
    KMeans kmeans = new KMeans(3, 10, EUCLIDEAN, new RandomSeedSelector(7));
    InstanceSet<? extends Vector> set = points(new String[] {"a", "b", "c", "d"}, 0, 1, 10, 20);

    Clustering<KMeansMetadata> clustering = new TopDownHierarchicalClusterer<Vector, InstanceSet<? extends Vector>, KMeansMetadata>(
        kmeans, finishedAt(1), true).cluster(set);

    Set<String> all = new HashSet<String>();
    int leavesWithTwoIds = 0;
    for (Cluster<KMeansMetadata> cluster : clustering.getClusters()) {
      // Each top cluster must be a leaf, together they must cover all four ids, and exactly one of
      // them may hold two ids.
      assertTrue(cluster.isLeaf());
      all.addAll(cluster.getInstanceIds());
      leavesWithTwoIds += cluster.getInstanceIds().size() == 2 ? 1 : 0;
    }
    assertEquals(4, all.size());
    assertEquals(1, leavesWithTwoIds);
  }

  @Test
  void withoutFaultToleranceAnUnsplittableSubsetFailsTheRun() {
    KMeans kmeans = new KMeans(3, 10, EUCLIDEAN, new RandomSeedSelector(7));
    InstanceSet<? extends Vector> set = points(new String[] {"a", "b", "c", "d"}, 0, 1, 10, 20);

    // The same data and clusterer without fault tolerance must throw instead of keeping the
    // subset.
    assertThrows(ClusteringException.class, () -> new TopDownHierarchicalClusterer<Vector, InstanceSet<? extends Vector>, KMeansMetadata>(
        kmeans, finishedAt(1), false).cluster(set));
    // no iterations: both clusters come back empty, so no split is left
    assertThrows(ClusteringException.class, () -> new TopDownHierarchicalClusterer<Vector, InstanceSet<? extends Vector>, KMeansMetadata>(
        new KMeans(2, 0, EUCLIDEAN, new RandomSeedSelector(7)), finishedAt(1), false).cluster(set));
  }
}
