package at.allaza.clustering;

import at.allaza.featureengineering.DefaultInstanceSet;
import at.allaza.featureengineering.Instance;
import at.allaza.featureengineering.functions.DistanceFunction;
import at.allaza.storage.utils.InMemoryStorage;
import at.allaza.vectorization.Vector;
import at.allaza.vectorization.relatedness.SimilarityFunctions;
import at.allaza.vectorization.vectors.DenseVector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Data and caller-supplied parts shared by the tests.
 */
public class TestData {

  /** Euclidean distance, as a caller would write it. */
  public static final DistanceFunction<Vector> EUCLIDEAN = new DistanceFunction<Vector>() {
    @Override
    public double calculate(Vector a, Vector b) {
      Vector difference = a.copy();
      difference.scale(-1);
      difference.add(b);
      return Math.sqrt(SimilarityFunctions.NORMALIZED_COSINE_SIMILARITY.calculate(difference, difference));
    }
  };

  public static Vector vector(double... values) {
    return new DenseVector(values);
  }

  /** One-dimensional points, id i at xs[i]. */
  public static DefaultInstanceSet<Vector> points(String[] ids, double... xs) {
    DefaultInstanceSet<Vector> set = new DefaultInstanceSet<Vector>(Vector.class, new InMemoryStorage());
    for (int i = 0; i < ids.length; i++) {
      set.addInstance(new Instance<Vector>(ids[i], vector(xs[i])));
    }
    return set;
  }

  /** a=0, b=1, c=5, d=6, e=20. */
  public static DefaultInstanceSet<Vector> abcde() {
    return points(new String[] {"a", "b", "c", "d", "e"}, 0, 1, 5, 6, 20);
  }

  public static Set<String> ids(String... ids) {
    return new HashSet<String>(Arrays.asList(ids));
  }

  /** The id sets of the given clusters, in any order. */
  public static Set<Set<String>> idSets(Iterable<? extends Cluster<?>> clusters) {
    Set<Set<String>> result = new HashSet<Set<String>>();
    for (Cluster<?> cluster : clusters) {
      result.add(cluster.getInstanceIds());
    }
    return result;
  }

  /** The top cluster that holds the id. */
  public static <M extends ClusterMetadata> Cluster<M> holding(Clustering<M> clustering, String id) {
    for (Cluster<M> cluster : clustering.getClusters()) {
      if (cluster.getInstanceIds().contains(id)) {
        return cluster;
      }
    }
    throw new AssertionError("no cluster holds " + id);
  }

  /** Id sets written as space-separated ids, such as groups("a b", "c"). */
  public static Set<Set<String>> groups(String... groups) {
    Set<Set<String>> result = new HashSet<Set<String>>();
    for (String group : groups) {
      result.add(ids(group.split(" ")));
    }
    return result;
  }
}
