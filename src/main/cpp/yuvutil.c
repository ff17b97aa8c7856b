/*
 * fin-yuvutil: the JNI side of com.syvonix.lib.applet.media.YuvUtil. Each function hands one
 * 4:2:0 frame operation on to libyuv. Frames are packed without padding: an I420 frame of w x h
 * is the Y plane (w*h), then U and V ((w+1)/2 * (h+1)/2 each); NV12 and NV21 keep one
 * interleaved chroma plane (UV for NV12, VU for NV21) after Y.
 */
#include <jni.h>
#include <libyuv.h>

typedef struct {
    uint8_t *y, *u, *v;
    int stride_y, stride_uv;
} Planes;

static Planes i420(jbyte *data, int width, int height) {
    Planes p;
    p.stride_y = width;
    p.stride_uv = (width + 1) / 2;
    p.y = (uint8_t *) data;
    p.u = p.y + width * height;
    p.v = p.u + p.stride_uv * ((height + 1) / 2);
    return p;
}

#define BEGIN(src, dst)                                                \
    jbyte *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);      \
    jbyte *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
#define END(src, dst)                                                  \
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);             \
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);

JNIEXPORT void JNICALL Java_com_syvonix_lib_applet_media_YuvUtil_yuvNV12ToI420(
        JNIEnv *env, jobject self, jbyteArray src, jint width, jint height, jbyteArray dst) {
    BEGIN(src, dst)
    Planes o = i420(d, width, height);
    NV12ToI420((uint8_t *) s, width, (uint8_t *) s + width * height, (width + 1) / 2 * 2,
               o.y, o.stride_y, o.u, o.stride_uv, o.v, o.stride_uv, width, height);
    END(src, dst)
}

JNIEXPORT void JNICALL Java_com_syvonix_lib_applet_media_YuvUtil_yuvI420ToNV21(
        JNIEnv *env, jobject self, jbyteArray src, jint width, jint height, jbyteArray dst) {
    BEGIN(src, dst)
    Planes i = i420(s, width, height);
    I420ToNV21(i.y, i.stride_y, i.u, i.stride_uv, i.v, i.stride_uv,
               (uint8_t *) d, width, (uint8_t *) d + width * height, (width + 1) / 2 * 2, width, height);
    END(src, dst)
}

/* Copies the cropWidth x cropHeight window whose top left corner is (cropX, cropY). */
JNIEXPORT void JNICALL Java_com_syvonix_lib_applet_media_YuvUtil_yuvCropI420(
        JNIEnv *env, jobject self, jbyteArray src, jint srcWidth, jint srcHeight, jbyteArray dst,
        jint cropWidth, jint cropHeight, jint cropX, jint cropY) {
    size_t length = (size_t) (*env)->GetArrayLength(env, src);
    BEGIN(src, dst)
    Planes o = i420(d, cropWidth, cropHeight);
    ConvertToI420((uint8_t *) s, length,
                  o.y, o.stride_y, o.u, o.stride_uv, o.v, o.stride_uv,
                  cropX, cropY, srcWidth, srcHeight, cropWidth, cropHeight, kRotate0, FOURCC_I420);
    END(src, dst)
}

JNIEXPORT void JNICALL Java_com_syvonix_lib_applet_media_YuvUtil_yuvMirrorI420LeftRight(
        JNIEnv *env, jobject self, jbyteArray src, jint width, jint height, jbyteArray dst) {
    BEGIN(src, dst)
    Planes i = i420(s, width, height), o = i420(d, width, height);
    I420Mirror(i.y, i.stride_y, i.u, i.stride_uv, i.v, i.stride_uv,
               o.y, o.stride_y, o.u, o.stride_uv, o.v, o.stride_uv, width, height);
    END(src, dst)
}

/* qualityMode is libyuv's FilterMode: 0 none, 1 linear, 2 bilinear, 3 box. */
JNIEXPORT void JNICALL Java_com_syvonix_lib_applet_media_YuvUtil_yuvScaleI420(
        JNIEnv *env, jobject self, jbyteArray src, jint srcWidth, jint srcHeight, jbyteArray dst,
        jint dstWidth, jint dstHeight, jint qualityMode) {
    BEGIN(src, dst)
    Planes i = i420(s, srcWidth, srcHeight), o = i420(d, dstWidth, dstHeight);
    I420Scale(i.y, i.stride_y, i.u, i.stride_uv, i.v, i.stride_uv, srcWidth, srcHeight,
              o.y, o.stride_y, o.u, o.stride_uv, o.v, o.stride_uv, dstWidth, dstHeight,
              (enum FilterMode) qualityMode);
    END(src, dst)
}

/* Clockwise; width and height are the source's, and 90 or 270 swaps them in the result. */
JNIEXPORT void JNICALL Java_com_syvonix_lib_applet_media_YuvUtil_yuvRotateI420(
        JNIEnv *env, jobject self, jbyteArray src, jint width, jint height, jbyteArray dst,
        jint degrees) {
    BEGIN(src, dst)
    degrees = (degrees % 360 + 360) % 360;
    int turned = degrees == 90 || degrees == 270;
    Planes i = i420(s, width, height), o = turned ? i420(d, height, width) : i420(d, width, height);
    I420Rotate(i.y, i.stride_y, i.u, i.stride_uv, i.v, i.stride_uv,
               o.y, o.stride_y, o.u, o.stride_uv, o.v, o.stride_uv, width, height,
               (enum RotationMode) degrees);
    END(src, dst)
}
