/*
 * Stand-in for VTM's native library vtm-jni (libvtm-jni.so).
 *
 * The map engine's MapView loads "vtm-jni" and its org.oscim.renderer.GLMatrix keeps each 4x4
 * matrix in native memory. The served copies of that library are Android builds that no JVM on
 * this machine can load, so this file gives the GLMatrix natives for the tests and the start
 * command (Robolectric). Matrices are 16 floats in column-major order, as OpenGL reads them.
 * TessJNI (polygon tessellation) is used by the GL renderer only, which Robolectric never runs.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_org_oscim_renderer_GLMatrix_##name
#define M(p) ((float *)(intptr_t)(p))

static void mul4(float *r, const float *a, const float *b) {
    float t[16];
    for (int c = 0; c < 4; c++)
        for (int row = 0; row < 4; row++) {
            float s = 0;
            for (int k = 0; k < 4; k++)
                s += a[k * 4 + row] * b[c * 4 + k];
            t[c * 4 + row] = s;
        }
    memcpy(r, t, sizeof t);
}

static void setIdentity(float *m) {
    memset(m, 0, 16 * sizeof(float));
    m[0] = m[5] = m[10] = m[15] = 1;
}

/* v' = m * (x, y, z, 1) with the perspective divide */
static void project(const float *m, float x, float y, float z, float *out, int dims) {
    float w = m[3] * x + m[7] * y + m[11] * z + m[15];
    if (w == 0) w = 1;
    out[0] = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
    out[1] = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
    if (dims > 2)
        out[2] = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
}

JNIEXPORT jlong JNICALL FN(alloc)(JNIEnv *env, jclass c) {
    float *m = calloc(16, sizeof(float));
    return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL FN(delete)(JNIEnv *env, jclass c, jlong p) { free(M(p)); }

JNIEXPORT void JNICALL FN(set)(JNIEnv *env, jclass c, jlong p, jfloatArray a) {
    (*env)->GetFloatArrayRegion(env, a, 0, 16, M(p));
}

JNIEXPORT void JNICALL FN(get)(JNIEnv *env, jclass c, jlong p, jfloatArray a) {
    (*env)->SetFloatArrayRegion(env, a, 0, 16, M(p));
}

JNIEXPORT void JNICALL FN(copy)(JNIEnv *env, jclass c, jlong dst, jlong src) {
    memcpy(M(dst), M(src), 16 * sizeof(float));
}

JNIEXPORT void JNICALL FN(identity)(JNIEnv *env, jclass c, jlong p) { setIdentity(M(p)); }

JNIEXPORT void JNICALL FN(mul)(JNIEnv *env, jclass c, jlong a, jlong b) { mul4(M(a), M(a), M(b)); }

JNIEXPORT void JNICALL FN(smul)(JNIEnv *env, jclass c, jlong r, jlong a, jlong b) {
    mul4(M(r), M(a), M(b));
}

JNIEXPORT void JNICALL FN(smulrhs)(JNIEnv *env, jclass c, jlong r, jlong rhs) {
    mul4(M(r), M(r), M(rhs));
}

JNIEXPORT void JNICALL FN(smullhs)(JNIEnv *env, jclass c, jlong r, jlong lhs) {
    mul4(M(r), M(lhs), M(r));
}

JNIEXPORT void JNICALL FN(strans)(JNIEnv *env, jclass c, jlong r, jlong a) {
    float t[16];
    for (int i = 0; i < 4; i++)
        for (int j = 0; j < 4; j++)
            t[i * 4 + j] = M(a)[j * 4 + i];
    memcpy(M(r), t, sizeof t);
}

JNIEXPORT void JNICALL FN(prj)(JNIEnv *env, jclass c, jlong p, jfloatArray v) {
    float in[3], out[3];
    (*env)->GetFloatArrayRegion(env, v, 0, 3, in);
    project(M(p), in[0], in[1], in[2], out, 3);
    (*env)->SetFloatArrayRegion(env, v, 0, 3, out);
}

JNIEXPORT void JNICALL FN(prj3D)(JNIEnv *env, jclass c, jlong p, jfloatArray v, jint off, jint cnt) {
    float *a = (*env)->GetFloatArrayElements(env, v, NULL);
    for (int i = 0; i < cnt; i++) {
        float *q = a + off + i * 3;
        project(M(p), q[0], q[1], q[2], q, 3);
    }
    (*env)->ReleaseFloatArrayElements(env, v, a, 0);
}

JNIEXPORT void JNICALL FN(prj2D)(JNIEnv *env, jclass c, jlong p, jfloatArray v, jint off, jint cnt) {
    float *a = (*env)->GetFloatArrayElements(env, v, NULL);
    for (int i = 0; i < cnt; i++) {
        float *q = a + off + i * 2;
        project(M(p), q[0], q[1], 0, q, 2);
    }
    (*env)->ReleaseFloatArrayElements(env, v, a, 0);
}

JNIEXPORT void JNICALL FN(prj2D2)(JNIEnv *env, jclass c, jlong p, jfloatArray src, jint soff,
                                  jfloatArray dst, jint doff, jint cnt) {
    float *s = (*env)->GetFloatArrayElements(env, src, NULL);
    float *d = (*env)->GetFloatArrayElements(env, dst, NULL);
    for (int i = 0; i < cnt; i++) {
        float *q = s + soff + i * 2;
        project(M(p), q[0], q[1], 0, d + doff + i * 2, 2);
    }
    (*env)->ReleaseFloatArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, dst, d, 0);
}

