/*
 * Extends the AWT polygon with a separate list of Point objects kept beside the vertex arrays and
 * not synced with them. Outlines can be built from arrays, a point list, a flattened path or a
 * rectangle. The resize, crop, smooth and edit methods each build a new Outline from fresh vertex
 * arrays, then copy this outline's point list into it. All of them except smooth first change this
 * outline's own list or the Point objects in it, so the old and new outlines share those Points.
 * The area is computed lazily and cached. toString and load write and read back the vertices only.
 */
package Tools;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.FlatteningPathIterator;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class Outline extends Polygon {

  /**
   * Not kept in step with the vertices: the array and point-list constructors leave it empty,
   * while the path and rectangle constructors fill it with the same vertices.
   */
  public ArrayList<Point> points;
  /**
   * Cached absolute area; -1 marks it as not computed yet, which getArea checks.
   */
  private double area;

  public Outline(int[] x, int[] y, int n) {
    super(x, y, n);
    this.points = new ArrayList<>();
    area = -1;
  }

  /**
   * Only the vertex arrays come from pts; the points list starts empty.
   */
  public Outline(ArrayList<Point> pts) {
    Polygon p = polyFromList(pts);
    updatePoly(p.xpoints, p.ypoints, p.npoints);
    points = new ArrayList<>();
    area = -1;
  }

  /**
   * Keeps only the endpoint in coords[0] and coords[1] of each segment, truncated toward zero by
   * the cast, and records it both in points and in the vertex arrays.
   */
  public Outline(FlatteningPathIterator iter) {
    points = new ArrayList<Point>();
    double[] coords = new double[6];
    while (!iter.isDone()) {
      iter.currentSegment(coords);
      int x = (int) coords[0];
      int y = (int) coords[1];
      points.add(new Point(x, y));
      iter.next();
    }
    int[] xpoints = new int[points.size()];
    int[] ypoints = new int[points.size()];
    int i = 0;
    for (Point p : points) {
      xpoints[i] = p.x;
      ypoints[i] = p.y;
      i++;
    }
    updatePoly(xpoints, ypoints, points.size());
    area = -1;
  }

  /**
   * The same four corners go in the same order into the arrays and into points: top-left,
   * bottom-left, bottom-right, top-right.
   */
  public Outline(Rectangle r) {
    int[] xpts = {r.x, r.x, r.x + r.width, r.x + r.width};
    int[] ypts = {r.y, r.y + r.height, r.y + r.height, r.y};
    updatePoly(xpts, ypts, 4);
    points = new ArrayList<>();
    points.add(new Point(r.x, r.y));
    points.add(new Point(r.x, r.y + r.height));
    points.add(new Point(r.x + r.width, r.y + r.height));
    points.add(new Point(r.x + r.width, r.y));
    area = -1;
  }

  private Polygon polyFromList(ArrayList<Point> pts) {
    int n = pts.size();
    int[] xpts = new int[n];
    int[] ypts = new int[n];
    int i = 0;
    for (Point p : pts) {
      xpts[i] = p.x;
      ypts[i] = p.y;
      i++;
    }
    return new Polygon(xpts, ypts, n);
  }

  /**
   * Averages the vertices with integer division, so (0,0),(3,0),(3,3) gives (2,1); with no
   * vertices it divides by zero and throws ArithmeticException.
   */
  public Point getCenter() {
    Point com = new Point(0, 0);
    for (int i = 0; i < npoints; i++) {
      com.x += xpoints[i];
      com.y += ypoints[i];
    }
    com.x /= npoints;
    com.y /= npoints;
    return com;
  }

  /**
   * The new vertex arrays follow the order of points, and the new list is a copy of points.
   */
  public Outline setPolyToPoints() {
    int n = points.size();
    int[] newx = new int[n];
    int[] newy = new int[n];
    for (int i = 0; i < n; i++) {
      newx[i] = points.get(i).x;
      newy[i] = points.get(i).y;
    }
    Outline result = new Outline(newx, newy, n);
    result.points.addAll(points);
    return result;
  }

  /**
   * Shoelace formula, pairing vertex 0 with the last one and then each i with i+1; each term is
   * evaluated in int before being added. Square (0,0),(0,1),(1,1),(1,0) sums to -2, halves to -1,
   * and is stored as 1.
   */
  public double calcArea() {
    double a = 0.0;
    int i, j;
    j = 0;
    for (i = npoints - 1; i >= 0; i--) {
      a += (xpoints[j] + xpoints[i]) * (ypoints[j] - ypoints[i]);
      j = i;
    }
    area = a / 2;
    if (area < 0) {
      area *= (-1);
    }
    return area;
  }

  /**
   * Only a negative cache triggers calcArea, so a computed area of 0 stays cached.
   */
  public double getArea() {
    if (area < 0) {
      return calcArea();
    }
    return area;
  }

  /**
   * Scales vertices and the Points in points by ratio, truncating toward zero: with 0.5, (5,3)
   * becomes (2,1). The Points are changed in place.
   */
  public Outline translateToResize(double ratio) {
    int n = npoints;
    int[] newx = new int[n];
    int[] newy = new int[n];
    for (int i = 0; i < n; i++) {
      newx[i] = (int) (xpoints[i] * ratio);
      newy[i] = (int) (ypoints[i] * ratio);
    }
    for (Point p : points) {
      p.x = (int) (p.x * ratio);
      p.y = (int) (p.y * ratio);
    }
    Outline result = new Outline(newx, newy, n);
    result.points.addAll(points);
    return result;
  }

  /**
   * Replaces the inherited arrays with copies of the first n entries of x and y, so both must hold
   * at least n values.
   */
  private void updatePoly(int[] x, int[] y, int n) {
    this.npoints = n;
    xpoints = new int[n];
    ypoints = new int[n];
    for (int i = 0; i < n; i++) {
      xpoints[i] = x[i];
      ypoints[i] = y[i];
    }
  }

  /**
   * Moves the box's top-left corner to the origin, shifting the Points in points in place: with
   * the box at (10,20), (15,25) becomes (5,5).
   */
  public Outline translateToCrop(Rectangle bounding) {
    Point min = new Point((int) bounding.getMinX(), (int) bounding.getMinY());
    int n = npoints;
    int[] newx = new int[n];
    int[] newy = new int[n];
    for (int i = 0; i < n; i++) {
      newx[i] = xpoints[i] - min.x;
      newy[i] = ypoints[i] - min.y;
    }
    for (Point p : points) {
      p.x -= min.x;
      p.y -= min.y;
    }
    Outline result = new Outline(newx, newy, n);
    result.points.addAll(points);
    return result;
  }

  /**
   * i is the vertex tested, j its predecessor and k its successor (wrapping), and the angle at i
   * comes from the law of cosines. A right angle is dropped and a straight run (pi) is kept. A
   * neighbour on top of the vertex gives NaN, which fails the test, so that vertex stays.
   */
  public Outline smooth() {
    Outline result = new Outline(xpoints, ypoints, npoints);
    int j = npoints - 1;
    for (int i = 0; i < result.npoints; i++) {
      int k = (i + 1) % result.npoints;
      Point p1 = new Point(result.xpoints[i], result.ypoints[i]);
      Point p2 = new Point(result.xpoints[j], result.ypoints[j]);
      Point p3 = new Point(result.xpoints[k], result.ypoints[k]);
      double dist12 = Point.distance(p1.x, p1.y, p2.x, p2.y);
      double dist13 = Point.distance(p1.x, p1.y, p3.x, p3.y);
      double dist23 = Point.distance(p2.x, p2.y, p3.x, p3.y);
      double angle = Math.acos((Math.pow(dist12, 2) + Math.pow(dist13, 2) - Math.pow(dist23, 2)) / (2 * dist12 * dist13));
      //Drop vertices whose angle is sharper than 135 degrees.
      if (angle < (3 * Math.PI / 4)) {
        result = result.removePt(p1);
        // Removal shifts later vertices down, so stepping back retests the vertex now at i,
        // keeping j as its predecessor.
        i--;
        // Vertex 0 was removed, so the new last vertex precedes the new vertex 0.
        if (i == -1) {
          j = result.npoints - 1;
        }
      } else {
        // The kept vertex i becomes the predecessor of i+1; j++ works because j was i-1 here.
        if (i < 1) {
          j = 0;
        } else {
          j++;
        }
      }
    }
    // result's list is still empty here, so it receives this outline's whole point list,
    // unaffected by the removals.
    result.points.addAll(points);
    return result;
  }

  /**
   * Every vertex at old's coordinates becomes repl, but in points only the first Point equal to
   * old is removed, and repl is appended at the end.
   */
  public Outline modPoly(Point old, Point repl) {
    points.remove(old);
    points.add(repl);
    int n = npoints;
    int[] newx = new int[n];
    int[] newy = new int[n];
    for (int i = 0; i < n; i++) {
      if (xpoints[i] == old.x && ypoints[i] == old.y) {
        newx[i] = repl.x;
        newy[i] = repl.y;
      } else {
        newx[i] = xpoints[i];
        newy[i] = ypoints[i];
      }
    }
    Outline result = new Outline(newx, newy, n);
    result.points.addAll(points);
    return result;
  }

  /**
   * The arrays are sized for exactly one match. With no match the copy overruns them and throws
   * ArrayIndexOutOfBoundsException, and with two matches the last slot stays (0,0).
   */
  public Outline removePt(Point old) {
    int n = npoints;
    int[] newx = new int[n - 1];
    int[] newy = new int[n - 1];
    int j = 0;
    for (int i = 0; i < n; i++) {
      if (xpoints[i] != old.x || ypoints[i] != old.y) {
        newx[j] = xpoints[i];
        newy[j] = ypoints[i];
        j++;
      }
    }
    points.remove(old);
    Outline result = new Outline(newx, newy, n - 1);
    result.points.addAll(points);
    return result;
  }

  /**
   * Inserts p beside its nearest vertex, on whichever neighbouring edge p sees at the larger
   * angle. In square (0,0),(10,0),(10,10),(0,10), p=(5,-1) is nearest (0,0), sees the edge to
   * (10,0) at nearly pi, and goes in at index 1. At least one vertex is needed, or index stays -1.
   */
  public Outline addPoint(Point p) {
    points.add(p);
    double min = Double.MAX_VALUE;
    int index = -1;
    for (int i = 0; i < npoints; i++) {
      double dist = Point.distance(p.x, p.y, xpoints[i], ypoints[i]);
      if (dist < min) {
        min = dist;
        index = i;
      }
    }
    int left = index - 1;
    if (left < 0) {
      left = npoints - 1;
    }
    int right = index + 1;
    if (right > npoints - 1) {
      right = 0;
    }
    Point leftPt = new Point(xpoints[left], ypoints[left]);
    Point indexPt = new Point(xpoints[index], ypoints[index]);
    Point rightPt = new Point(xpoints[right], ypoints[right]);
    double angleLeft = findMiddleAngle(leftPt, p, indexPt);
    double angleRight = findMiddleAngle(indexPt, p, rightPt);

    int togo;
    // Index puts p between left and index, right between index and right; a right wrapped to 0
    // puts p at the front, which in the ring still follows the last vertex.
    if (angleLeft > angleRight) {
      togo = index;
    } else {
      togo = right;
    }
    int newx[] = new int[npoints + 1];
    int newy[] = new int[npoints + 1];
    for (int i = 0; i < npoints + 1; i++) {
      if (i < togo) {
        newx[i] = xpoints[i];
        newy[i] = ypoints[i];
      } else if (i == togo) {
        newx[i] = p.x;
        newy[i] = p.y;
      } else {
        newx[i] = xpoints[i - 1];
        newy[i] = ypoints[i - 1];
      }
    }
    Outline result = new Outline(newx, newy, npoints + 1);
    result.points.addAll(points);
    return result;
  }

  /**
   * Returns the angle at p2. When p1-p3 is the longest side, the law of cosines gives it directly,
   * since only that angle can be obtuse. Otherwise asin via the law of sines is enough, because an
   * angle facing a shorter side is acute. Coincident points give NaN.
   */
  private double findMiddleAngle(Point p1, Point p2, Point p3) {
    double dist12 = Point.distance(p1.x, p1.y, p2.x, p2.y);
    double dist13 = Point.distance(p1.x, p1.y, p3.x, p3.y);
    double dist23 = Point.distance(p2.x, p2.y, p3.x, p3.y);
    double largestSide = Math.max(Math.max(dist12, dist13), dist23);
    double angle1, angle2, angle3;
    if (largestSide == dist13) {
      angle2 = (Math.acos((Math.pow(dist12, 2) + Math.pow(dist23, 2) - Math.pow(dist13, 2)) / (2 * dist12 * dist23)));
    } else if (largestSide == dist12) {
      angle3 = (Math.acos((Math.pow(dist23, 2) + Math.pow(dist13, 2) - Math.pow(dist12, 2)) / (2 * dist23 * dist13)));
      angle2 = (Math.asin(dist13 * Math.sin(angle3) / dist12));
    } else {
      angle1 = Math.acos((Math.pow(dist12, 2) + Math.pow(dist13, 2) - Math.pow(dist23, 2)) / (2 * dist12 * dist13));
      angle2 = Math.asin(dist13 * Math.sin(angle1) / dist23);
    }
    return angle2;
  }

  /**
   * Keeps only the last Point within factor of p on both axes, removing the other matches from
   * this list, and returns it, or null if none match.
   */
  public Point approxInPoints(Point p, double factor) {
    ArrayList<Point> equivalent = new ArrayList<>();
    for (Point outl : points) {
      if (approxEqual(p.x, outl.x, factor)
              && approxEqual(p.y, outl.y, factor)) {
        equivalent.add(outl);
      }
    }
    if (equivalent.size() != 0) {
      for (int i = 0; i < equivalent.size() - 1; i++) {
        points.remove(equivalent.get(i));
      }
      return equivalent.get(equivalent.size() - 1);
    } else {
      return null;
    }
  }

  /**
   * The bounding-box centre must lie inside. Then width must match height, and the two x offsets
   * from the top and bottom extremes to the right extreme must match. Extremes
   * (90,50),(10,50),(50,90),(50,10) give 80, 80, 40 and 40, so any factor above 0 returns true.
   */
  public boolean isCircular(double factor) {
    if (!this.contains(this.getBounds().getCenterX(), this.getBounds().getCenterY())) {
      return false;
    }
    Point maxx = new Point(0, 0);
    Point minx = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
    Point maxy = new Point(0, 0);
    Point miny = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
    for (int i = 0; i < npoints; i++) {
      Point pt = new Point(xpoints[i], ypoints[i]);
      // Each extreme gets its own copy, so the in-place shifts below never move another one.
      if (pt.x > maxx.x) {
        maxx = new Point(pt);
      }
      if (pt.x < minx.x) {
        minx = new Point(pt);
      }
      if (pt.y > maxy.y) {
        maxy = new Point(pt);
      }
      if (pt.y < miny.y) {
        miny = new Point(pt);
      }
    }
    // Shifts the extremes so the leftmost x and topmost y become 0.
    maxx = new Point(maxx.x - minx.x, maxx.y - miny.y);
    miny.x -= minx.x;
    maxy.x -= minx.x;
    minx.x = 0;
    minx.y -= miny.y;
    maxy.y -= miny.y;
    miny.y = 0;
    int horiz = maxx.x;
    int vert = maxy.y;
    int diag1 = maxx.x - maxy.x;
    int diag2 = maxx.x - miny.x;
    if (approxEqual(horiz, vert, factor) && approxEqual(diag1, diag2, factor)) {
      return true;
    }
    return false;
  }

  /**
   * Strict bounds: offset 0 never matches, and m=10, n=12, offset 2 fails because 10 is not above
   * 10.
   */
  private boolean approxEqual(int m, int n, double offset) {
    if (m < n + offset && m > n - offset) {
      return true;
    }
    return false;
  }

  /**
   * Writes each vertex as "(x y)", e.g. "(0 0)(0 10)", and leaves points out.
   */
  @Override
  public String toString() {
    String s = "";
    for (int i = 0; i < npoints; i++) {
      s = s.concat("(" + xpoints[i] + " " + ypoints[i] + ")");
    }
    return s;
  }

  /**
   * Removing ")" and splitting on "(" turns "(3 4)(5 6)" into "", "3 4" and "5 6". The empty token
   * is skipped, and every other token must be two integers split by one space, or parsing throws.
   * points starts empty.
   */
  public static Outline load(String s) {
    System.out.println("Loading Image 2!");
    s = s.replaceAll(Pattern.quote(")"), "");
    String[] tokens = s.split(Pattern.quote("("));
    Polygon p = new Polygon();
    for (int i = 0; i < tokens.length; i++) {
      if (!tokens[i].isEmpty()) {
        String[] coords = tokens[i].split(" ");
        p.addPoint(Integer.parseInt(coords[0]), Integer.parseInt(coords[1]));
      }
    }
    return new Outline(p.xpoints, p.ypoints, p.npoints);
  }
}
