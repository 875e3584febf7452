/*
 * Stand-in for the vendor's native detector library libyolo11det (an NCNN model runner that no
 * registry here serves). It keeps the JNI entry points of com.veldatra.damagesdk.NativeDetector:
 * the load calls read the model files from the assets and fail when one is missing or is not an
 * NCNN param file; the detect calls find dark connected regions in the luminance of the image,
 * scored by their contrast with the whole image, and write them as
 * [x1, y1, x2, y2, score, classId] boxes with rectangular outlines in the aux array.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define GRID 160
#define MIN_CELLS 4

static int main_loaded;
static int preview_loaded;

/* Reads a whole asset; returns its length, or -1 when it cannot be opened. */
static long read_asset(JNIEnv *env, jobject assets, jstring path, char *head, int head_len) {
    jclass am = (*env)->GetObjectClass(env, assets);
    jmethodID open = (*env)->GetMethodID(env, am, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, assets, open, path);
    if ((*env)->ExceptionCheck(env) || in == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jclass is = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, is, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, is, "close", "()V");
    jbyteArray buf = (*env)->NewByteArray(env, 4096);
    long total = 0;
    for (;;) {
        jint n = (*env)->CallIntMethod(env, in, read, buf);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            total = -1;
            break;
        }
        if (n <= 0) break;
        if (total < head_len) {
            int take = (int) (head_len - total) < n ? (int) (head_len - total) : n;
            (*env)->GetByteArrayRegion(env, buf, 0, take, (jbyte *) head + total);
        }
        total += n;
    }
    (*env)->CallVoidMethod(env, in, close);
    (*env)->ExceptionClear(env);
    return total;
}

static int load_pair(JNIEnv *env, jobject assets, jstring param, jstring bin) {
    char head[8] = {0};
    char skip[1];
    if (assets == NULL || param == NULL || bin == NULL) return 0;
    if (read_asset(env, assets, param, head, 7) < 7 || strncmp(head, "7767517", 7) != 0) return 0;
    return read_asset(env, assets, bin, skip, 0) > 0;
}

