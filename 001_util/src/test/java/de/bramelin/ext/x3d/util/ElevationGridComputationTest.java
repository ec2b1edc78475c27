/*
 * Checks ElevationGridComputation through its public methods. Vertices are placed from the spacing
 * and row-major heights, and the face normals of a plane are unit vectors that agree. On a 3x3
 * grid raised only at its middle point, crease normals blend neighbouring faces when the crease
 * angle is pi, keep the plain face normals when it is 0, and fall back to the face normal where a
 * cell has no neighbour.
 */
package de.bramelin.ext.x3d.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

class ElevationGridComputationTest {

    /** 3x3 grid, unit spacing, raised only at its middle point (1,1). */
    private static ElevationGridComputation bump(float creaseAngle) {
        // Heights are row-major, so index 4 is row 1, column 1 (1*3+1), the middle point.
        return new ElevationGridComputation(3, 3, 1, 1, new float[] {0, 0, 0, 0, 1, 0, 0, 0, 0}, creaseAngle);
    }

    private static void assertVec(Vector3f expected, Vector3f actual) {
        // Each component may differ by up to 1e-6, which absorbs the rounding from normalizing.
        assertTrue(expected.epsilonEquals(actual, 1e-6f), "expected " + expected + " but was " + actual);
    }

    /**
     * The normalized sum of two unit normals bisects them; the tests expect this for a crease
     * normal shared by two blended faces.
     */
    private static Vector3f blend(Vector3f a, Vector3f b) {
        Vector3f sum = new Vector3f();
        sum.add(a, b);
        sum.normalize();
        return sum;
    }

    /**
     * These output vectors are reused by several getCreaseNormal calls within one test.
     */
    private final Vector3f ul = new Vector3f(), center = new Vector3f(), top = new Vector3f(),
            lr = new Vector3f(), left = new Vector3f(), bottom = new Vector3f();

    @Test
    void vertexPlacesGridPointBySpacingAndRowMajorHeight() {
        float[] height = new float[12];
        // Index 9 in a 4-wide grid is row 2, column 1 (2*4+1), the point read below.
        height[9] = 7;
        Vector3f v = new Vector3f();
        new ElevationGridComputation(4, 3, 0.5f, 2, height, 0).getVertex(v, 1, 2);
        // Column 1 at x spacing 0.5 gives x 0.5, row 2 at z spacing 2 gives y -4 (the row runs
        // along negative y), and the height becomes z.
        assertVec(new Vector3f(0.5f, -4, 7), v);
    }

    @Test
    void faceNormalsOfTiltedGridAreUnitAndAgree() {
        // height rises by 1 per unit step in x: the plane z = x, with normal (-1,0,1)/sqrt(2)
        ElevationGridComputation grid = new ElevationGridComputation(3, 2, 1, 1, new float[] {0, 1, 2, 0, 1, 2}, 0);
        Vector3f expected = new Vector3f(-1, 0, 1);
        expected.normalize();
        // A 3x2 grid has two cells, (0,0) and (1,0); on a plane the triangles of both agree,
        // whether read in pairs or one at a time.
        grid.getNormals(ul, lr, 1, 0);
        assertVec(expected, ul);
        assertVec(expected, lr);
        Vector3f single = new Vector3f();
        grid.getULNormal(single, 0, 0);
        assertVec(expected, single);
        grid.getLRNormal(single, 0, 0);
        assertVec(expected, single);
    }

    @Test
    void creaseNormalsBlendNeighboursBelowTheAngle() {
        // With a crease angle of pi, any two neighbouring faces of the bump are blended.
        ElevationGridComputation grid = bump((float) Math.PI);
        Vector3f lrBefore = new Vector3f(), ulHere = new Vector3f(), lrHere = new Vector3f();
        grid.getLRNormal(lrBefore, 0, 0);
        grid.getNormals(ulHere, lrHere, 1, 1);

        grid.getCreaseNormal(ul, center, top, lr, left, bottom, 1, 1);
        // The upper-left crease of cell (1,1) is expected to blend cell (0,0)'s lower-right face
        // with its own upper-left face.
        assertVec(blend(lrBefore, ulHere), ul);
        assertVec(blend(ulHere, lrHere), center);
        assertVec(center, top);
        assertVec(center, left);
        assertVec(center, bottom);

        // Seen from cell (0,0), its lower-right crease takes the same blended value, so both cells
        // agree on the shared normal.
        grid.getCreaseNormal(ul, center, top, lr, left, bottom, 0, 0);
        assertVec(blend(lrBefore, ulHere), lr);
    }

    @Test
    void creaseNormalsKeepFaceNormalsAboveTheAngle() {
        // With a crease angle of 0, the bump's tilted faces stay unblended; center and top take
        // the upper-left face, and left and bottom the lower-right one.
        ElevationGridComputation grid = bump(0);
        Vector3f ulHere = new Vector3f(), lrHere = new Vector3f();
        grid.getNormals(ulHere, lrHere, 1, 1);
        grid.getCreaseNormal(ul, center, top, lr, left, bottom, 1, 1);
        assertVec(ulHere, ul);
        assertVec(lrHere, lr);
        assertVec(ulHere, center);
        assertVec(ulHere, top);
        assertVec(lrHere, left);
        assertVec(lrHere, bottom);
    }

    @Test
    void creaseNormalsAtFirstRowColumnAndLastCellHaveNoNeighbour() {
        ElevationGridComputation grid = bump((float) Math.PI);
        Vector3f face = new Vector3f();
        // Cell (0,0) has no earlier lower-right face, so its upper-left crease is the plain face
        // normal.
        grid.getCreaseNormal(ul, center, top, lr, left, bottom, 0, 0);
        grid.getULNormal(face, 0, 0);
        assertVec(face, ul);
        grid.getCreaseNormal(ul, center, top, lr, left, bottom, 1, 1);
        grid.getLRNormal(face, 1, 1);
        assertVec(face, lr);
        // A unit normal with z 1 is level, and only the middle point is raised, so this last
        // triangle does not touch (1,1).
        assertEquals(1, face.z, 1e-6f);
    }
}
