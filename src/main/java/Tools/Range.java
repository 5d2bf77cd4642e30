/*
 * Holds an interval of doubles whose containment excludes both ends, and tests whether two
 * intervals overlap and whether a list of them covers a given one with small gaps allowed.
 */
package Tools;

import java.util.ArrayList;

public class Range {

  private double start, end;

  public Range(double s, double e) {
    this.start = s;
    this.end = e;
  }

  /**
   * Both ends are outside: for (0,5), neither 0 nor 5 counts.
   */
  public boolean contains(double d) {
    if (d < end && d > start) {
      return true;
    }
    return false;
  }

  public static boolean overlap(Range r1, Range r2) {
    // Containment is strict, so ranges with the same start, identical ones included, need their
    // own test.
    return r1.start == r2.start || r1.contains(r2.start) || r1.contains(r2.end) || r2.contains(r1.start);
  }

  /**
   * A cursor starts at r.start, takes the first unused overlapping range whose fudge-widened span
   * holds it, and jumps to that widened end until one reaches r.end. With r [0,10], [0,6] and
   * [5,10], fudge 0: 0, then 6, then true.
   */
  public static boolean cover(Range r, ArrayList<Range> rList, double fudge) {
    ArrayList<Range> overlapping = new ArrayList<>();
    for (Range r2 : rList) {
      if (Range.overlap(r2, r)) {
        overlapping.add(r2);
      }
    }
    double a = r.start;
    Range found = null;
    do {
      found = null;
      for (Range r2 : overlapping) {
        if (r2.start - fudge <= a && r2.end + fudge >= a) {
          if (r2.end + fudge >= r.end) {
            return true;
          } else {
            a = r2.end + fudge;
            found = r2;
            break;
          }
        }
      }
      if (found != null) {
        overlapping.remove(found);
      }
    } while (found != null);
    return false;
  }
  
  public double size() {
    return end - start;
  }
  
  @Override
  public String toString() {
    return "[" + start + ", " + end + "]";
  }
}
