/*
 * Decides whether two quadrilaterals, each given as a flat int array of x,y pairs, overlap by more
 * than 85% of each one's own area. check asks getIntersectionPoints for the overlap polygon's
 * corners. These are the edge-edge crossings from calc_intersection plus every vertex of one shape
 * that lies inside the other, as judged by isInPolygon's ray-crossing count. VectorComparator
 * sorts those corners by angle around their mean point so that calcPolygonArea's shoelace sum can
 * measure them. All methods are static and share no state.
 */
package com.rallelix.selvyocr.idcard.util;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AreaCheck {
    private static final String TAG = "AREA_CHECK";
    /**
     * The denominator compared against this is an int, so only a denominator of exactly 0 counts
     * as parallel.
     */
    private static final double intersection_epsilon = 1E-30;

    /**
     * Shoelace sum over [x0,y0,x1,y1,...], with j trailing i so the closing edge is included; for
     * the square (0,0),(2,0),(2,2),(0,2) the terms sum to -8, giving 4. The integer halving
     * happens before abs, so an odd sum loses half a unit.
     */
    private static int calcPolygonArea(int[] points)
    {
        int area = 0;
        for (int i = 0, j = points.length / 2 - 1; i < points.length / 2; j = i++)
        {
            area += (points[2 * j] + points[2 * i]) * (points[2 * j + 1] - points[2 * i + 1]);
        }

        return Math.abs(area / 2);
    }

    /**
     * Same shoelace sum over Points, which must already be ordered around the boundary; that is
     * why getIntersectionPoints sorts them.
     */
    private static int calcPolygonArea(ArrayList<Point> points)
    {
        int area = 0;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++)
        {
            area += (points.get(j).x + points.get(i).x) * (points.get(j).y - points.get(i).y);
        }

        return Math.abs(area / 2);
    }

    /**
     * Inclusive bounding-box test. The point already lies on the infinite line through a and b, so
     * this amounts to testing that it falls within the segment.
     */
    private static boolean checkInLine(int px, int py, int ax, int ay, int bx, int by)
    {
        int minX = Math.min(ax, bx);
        int maxX = Math.max(ax, bx);

        int minY = Math.min(ay, by);
        int maxY = Math.max(ay, by);

        return (minX <= px && px <= maxX) && (minY <= py && py <= maxY);
    }

    /**
     * Test whether two lines intersect. If so, calculate the point of intersection.
     * Return value is a int[] {x,y} in the case where the two lines intersect, or null in the case where they do not intersect.
     */
    private static int[] calc_intersection(int px1, int py1, int px2, int py2,
                                           int px3, int py3, int px4, int py4)
    {
        int[] result = null;

        // Cross product of the two direction vectors; it is zero for parallel or collinear lines.
        int denom = ((px1 - px2) * (py3 - py4) - (py1 - py2) * (px3 - px4));

        // Lines are parallel.
        if (Math.abs(denom) < intersection_epsilon)
        {
            return result;
        }

        else
        {
            result = new int[2];

            // Parameter along the first segment, computed in float to avoid integer division. For
            // (0,0)-(4,0) against (2,-2)-(2,2): denom is 16 and the numerator is 8, so factor is
            // 0.5 and the point is (2,0).
            float factor = (float) ((px1 - px3) * (py3 - py4) - (py1 - py3) * (px3 - px4)) / denom;

            // The casts truncate toward zero, so the segment checks below test the rounded point.
            result[0] = (int) (px1 + factor * (px2 - px1));
            result[1] = (int) (py1 + factor * (py2 - py1));

            boolean res_a = checkInLine(result[0], result[1], px1, py1, px2, py2);
            boolean res_b = checkInLine(result[0], result[1], px3, py3, px4, py4);

            if (!res_a || !res_b)
            {
                // Not to cross
                result = null;
            }
        }

        return result;
    }

    /**
     * Orders points by descending atan2 angle around the center; equal angles compare as 0.
     */
    private static class VectorComparator implements Comparator<Point>
    {
        private Point center;

        private VectorComparator(Point center)
        {
            this.center = center;
        }

        @Override
        public int compare(Point point, Point point1)
        {
            double angle_point = Math.atan2(point.y - center.y, point.x - center.x);
            double angle_point1 = Math.atan2(point1.y - center.y, point1.x - center.x);

            if (angle_point < angle_point1)
            {
                return 1;
            }
            else if (angle_point1 < angle_point)
            {
                return -1;
            }

            return 0;
        }
    }

    /**
     * Casts a horizontal ray from x = -1000 to the query point and counts distinct crossings with
     * the polygon's edges; an odd count means inside. Edges left of x = -1000 are not seen.
     */
    private static boolean isInPolygon(int px, int py, int[] points)
    {
        Point a = new Point(-1000, py);
        Point b = new Point(px, py);

        ArrayList<Point> intersections = new ArrayList<>();

        for (int i = 0; i < points.length / 2; i++)
        {
            int[] result;

            // When the query point is vertex i or vertex i+1, the point itself is recorded.
            // Deduplication later keeps it to one entry even though two edges share that vertex.
            if ((px == points[i * 2] && py == points[i * 2 + 1]) ||
                    (points[((i + 1) * 2) % points.length] == px && points[(((i + 1) * 2) % points.length) + 1] == py))
            {
                result = new int[2];
                result[0] = px;
                result[1] = py;
            }
            else
            {
                // The modulo wraps the last vertex back to the first to close the polygon.
                result = calc_intersection(a.x, a.y, b.x, b.y,
                        points[i * 2], points[i * 2 + 1],
                        points[((i + 1) * 2) % points.length], points[(((i + 1) * 2) % points.length) + 1]);

                if (result != null)
                {
                    // A crossing exactly at the query point is dropped, so an edge passing through
                    // the query point contributes nothing.
                    if (result[0] == px && result[1] == py)
                    {
                        result = null;
                    }
                }
            }

            if (result != null)
            {
                Point item = new Point(result[0], result[1]);
                // Point.equals compares x and y, so a crossing at a vertex shared by two edges is
                // counted once.
                boolean is_find = false;
                for (Point p : intersections)
                {
                    if (item.equals(p))
                    {
                        is_find = true;
                        break;
                    }
                }

                if (!is_find)
                {
                    intersections.add(item);
                }
            }
        }

        return intersections.size() % 2 != 0;
    }

    /**
     * 2개 polygon의 교차 영역 위 꼭짓점 좌표를 얻어내는 방법
     */
    private static ArrayList<Point> getIntersectionPoints(int[] points1, int[] points2)
    {
        ArrayList<Point> points = new ArrayList<>();

        Point center = new Point(0, 0);

        for (int i = 0; i < points1.length / 2; i++)
        {
            for (int j = 0; j < points2.length / 2; j++)
            {
                int[] result = calc_intersection(
                        points1[i * 2],
                        points1[i * 2 + 1],

                        points1[((i + 1) * 2) % points1.length],
                        points1[(((i + 1) * 2) % points1.length) + 1],

                        points2[j * 2],
                        points2[j * 2 + 1],

                        points2[((j + 1) * 2) % points2.length],
                        points2[(((j + 1) * 2) % points2.length) + 1]
                );

                if (result != null)
                {
                    Point p = new Point(result[0], result[1]);
                    points.add(p);
                    center.x += p.x;
                    center.y += p.y;
                }
            }
        }

        for (int i = 0; i < points1.length / 2; i++)
        {
            Point p = new Point(points1[i * 2], points1[i * 2 + 1]);
            if (isInPolygon(p.x, p.y, points2))
            {
                points.add(p);
                center.x += p.x;
                center.y += p.y;
            }
        }

        for (int i = 0; i < points2.length / 2; i++)
        {
            Point p = new Point(points2[i * 2], points2[i * 2 + 1]);
            if (isInPolygon(p.x, p.y, points1))
            {
                points.add(p);
                center.x += p.x;
                center.y += p.y;
            }
        }

        // The guard avoids dividing by zero when the shapes do not overlap.
        if (points.size() > 0)
        {
            center.x /= points.size();
            center.y /= points.size();

            VectorComparator comp = new VectorComparator(center);
            Collections.sort(points, comp);
        }

        return points;
    }

    /**
     * Returns true only when the overlap exceeds 0.85 of both areas. For example, an overlap of
     * 8800 against old 10000 and cur 9000 gives ratios 0.88 and about 0.98, so the result is true.
     * Fewer than four overlap corners, or a null input, yields false.
     */
    public static boolean check(int[] old, int[] cur)
    {
        if (old != null && cur != null)
        {
            ArrayList<Point> points = getIntersectionPoints(old, cur);
            if (points != null && points.size() > 3)
            {

                int area = calcPolygonArea(points);

                RalleLixLog.d(TAG, String.format("IntersectionSize : %d", area));

                int oldArea = calcPolygonArea(old);
                int curArea = calcPolygonArea(cur);

                RalleLixLog.d(TAG, "Intersection 1 : " + (float) area / oldArea + ", 2 : " + (float) area / curArea);

                boolean ret = (float) area / oldArea > 0.85f && (float) area / curArea > 0.85f;

                if (!ret)
                {
                    StringBuilder oldView = new StringBuilder("Old : ");
                    StringBuilder curView = new StringBuilder(" Cur : ");
                    // Reads indexes 0 to 7 of each array, that is, four x,y vertices.
                    for (int i = 0; i < 8; i++)
                    {
                        oldView.append(old[i]);
                        oldView.append(", ");

                        curView.append(cur[i]);
                        curView.append(", ");
                    }

                    RalleLixLog.d(TAG, oldView.toString() + curView.toString());
                }

                return ret;
            }
        }
        else
        {
            RalleLixLog.e(TAG, "Point info is null");
        }

        return false;
    }
}
