package com.nornelin.glassgallery.model;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Containment of the four-corner area, corners in list order as DrawView builds it. */
public class PolygonTest {

    private static Polygon polygon(float... xy) {
        Polygon.Builder builder = Polygon.Builder();
        for (int i = 0; i < xy.length; i += 2) {
            builder.addVertex(new Point(xy[i], xy[i + 1]));
        }
        return builder.build();
    }

    @Test
    public void rectangleContainsInsidePointsOnly() {
        Polygon area = polygon(160, 120, 360, 120, 360, 270, 160, 270);
        assertTrue(area.contains(new Point(260, 200)));
        assertTrue(area.contains(new Point(161.5f, 268.5f)));
        assertFalse(area.contains(new Point(100, 200)));   // left of it
        assertFalse(area.contains(new Point(260, 300)));   // below it
        assertFalse(area.contains(new Point(400, 100)));   // diagonally outside
    }

    @Test
    public void skewedAndConcaveAreasFollowTheirEdges() {
        Polygon dragged = polygon(100, 100, 300, 150, 300, 250, 100, 250);   // corner 1 dragged down
        assertTrue(dragged.contains(new Point(290, 160)));
        assertFalse(dragged.contains(new Point(290, 120)));                   // inside the bounding box, above the slanted edge

        Polygon notched = polygon(0, 0, 200, 0, 100, 100, 200, 200, 0, 200); // concave: notch on the right
        assertTrue(notched.contains(new Point(50, 100)));
        assertFalse(notched.contains(new Point(150, 100)));                   // in the notch
        assertTrue(notched.contains(new Point(150, 20)));
    }
}
