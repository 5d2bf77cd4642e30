package Tools;

import java.awt.Point;
import java.awt.geom.Point2D;

//Assume that the origin of image is the top left corner
//Cartesian is how we usually describe a point
//Polar is radial and theta (x and y)
//Normalize assumes that the origin is the top left of the frame
//DeNormalize assumes that the cartesian coords are already normalized
public class Polar {

  /**
   * Moves the origin to center and makes y grow upward. With center (100,100), pixel (110,90)
   * becomes (10,10).
   */
  private static Point2D.Double normalize(double x, double y, Point center) {
    return new Point2D.Double(x - center.x, center.y - y);
  }

  private static Point2D.Double deNormalize(double x, double y, Point center) {
    return new Point2D.Double(x + center.x, center.y - y);
  }

  /**
   * Returns {r, theta} with theta in [0, 2pi). For (-1,-1), atan gives pi/4, plus pi, giving
   * 5pi/4. The origin gives r 0 and theta pi/2.
   */
  private static double[] toPolar(double x, double y) {
    double th, r;
    r = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    if (x == 0.0) {
      if (y >= 0.0) {
        th = (Math.PI / 2);
      } else {
        th = -(Math.PI / 2);
      }
    } else {
      th = Math.atan(y / x);
    }
    if (x < 0.0) {
      th += Math.PI;
    }
    if (th < 0.0) {
      th += (2 * Math.PI);
    }
    return new double[] {r, th};
  }

  public static Point2D.Double toPolarIncNorm(Point cart, Point center) {
    Point2D.Double normCart = normalize(cart.x, cart.y, center);
    double[] polar = toPolar(normCart.x, normCart.y);
    return new Point2D.Double(polar[0], polar[1]);
  }

  private static double[] toCartesian(double r, double th) {
    double x = r * Math.cos(th);
    double y = r * Math.sin(th);
    return new double[] {x, y};
  }

  /**
   * polar.x is the radius and polar.y the angle.
   */
  public static Point2D.Double toCartesianIncDeNorm(Point2D.Double polar, Point center) {
    double[] cart = toCartesian(polar.x, polar.y);
    return deNormalize(cart[0], cart[1], center);
  }
}
