/*
 * Static helpers over android.opengl.Matrix for 4x4 column-major float matrices stored at an
 * offset in a float array, where entry (row r, column c) sits at offset + 4c + r and the
 * translation is at 12..14. Transforms are composed on the left (m becomes T * m) or on the right
 * (m becomes m * T). Most composing methods build T in temp[0..15], copy m into temp[16..31] and
 * let multiplyMM write the product back into m. Because temp is one shared static array, calls
 * must not overlap across threads. The "Only" variants change just the rotation or just the
 * translation part and leave the rest of m as it was.
 */
package software.alralor.mastermagnifier1;

import android.opengl.Matrix;
import android.util.Log;

public class Matrix4 extends Matrix {
    /**
     * Scratch space: the transform goes in 0..15 and a copy of the target matrix in 16..31.
     */
    static float[] temp = new float[32];
    /*
        Prints matrix to the log, one row per line.
     */
    public static void LogM(float[] m, int off){
        // Column-major storage means stepping by 4 walks along a row, so each line prints one
        // matrix row.
        Log.d("Hejsan", m[off + 0] + " " + m[off + 4] + " " + m[off + 8] + " " + m[off + 12]);
        Log.d("Hejsan", m[off + 1] + " " + m[off + 5] + " " + m[off + 9] + " " + m[off + 13]);
        Log.d("Hejsan", m[off + 2] + " " + m[off + 6] + " " + m[off + 10] + " " + m[off + 14]);
        Log.d("Hejsan", m[off + 3] + " " + m[off + 7] + " " + m[off + 11] + " " + m[off + 15]);
    }
    /*
        A convenience static method to make it easy to input row major data;
        it is stored column major into m at the given offset.
     */
    public static void assignM(float[] m, int offset,
                               float m00, float m01, float m02, float m03,
                               float m10, float m11, float m12, float m13,
                               float m20, float m21, float m22, float m23,
                               float m30, float m31, float m32, float m33){
        m[offset + 0] =  m00;
        m[offset + 1] =  m10;
        m[offset + 2] =  m20;
        m[offset + 3] =  m30;

        m[offset + 4] =  m01;
        m[offset + 5] =  m11;
        m[offset + 6] =  m21;
        m[offset + 7] =  m31;

        m[offset + 8] =  m02;
        m[offset + 9] =  m12;
        m[offset + 10] = m22;
        m[offset + 11] = m32;

        m[offset + 12] = m03;
        m[offset + 13] = m13;
        m[offset + 14] = m23;
        m[offset + 15] = m33;
    }
    /*
        Copies the 16 values of matrix n into matrix m.
     */
    public static void assignMM(float[] m, int offset, float [] n, int nOffset){
        for (int i=0; i < 16; i++) m[i+offset] = n[i+nOffset];
    }
    /*
        Multiplies the matrix from the left by a rotation.
     */
    public static void leftRotateM(float[] m, int offset, float angle, float x, float y, float z) {
        // A zero angle or a zero axis leaves m unchanged.
        if (angle!=0 && (x!=0 || y!=0 || z!=0)) {
            Matrix.setRotateM(temp, 0, angle, x, y, z);
            assignMM(temp, 16, m, offset);
            // Left operand is the rotation, right operand the copy of m, so m becomes R * m;
            // copying m first keeps the inputs apart from the output array.
            Matrix.multiplyMM(m, offset, temp, 0, temp, 16);
        }
    }
    public static void leftRotateM(float[] m, int offset, float x, float y, float z) {
        // The vector's length is used as the angle in degrees: (0, 0, 90) rotates 90 degrees about
        // z, and (3, 4, 0) rotates 5 degrees about that axis.
        float ang = (float) Math.sqrt(x*x + y*y +z*z);
        leftRotateM(m, offset, ang, x, y, z);
    }
    public static void leftRotateOnlyM(float[] m, int offset, float x, float y, float z) {
        // Left-multiplying by a rotation also rotates the translation column, so it is saved here
        // and put back afterwards; only the rotational part changes.
        float trans0  = m[12 + offset];
        float trans1  = m[13 + offset];
        float trans2  = m[14 + offset];
        leftRotateM(m, offset, x, y, z);
        m[12 + offset] = trans0;
        m[13 + offset] = trans1;
        m[14 + offset] = trans2;
    }
    public static void leftRotateOnlyM(float[] m, int offset, float angle, float x, float y, float z) {
        float trans0  = m[12 + offset];
        float trans1  = m[13 + offset];
        float trans2  = m[14 + offset];
        leftRotateM(m, offset, angle, x, y, z);
        m[12 + offset] = trans0;
        m[13 + offset] = trans1;
        m[14 + offset] = trans2;
    }
    /**
     * Replaces m with a rotation built from the vector, keeping its translation; a zero vector
     * gives the identity rotation.
     */
    public static void setRotateM(float[] m, int offset, float x, float y, float z) {
        float ang = (float) Math.sqrt(x*x + y*y +z*z);
            float trans0 = m[12 + offset];
            float trans1 = m[13 + offset];
            float trans2 = m[14 + offset];
            if (ang != 0) setRotateM(m, offset, ang, x, y, z);
            else setIdentityM(m, offset);
            m[12 + offset] = trans0;
            m[13 + offset] = trans1;
            m[14 + offset] = trans2;
    }
    public static void setRotateOnlyM(float[] m, int offset, float x, float y, float z) {
        float trans0  = m[12 + offset];
        float trans1  = m[13 + offset];
        float trans2  = m[14 + offset];
        setRotateM(m, offset, x, y, z);
        m[12 + offset] = trans0;
        m[13 + offset] = trans1;
        m[14 + offset] = trans2;
    }
    /**
     * Matrix.setRotateM overwrites all 16 entries, so the translation is saved and restored around
     * it.
     */
    public static void setRotateOnlyM(float[] m, int offset, float angle, float x, float y, float z) {
        float trans0  = m[12 + offset];
        float trans1  = m[13 + offset];
        float trans2  = m[14 + offset];
        setRotateM(m, offset, angle, x, y, z);
        m[12 + offset] = trans0;
        m[13 + offset] = trans1;
        m[14 + offset] = trans2;
    }
    public static void rightRotateM(float[] m, int offset, float angle, float x, float y, float z) {
        if (angle != 0 && (x != 0 || y != 0 || z != 0)) {
            Matrix.setRotateM(temp, 0, angle, x, y, z);
            assignMM(temp, 16, m, offset);
            // Right operand is the rotation, so m becomes m * R; the rotation acts in m's own
            // axes, and m's translation column stays as it was because R has no translation.
            Matrix.multiplyMM(m, offset, temp, 16, temp, 0);
        }
    }
    public static void rightRotateM(float[] m, int offset, float x, float y, float z) {
        float ang = (float) Math.sqrt(x*x + y*y +z*z);
        rightRotateM(m, offset, ang, x, y, z);
    }
    /**
     * m becomes m * T, so the new translation is m applied to (x, y, z, 1), a move along m's own
     * axes.
     */
    public static void rightTranslateM(float[] m, int offset, float x, float y, float z) {
        Matrix.setIdentityM(temp, 0);
        Matrix.translateM(temp, 0, x, y, z);
        assignMM(temp, 16, m, offset);
        Matrix.multiplyMM(m, offset, temp, 16, temp, 0);
    }
    /**
     * m becomes T * m; for an affine m whose last row is (0, 0, 0, 1) this adds (x, y, z) to the
     * translation in world axes.
     */
    public static void leftTranslateM(float[] m, int offset, float x, float y, float z) {
        Matrix.setIdentityM(temp, 0);
        Matrix.translateM(temp, 0, x, y, z);
        assignMM(temp, 16, m, offset);
        Matrix.multiplyMM(m, offset, temp, 0, temp, 16);
    }
    /**
     * Resets m to a pure translation; any previous rotation or scale is discarded.
     */
    public static void setTranslateM(float[] m, int offset, float x, float y, float z) {
        Matrix.setIdentityM(m, offset);
        Matrix.translateM(m, offset, x, y, z);
    }
    public static void setRandomRotateM(float[] m, int offset){
        float alpha = (float) (Math.random() * 2 * Math.PI);
        float phi   = (float) (Math.random() * 2 * Math.PI);
        // Taking acos of a uniform value in [-1, 1] makes cos(theta) uniform, so the first column
        // (st*cp, st*sp, ct) is a uniformly random unit direction; alpha then spins the other two
        // columns about it.
        float theta = (float) Math.acos(2 * Math.random() - 1);
        float ca = (float) Math.cos(alpha);
        float sa = (float) Math.sin(alpha);
        float cp = (float) Math.cos(phi);
        float sp = (float) Math.sin(phi);
        float ct = (float) Math.cos(theta);
        float st = (float) Math.sin(theta);
        m[0 + offset] = st*cp;
        m[1 + offset] = st*sp;
        m[2 + offset] = ct;
        m[3 + offset] = 0;

        // The second and third columns are cos/sin mixes of two unit vectors orthogonal to the
        // first column, so the three are orthonormal with determinant +1; theta = 90, phi = 0,
        // alpha = 0 gives columns (1,0,0), (0,0,-1), (0,1,0).
        m[4 + offset] = ca*ct*cp + sa*sp;
        m[5 + offset] = ca*ct*sp - sa*cp;
        m[6 + offset] = -ca*st;
        m[7 + offset] = 0;

        m[8 + offset] = sa*ct*cp - ca*sp;
        m[9 + offset] = sa*ct*sp + ca*cp;
        m[10 + offset] = -sa*st;
        m[11 + offset] = 0;

        m[12 + offset] = 0;
        m[13 + offset] = 0;
        m[14 + offset] = 0;
        m[15 + offset] = 1;
    }
    /**
     * Same random rotation, but the last row and the translation column (indices 3, 7, 11 and
     * 12..15) are left untouched.
     */
    public static void setRandomRotateOnlyM(float[] m, int offset){
        float alpha = (float) (Math.random() * 2 * Math.PI);
        float phi   = (float) (Math.random() * 2 * Math.PI);
        float theta = (float) Math.acos(2 * Math.random() - 1);
        float ca = (float) Math.cos(alpha);
        float sa = (float) Math.sin(alpha);
        float cp = (float) Math.cos(phi);
        float sp = (float) Math.sin(phi);
        float ct = (float) Math.cos(theta);
        float st = (float) Math.sin(theta);
        m[0 + offset] = st*cp;
        m[1 + offset] = st*sp;
        m[2 + offset] = ct;

        m[4 + offset] = ca*ct*cp + sa*sp;
        m[5 + offset] = ca*ct*sp - sa*cp;
        m[6 + offset] = -ca*st;

        m[8 + offset] = sa*ct*cp - ca*sp;
        m[9 + offset] = sa*ct*sp + ca*cp;
        m[10 + offset] = -sa*st;
    }
    public static void leftRandomRotateM(float[] m, int offset) {
        setRandomRotateM(temp, 0);
        assignMM(temp, 16, m, offset);
        // m becomes a fresh random rotation times m, rotating its translation too.
        Matrix.multiplyMM(m, offset, temp, 0, temp, 16);
    }
    public static void rightRandomRotateM(float[] m, int offset) {
        setRandomRotateM(temp, 0);
        assignMM(temp, 16, m, offset);
        // m becomes m times a fresh random rotation, applied in m's own axes.
        Matrix.multiplyMM(m, offset, temp, 16, temp, 0);
    }
    /**
     * Identity plus a translation drawn per axis; Math.random is in [0, 1), so each value lies in
     * [min, max).
     */
    public static void setRandomTranslateM(float[] m, int offset, float minX, float maxX, float minY, float maxY, float minZ, float maxZ){
        m[0 + offset] = 1.0f;
        m[1 + offset] = 0;
        m[2 + offset] = 0;
        m[3 + offset] = 0;

        m[4 + offset] = 0;
        m[5 + offset] = 1.0f;
        m[6 + offset] = 0;
        m[7 + offset] = 0;

        m[8 + offset] = 0;
        m[9 + offset] = 0;
        m[10 + offset] = 1.0f;
        m[11 + offset] = 0;

        m[12 + offset] = (float) Math.random()*(maxX-minX) + minX;
        m[13 + offset] = (float) Math.random()*(maxY-minY) + minY;
        m[14 + offset] = (float) Math.random()*(maxZ-minZ) + minZ;
        m[15 + offset] = 1.0f;
    }
    public static void setRandomTranslateCenterM(float[] m, int offset, float minX, float maxX, float minY, float maxY, float minZ, float maxZ, float p, float d){
        m[0 + offset] = 1.0f;
        m[1 + offset] = 0;
        m[2 + offset] = 0;
        m[3 + offset] = 0;

        m[4 + offset] = 0;
        m[5 + offset] = 1.0f;
        m[6 + offset] = 0;
        m[7 + offset] = 0;

        m[8 + offset] = 0;
        m[9 + offset] = 0;
        m[10 + offset] = 1.0f;
        m[11 + offset] = 0;

        // One draw picks the mode for all three axes: above p every axis is uniform over its full
        // range; otherwise each lies in a central band d wide in range fractions. With min 0, max
        // 10 and d 0.2 the central band is 4 to 6.
        float rand = (float) Math.random();
        float randX = rand > p ? (float) Math.random() : 0.5f + ((float) (Math.random() - 0.5)) * d;
        float randY = rand > p ? (float) Math.random() : 0.5f + ((float) (Math.random() - 0.5)) * d;
        float randZ = rand > p ? (float) Math.random() : 0.5f + ((float) (Math.random() - 0.5)) * d;
        m[12 + offset] = randX*(maxX-minX) + minX;
        m[13 + offset] = randY*(maxY-minY) + minY;
        m[14 + offset] = randZ*(maxZ-minZ) + minZ;
        m[15 + offset] = 1.0f;
    }
    public static void setRandomTranslateOnlyM(float[] m, int offset, float minX, float maxX, float minY, float maxY, float minZ, float maxZ){
        // Only the translation column is overwritten; rotation and scale entries are kept.
        m[12 + offset] = (float) Math.random()*(maxX-minX) + minX;
        m[13 + offset] = (float) Math.random()*(maxY-minY) + minY;
        m[14 + offset] = (float) Math.random()*(maxZ-minZ) + minZ;
    }
    public static void leftRandomTranslateM(float[] m, int offset, float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        setRandomTranslateM(temp, 0, minX, maxX, minY, maxY, minZ, maxZ);
        assignMM(temp, 16, m, offset);
        // m becomes T * m, shifting it by the random offset in world axes.
        Matrix.multiplyMM(m, offset, temp, 0, temp, 16);
    }
    public static void leftRandomTranslateCenterM(float[] m, int offset, float minX, float maxX, float minY, float maxY, float minZ, float maxZ, float p, float d) {
        setRandomTranslateCenterM(temp, 0, minX, maxX, minY, maxY, minZ, maxZ, p, d);
        assignMM(temp, 16, m, offset);
        // Same as leftRandomTranslateM but with the centre-weighted offset from
        // setRandomTranslateCenterM.
        Matrix.multiplyMM(m, offset, temp, 0, temp, 16);
    }
    public static void rightRandomTranslateM(float[] m, int offset, float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        setRandomTranslateM(temp, 0, minX, maxX, minY, maxY, minZ, maxZ);
        assignMM(temp, 16, m, offset);
        // m becomes m * T, so the random offset is applied along m's own axes.
        Matrix.multiplyMM(m, offset, temp, 16, temp, 0);
    }
    /**
     * Uniform scale by s on x, y and z.
     */
    public static void leftScaleM(float[] m, int offset, float s){
        leftScaleM(m, offset, s, s, s);
    }
    public static void rightScaleM(float[] m, int offset, float s){
        rightScaleM(m, offset, s, s, s);
    }
    /**
     * Equivalent to diag(mX, mY, mZ, 1) * m done in place: rows 0, 1 and 2 are scaled, including
     * the translation entries, and row 3 is untouched.
     */
    public static void leftScaleM(float[] m, int offset, float mX, float mY, float mZ){

        m[0  + offset] *= mX;
        m[4  + offset] *= mX;
        m[8  + offset] *= mX;
        m[12 + offset] *= mX;

        m[1  + offset] *= mY;
        m[5  + offset] *= mY;
        m[9  + offset] *= mY;
        m[13 + offset] *= mY;

        m[2  + offset] *= mZ;
        m[6  + offset] *= mZ;
        m[10 + offset] *= mZ;
        m[14 + offset] *= mZ;
    }
    /**
     * Equivalent to m * diag(mX, mY, mZ, 1): columns 0, 1 and 2 are scaled and the translation
     * column is kept.
     */
    public static void rightScaleM(float[] m, int offset, float mX, float mY, float mZ){

        m[0  + offset] *= mX;
        m[1  + offset] *= mX;
        m[2  + offset] *= mX;
        m[3  + offset] *= mX;

        m[4  + offset] *= mY;
        m[5  + offset] *= mY;
        m[6  + offset] *= mY;
        m[7  + offset] *= mY;

        m[8  + offset] *= mZ;
        m[9  + offset] *= mZ;
        m[10 + offset] *= mZ;
        m[11 + offset] *= mZ;
    }
    /**
     * Gives a pure scale with zero translation, because the identity is written first.
     */
    public static void setDiagonal(float[] m, int offset, float m00, float m11, float m22){
        setIdentityM(m, offset);
        m[0 + offset] = m00;
        m[5 + offset] = m11;
        m[10 + offset] = m22;
    }
}
