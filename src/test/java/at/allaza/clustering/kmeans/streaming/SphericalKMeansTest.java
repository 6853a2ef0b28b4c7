/*
 * Tests the streaming spherical k-means variants on two-dimensional unit vectors placed in tight
 * groups of three around the angles 0, pi/2 and pi. Each test checks that the clusters match the
 * groups and that every centroid has length 1 and points toward its group. The online variant is
 * seeded either from the first instances in input order or through an id seed selector, and some
 * constructor arguments are refused. The growing variant must reach three clusters.
 */
package at.allaza.clustering.kmeans.streaming;

import static at.allaza.clustering.TestData.groups;
import static at.allaza.clustering.TestData.idSets;
import static at.allaza.clustering.TestData.vector;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.Clustering;
import at.allaza.clustering.kmeans.seedselection.IdSeedSelector;
import at.allaza.clustering.metadata.CentroidMetadata;
import at.allaza.featureengineering.DefaultInstanceSet;
import at.allaza.featureengineering.Instance;
import at.allaza.storage.utils.InMemoryStorage;
import at.allaza.vectorization.Vector;
import at.allaza.vectorization.relatedness.SimilarityFunctions;

import org.junit.jupiter.api.Test;

class SphericalKMeansTest {

  /** The unit vector at the given angle, in radians. */
  static Vector unit(double angle) {
    // cos and sin of the same angle give a vector of length 1 for any angle.
    return vector(Math.cos(angle), Math.sin(angle));
  }

  static final Vector X = unit(0);
  static final Vector Y = unit(Math.PI / 2);
  static final Vector Z = unit(Math.PI);

  /** Ids x1..x3 lie near X, y1..y3 near Y and z1..z3 near Z; each name is added in the given order. */
  static DefaultInstanceSet<Vector> points(String... names) {
    DefaultInstanceSet<Vector> set = new DefaultInstanceSet<Vector>(Vector.class, new InMemoryStorage());
    for (String name : names) {
      // The second character shifts the angle by 0.1 * (2 - digit), so x1 lies at +0.1, x2 at 0
      // and x3 at -0.1. Members of a group are 0.1 rad apart, while the groups are about 1.57 rad
      // apart.
      double base = name.charAt(0) == 'x' ? 0 : name.charAt(0) == 'y' ? Math.PI / 2 : Math.PI;
      set.addInstance(new Instance<Vector>(name, unit(base - 0.1 * (name.charAt(1) - '2'))));
    }
    return set;
  }

  /** Each cluster's centroid has length 1 and points at the group of its first id. */
  static void assertUnitCentroidsTowardTheirGroups(Clustering<? extends CentroidMetadata> clustering) {
    for (Cluster<? extends CentroidMetadata> cluster : clustering.getClusters()) {
      Vector centroid = cluster.getMetadata().getCentroid();
      // The group is read from whichever id the set yields first, which is enough only because
      // each cluster is expected to hold a single group.
      char group = cluster.getInstanceIds().iterator().next().charAt(0);
      Vector direction = group == 'x' ? X : group == 'y' ? Y : Z;
      assertEquals(1.0, SimilarityFunctions.NORMALIZED_COSINE_SIMILARITY.calculate(centroid, centroid), 1e-9);
      // A cosine above 0.95 keeps the centroid within about 18 degrees of its group's direction.
      assertTrue(SimilarityFunctions.NORMALIZED_COSINE_SIMILARITY.calculate(centroid, direction) > 0.95);
    }
  }

  @Test
  void onlineSeedsFromTheFirstInstancesAndSplitsTheGroups() throws Exception {
    // x1 and y1 are the first two instances and lie in different groups, so seeding from the first
    // instances starts one centroid in each group.
    Clustering<EfficientOnlineSphericalKMeansMetadata> clustering = new EfficientOnlineSphericalKMeans(2, 3, 0.5)
        .cluster(points("x1", "y1", "x2", "y2", "x3", "y3"));

    assertEquals(groups("x1 x2 x3", "y1 y2 y3"), idSets(clustering.getClusters()));
    assertUnitCentroidsTowardTheirGroups(clustering);
    // A third argument of 1.5 is refused where 0.5 is accepted, and a first argument of 1 is
    // refused where 2 is accepted.
    assertThrows(IllegalArgumentException.class, () -> new EfficientOnlineSphericalKMeans(2, 3, 1.5));
    assertThrows(IllegalArgumentException.class, () -> new EfficientOnlineSphericalKMeans(1, 3, 0.5));
  }

  @Test
  void onlineSeedsFromASeedSelector() throws Exception {
    // The input lists all x points before any y point, so only the id selector gives y1 a seed.
    Clustering<EfficientOnlineSphericalKMeansMetadata> clustering = new EfficientOnlineSphericalKMeans(2, 3, 0.5,
        new IdSeedSelector("x1", "y1")).cluster(points("x1", "x2", "x3", "y1", "y2", "y3"));

    assertEquals(groups("x1 x2 x3", "y1 y2 y3"), idSets(clustering.getClusters()));
    assertUnitCentroidsTowardTheirGroups(clustering);
  }

  @Test
  void growingSplitsTheMostDispersedClusterUntilNumClusters() throws Exception {
    // The points are mixed across groups, and the growing variant must reach three clusters, one
    // per group.
    Clustering<EfficientGrowingSphericalKMeansMetadata> clustering = new EfficientGrowingSphericalKMeans(3, 1, 0.5)
        .cluster(points("x1", "y1", "x2", "x3", "y2", "y3", "z1", "z2", "z3"));

    assertEquals(groups("x1 x2 x3", "y1 y2 y3", "z1 z2 z3"), idSets(clustering.getClusters()));
    assertUnitCentroidsTowardTheirGroups(clustering);
  }
}