JNIEXPORT jboolean JNICALL Java_com_veldatra_damagesdk_NativeDetector_nLoad(
        JNIEnv *env, jclass cls, jobject assets, jstring param, jstring bin,
        jint threads, jint pic_length, jboolean gpu, jint sustained, jboolean fp16) {
    main_loaded = load_pair(env, assets, param, bin);
    return main_loaded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_veldatra_damagesdk_NativeDetector_nLoadPreview(
        JNIEnv *env, jclass cls, jobject assets, jstring param, jstring bin, jint width) {
    preview_loaded = load_pair(env, assets, param, bin);
    return preview_loaded ? JNI_TRUE : JNI_FALSE;
}

typedef struct { float x1, y1, x2, y2, score; int cls; } Box;

static int by_score(const void *a, const void *b) {
    float d = ((const Box *) b)->score - ((const Box *) a)->score;
    return d > 0 ? 1 : d < 0 ? -1 : 0;
}

/* Maps a point of the w x h source into the frame turned clockwise by rot degrees. */
static void rotate_point(int rot, int w, int h, float x, float y, float *ox, float *oy) {
    switch (((rot % 360) + 360) % 360) {
        case 90: *ox = h - y; *oy = x; break;
        case 180: *ox = w - x; *oy = h - y; break;
        case 270: *ox = y; *oy = w - x; break;
        default: *ox = x; *oy = y;
    }
}

/* lum is w x h luminance; returns the number of boxes written. */
static int detect(JNIEnv *env, const unsigned char *lum, int w, int h, int rot, float conf,
                  int max_det, jfloatArray out_boxes, jfloatArray out_aux) {
    if (w <= 0 || h <= 0 || max_det <= 0) return 0;
    int step = (w > h ? w : h) / GRID + 1;
    int gw = (w + step - 1) / step, gh = (h + step - 1) / step;
    float *cell = calloc((size_t) gw * gh, sizeof(float));
    int *label = calloc((size_t) gw * gh, sizeof(int));
    int *stack = malloc(sizeof(int) * gw * gh);
    Box *boxes = malloc(sizeof(Box) * gw * gh);
    double total = 0;
    for (int gy = 0; gy < gh; gy++) {
        for (int gx = 0; gx < gw; gx++) {
            double sum = 0;
            int n = 0;
            for (int y = gy * step; y < h && y < (gy + 1) * step; y++)
                for (int x = gx * step; x < w && x < (gx + 1) * step; x++, n++) sum += lum[y * w + x];
            cell[gy * gw + gx] = (float) (sum / n);
            total += sum / n;
        }
    }
    float mean = (float) (total / (gw * gh));
    float dark = mean * 0.6f;
    int count = 0;
    for (int i = 0; i < gw * gh; i++) {
        if (label[i] || cell[i] >= dark) continue;
        int top = 0, cells = 0, minx = gw, miny = gh, maxx = 0, maxy = 0;
        double sum = 0;
        stack[top++] = i;
        label[i] = 1;
        while (top > 0) {
            int c = stack[--top], cx = c % gw, cy = c / gw;
            cells++;
            sum += cell[c];
            if (cx < minx) minx = cx;
            if (cx > maxx) maxx = cx;
            if (cy < miny) miny = cy;
            if (cy > maxy) maxy = cy;
            int next[4] = {cx > 0 ? c - 1 : -1, cx < gw - 1 ? c + 1 : -1, cy > 0 ? c - gw : -1, cy < gh - 1 ? c + gw : -1};
            for (int k = 0; k < 4; k++) {
                if (next[k] >= 0 && !label[next[k]] && cell[next[k]] < dark) {
                    label[next[k]] = 1;
                    stack[top++] = next[k];
                }
            }
        }
        float score = mean > 0 ? (mean - (float) (sum / cells)) / mean : 0;
        if (cells < MIN_CELLS || score < conf) continue;
        Box *b = &boxes[count++];
        float x1 = (float) (minx * step), y1 = (float) (miny * step);
        float x2 = (float) ((maxx + 1) * step < w ? (maxx + 1) * step : w);
        float y2 = (float) ((maxy + 1) * step < h ? (maxy + 1) * step : h);
        float ax, ay, bx, by;
        rotate_point(rot, w, h, x1, y1, &ax, &ay);
        rotate_point(rot, w, h, x2, y2, &bx, &by);
        b->x1 = ax < bx ? ax : bx;
        b->x2 = ax < bx ? bx : ax;
        b->y1 = ay < by ? ay : by;
        b->y2 = ay < by ? by : ay;
        b->score = score > 1 ? 1 : score;
        float bw = b->x2 - b->x1, bh = b->y2 - b->y1;
        /* long thin regions are cracks: across the frame 3, along it 0; others are potholes 1 */
        b->cls = bw >= 4 * bh ? 3 : bh >= 4 * bw ? 0 : 1;
    }
    qsort(boxes, count, sizeof(Box), by_score);
    if (count > max_det) count = max_det;
    jsize box_cap = (*env)->GetArrayLength(env, out_boxes) / 6;
    jsize aux_cap = (*env)->GetArrayLength(env, out_aux);
    if (count > box_cap) count = box_cap;
    if (1 + count * 9 > aux_cap) count = (aux_cap - 1) / 9;
    float *out = malloc(sizeof(float) * (count * 6 + 1));
    float *aux = malloc(sizeof(float) * (1 + count * 9));
    aux[0] = (float) (1 + count * 9);
    for (int i = 0; i < count; i++) {
        Box *b = &boxes[i];
        float *o = out + i * 6, *p = aux + 1 + count + i * 8;
        o[0] = b->x1; o[1] = b->y1; o[2] = b->x2; o[3] = b->y2; o[4] = b->score; o[5] = (float) b->cls;
        aux[1 + i] = 4;
        p[0] = b->x1; p[1] = b->y1; p[2] = b->x2; p[3] = b->y1;
        p[4] = b->x2; p[5] = b->y2; p[6] = b->x1; p[7] = b->y2;
    }
    (*env)->SetFloatArrayRegion(env, out_boxes, 0, count * 6, out);
    (*env)->SetFloatArrayRegion(env, out_aux, 0, 1 + count * 9, aux);
    free(out); free(aux); free(cell); free(label); free(stack); free(boxes);
    return count;
}

JNIEXPORT jint JNICALL Java_com_veldatra_damagesdk_NativeDetector_nDetectBitmap(
        JNIEnv *env, jclass cls, jobject bitmap, jfloat conf, jfloat iou, jint max_det,
        jint rot, jboolean has_results, jfloatArray out_boxes, jfloatArray out_aux) {
    if (!main_loaded || bitmap == NULL) return 0;
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    if (w <= 0 || h <= 0) return 0;
    jintArray px = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), px, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return 0;
    jint *argb = (*env)->GetIntArrayElements(env, px, NULL);
    unsigned char *lum = malloc((size_t) w * h);
    for (int i = 0; i < w * h; i++) {
        unsigned int c = (unsigned int) argb[i];
        lum[i] = (unsigned char) ((((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000);
    }
    (*env)->ReleaseIntArrayElements(env, px, argb, JNI_ABORT);
    int n = detect(env, lum, w, h, rot, conf, max_det, out_boxes, out_aux);
    free(lum);
    return n;
}

JNIEXPORT jint JNICALL Java_com_veldatra_damagesdk_NativeDetector_nDetectNV21(
        JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h, jint rot, jfloat conf,
        jfloat iou, jint max_det, jint target_long_side, jboolean has_results,
        jfloatArray out_boxes, jfloatArray out_aux) {
    if (!main_loaded || data == NULL || (*env)->GetArrayLength(env, data) < w * h) return 0;
    /* the first w*h bytes of an NV21 frame are its luminance */
    jbyte *y = (*env)->GetByteArrayElements(env, data, NULL);
    int n = detect(env, (const unsigned char *) y, w, h, rot, conf, max_det, out_boxes, out_aux);
    (*env)->ReleaseByteArrayElements(env, data, y, JNI_ABORT);
    return n;
}
