/*
 * Adds scale times each visited component into other at the same index; for example, with scale 2
 * a value of 3 at index 5 adds 6 to other at index 5. setOther and setScale must be called before
 * use.
 */
package at.allaza.clustering.kmeans.streaming;

import at.allaza.vectorization.Vector;
import at.allaza.vectorization.procedures.VectorProcedure;

public class MultiplyAddProcedure implements VectorProcedure {
  
  private Vector other;
  private double scale;

  @Override
  public boolean processComponent(int index, double value) {
    other.add(index, scale * value);
    return true;
  }

  public void setOther(Vector other) {
    this.other = other;
  }
  
  public void setScale(double scale) {
    this.scale = scale;
  }
  
}