/* rotation of a degrees about the axis (x, y, z) */
JNIEXPORT void JNICALL FN(setRotation)(JNIEnv *env, jclass c, jlong p, jfloat a, jfloat x, jfloat y, jfloat z) {
    float *m = M(p);
    setIdentity(m);
    float len = sqrtf(x * x + y * y + z * z);
    if (len == 0) return;
    x /= len; y /= len; z /= len;
    float r = a * (float)M_PI / 180.0f, s = sinf(r), co = cosf(r), nc = 1 - co;
    m[0] = x * x * nc + co;     m[4] = x * y * nc - z * s;  m[8] = x * z * nc + y * s;
    m[1] = y * x * nc + z * s;  m[5] = y * y * nc + co;     m[9] = y * z * nc - x * s;
    m[2] = x * z * nc - y * s;  m[6] = y * z * nc + x * s;  m[10] = z * z * nc + co;
}

JNIEXPORT void JNICALL FN(setScale)(JNIEnv *env, jclass c, jlong p, jfloat x, jfloat y, jfloat z) {
    float *m = M(p);
    setIdentity(m);
    m[0] = x; m[5] = y; m[10] = z;
}

JNIEXPORT void JNICALL FN(setTranslation)(JNIEnv *env, jclass c, jlong p, jfloat x, jfloat y, jfloat z) {
    float *m = M(p);
    setIdentity(m);
    m[12] = x; m[13] = y; m[14] = z;
}

/* translation (tx, ty) with the scale s on x and y */
JNIEXPORT void JNICALL FN(setTransScale)(JNIEnv *env, jclass c, jlong p, jfloat tx, jfloat ty, jfloat s) {
    float *m = M(p);
    setIdentity(m);
    m[0] = s; m[5] = s;
    m[12] = tx; m[13] = ty;
}

JNIEXPORT void JNICALL FN(setValueAt)(JNIEnv *env, jclass c, jlong p, jint pos, jfloat v) {
    if (pos >= 0 && pos < 16) M(p)[pos] = v;
}

/* moves drawn depth by a small step per unit, so that later layers draw in front */
JNIEXPORT void JNICALL FN(addDepthOffset)(JNIEnv *env, jclass c, jlong p, jint delta) {
    M(p)[14] += M(p)[14] * delta * (1.0f / (1 << 12)) + delta * (1.0f / (1 << 16));
}

JNIEXPORT jobject JNICALL FN(getBuffer)(JNIEnv *env, jclass c, jlong p) {
    return (*env)->NewDirectByteBuffer(env, M(p), 16 * sizeof(float));
}
