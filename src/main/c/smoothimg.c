/*
 * JNI for com.hf.rain.parser.ImageProc.smooth: smooths an ARGB image.
 * 1. box (mean) filter with a kernelSize x kernelSize window, each channel apart;
 * 2. `opens` morphological openings (3x3 min, then 3x3 max) per channel;
 * 3. `closes` closings (3x3 max, then 3x3 min) per channel;
 * 4. when grayscales > 0, each colour channel (not alpha) quantised to that many levels.
 * src is copied out first, so src and dst may be the same array.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define CH(p, s) (((p) >> (s)) & 0xff)

static void box(const jint *in, jint *out, int w, int h, int k)
{
    int r = k / 2;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            long sum[4] = {0, 0, 0, 0};
            int n = 0;
            for (int yy = y - r; yy <= y + r; yy++) {
                if (yy < 0 || yy >= h)
                    continue;
                for (int xx = x - r; xx <= x + r; xx++) {
                    if (xx < 0 || xx >= w)
                        continue;
                    jint p = in[yy * w + xx];
                    for (int c = 0; c < 4; c++)
                        sum[c] += CH(p, c * 8);
                    n++;
                }
            }
            jint v = 0;
            for (int c = 0; c < 4; c++)
                v |= (jint) ((unsigned) (sum[c] / n) << (c * 8));
            out[y * w + x] = v;
        }
    }
}

/* 3x3 erosion (max == 0) or dilation (max == 1), each channel apart */
static void morph(const jint *in, jint *out, int w, int h, int max)
{
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int best[4];
            for (int c = 0; c < 4; c++)
                best[c] = CH(in[y * w + x], c * 8);
            for (int yy = y - 1; yy <= y + 1; yy++) {
                if (yy < 0 || yy >= h)
                    continue;
                for (int xx = x - 1; xx <= x + 1; xx++) {
                    if (xx < 0 || xx >= w)
                        continue;
                    jint p = in[yy * w + xx];
                    for (int c = 0; c < 4; c++) {
                        int v = CH(p, c * 8);
                        if (max ? v > best[c] : v < best[c])
                            best[c] = v;
                    }
                }
            }
            jint v = 0;
            for (int c = 0; c < 4; c++)
                v |= (jint) ((unsigned) best[c] << (c * 8));
            out[y * w + x] = v;
        }
    }
}

JNIEXPORT void JNICALL Java_com_hf_rain_parser_ImageProc_smooth(JNIEnv *env, jobject obj,
        jintArray src, jintArray dst, jint width, jint height, jint kernelSize,
        jint opens, jint closes, jint grayscales)
{
    int n = width * height;
    jint *a = malloc(sizeof(jint) * n);
    jint *b = malloc(sizeof(jint) * n);
    jint *t;
    (*env)->GetIntArrayRegion(env, src, 0, n, a);

    if (kernelSize > 1) {
        box(a, b, width, height, kernelSize);
        t = a; a = b; b = t;
    }
    for (int i = 0; i < opens; i++) {
        morph(a, b, width, height, 0);
        morph(b, a, width, height, 1);
    }
    for (int i = 0; i < closes; i++) {
        morph(a, b, width, height, 1);
        morph(b, a, width, height, 0);
    }
    if (grayscales > 0) {
        for (int i = 0; i < n; i++) {
            jint v = a[i] & 0xff000000;
            for (int c = 0; c < 3; c++) {
                int level = CH(a[i], c * 8) * grayscales / 256;
                int q = grayscales > 1 ? level * 255 / (grayscales - 1) : 0;
                v |= q << (c * 8);
            }
            a[i] = v;
        }
    }

    (*env)->SetIntArrayRegion(env, dst, 0, n, a);
    free(a);
    free(b);
}
