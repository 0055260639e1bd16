/* A plain stand-in for the native face library libTuanziSDK, written from its callers (TuanziLib.java and the app code that uses it); it is not the real library. */

/*
 * Image bytes (LQImage.data, Preview/ReplaceFace results, LQBack.data) are BGR, 3 bytes a pixel,
 * row after row, width * height * 3 in all. YUV input is NV21: width * height Y bytes, then
 * interleaved V,U bytes at half resolution; width and height must be even.
 *
 * Faces: a pixel is skin-like when (B, G, R) satisfy R > 95, G > 40, B > 20, R > G, R > B,
 * R - G > 15 and max - min > 15. Skin pixels are grouped into 4-connected blobs (on a grid of
 * every step-th pixel, step = ceil(max(width, height) / 960), so step 1 up to 960 pixels). A blob
 * is a face when its box is at least max(8, min(width, height) / 25) pixels each way, its sides
 * are within 1:3 of each other, it fills at least 40% of its box and its box covers at most half
 * the image. At most 16 faces (the largest) are kept, ordered by left, then top. A face is
 * reported as its box: left, top, right, bottom, right and bottom exclusive.
 */

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FACES 16
#define MAX_SIDE 16384
#define KIND_ENGINE 1
#define KIND_RESULT 2

typedef struct { int l, t, r, b; } Box;
typedef struct { unsigned char *p; int w, h; } Img;

/* Handles are pointers to these; every live one is on a list, so a stale or made-up handle is
 * refused instead of dereferenced. An img result keeps the faces its last GetFacePoint found. */
typedef struct Obj { struct Obj *next; int kind; int w, h, n; Box box[MAX_FACES]; } Obj;

static Obj *objs;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jlong obj_new(int kind) {
    Obj *o = calloc(1, sizeof(Obj));
    if (!o) return 0;
    o->kind = kind;
    pthread_mutex_lock(&lock);
    o->next = objs;
    objs = o;
    pthread_mutex_unlock(&lock);
    return (jlong)(intptr_t)o;
}

static void obj_free(jlong h, int kind) {
    pthread_mutex_lock(&lock);
    for (Obj **pp = &objs; *pp; pp = &(*pp)->next) {
        if ((jlong)(intptr_t)*pp == h && (*pp)->kind == kind) {
            Obj *o = *pp;
            *pp = o->next;
            free(o);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

/* Finds a live handle; copies it into copy (when given) or stores faces into it (when set). */
static int obj_use(jlong h, int kind, Obj *copy, const Obj *set) {
    int found = 0;
    pthread_mutex_lock(&lock);
    for (Obj *o = objs; o; o = o->next) {
        if ((jlong)(intptr_t)o == h && o->kind == kind) {
            if (copy) *copy = *o;
            if (set) { o->w = set->w; o->h = set->h; o->n = set->n; memcpy(o->box, set->box, sizeof(o->box)); }
            found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return found;
}

/* Reads an LQImage into img (malloc'd copy). Returns 0 when it is null or its sizes are wrong. */
static int read_image(JNIEnv *env, jobject image, Img *img) {
    img->p = NULL;
    if (!image) return 0;
    jclass cls = (*env)->GetObjectClass(env, image);
    jfieldID fData = (*env)->GetFieldID(env, cls, "data", "[B");
    jfieldID fCh = fData ? (*env)->GetFieldID(env, cls, "channels", "I") : NULL;
    jfieldID fH = fCh ? (*env)->GetFieldID(env, cls, "height", "I") : NULL;
    jfieldID fW = fH ? (*env)->GetFieldID(env, cls, "width", "I") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    if (!fW) return 0; /* NoSuchFieldError is pending */
    jbyteArray data = (*env)->GetObjectField(env, image, fData);
    int ch = (*env)->GetIntField(env, image, fCh);
    img->h = (*env)->GetIntField(env, image, fH);
    img->w = (*env)->GetIntField(env, image, fW);
    int ok = data && ch == 3 && img->w > 0 && img->h > 0 && img->w <= MAX_SIDE && img->h <= MAX_SIDE
             && (*env)->GetArrayLength(env, data) == (jsize)((size_t)img->w * img->h * 3);
    if (ok) {
        img->p = malloc((size_t)img->w * img->h * 3);
        if (img->p) (*env)->GetByteArrayRegion(env, data, 0, img->w * img->h * 3, (jbyte *)img->p);
        ok = img->p != NULL;
    }
    if (data) (*env)->DeleteLocalRef(env, data);
    return ok;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *p, size_t len) {
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)len);
    if (arr) (*env)->SetByteArrayRegion(env, arr, 0, (jsize)len, (const jbyte *)p);
    return arr;
}

static int is_skin(const unsigned char *p) {
    int b = p[0], g = p[1], r = p[2];
    int mx = r > g ? (r > b ? r : b) : (g > b ? g : b);
    int mn = r < g ? (r < b ? r : b) : (g < b ? g : b);
    return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15 && mx - mn > 15;
}

static int box_area(Box b) { return (b.r - b.l) * (b.b - b.t); }

/* The face rule described at the top of this file. Returns the number of boxes in out, or -1. */
static int find_faces(const Img *img, Box *out) {
    int w = img->w, h = img->h;
    int step = ((w > h ? w : h) + 959) / 960;
    int gw = (w + step - 1) / step, gh = (h + step - 1) / step;
    int minSide = (w < h ? w : h) / 25;
    if (minSide < 8) minSide = 8;
    unsigned char *mask = malloc((size_t)gw * gh);
    int *stack = malloc(sizeof(int) * (size_t)gw * gh);
    if (!mask || !stack) { free(mask); free(stack); return -1; }
    for (int gy = 0; gy < gh; gy++)
        for (int gx = 0; gx < gw; gx++)
            mask[gy * gw + gx] = is_skin(img->p + ((size_t)gy * step * w + (size_t)gx * step) * 3);
    int n = 0;
    for (int start = 0; start < gw * gh; start++) {
        if (mask[start] != 1) continue;
        int top = 0, cells = 0, x0 = gw, y0 = gh, x1 = -1, y1 = -1;
        mask[start] = 2;
        stack[top++] = start;
        while (top) {
            int c = stack[--top], cx = c % gw, cy = c / gw;
            cells++;
            if (cx < x0) x0 = cx;
            if (cx > x1) x1 = cx;
            if (cy < y0) y0 = cy;
            if (cy > y1) y1 = cy;
            int nb[4] = { cx > 0 ? c - 1 : -1, cx < gw - 1 ? c + 1 : -1, cy > 0 ? c - gw : -1, cy < gh - 1 ? c + gw : -1 };
            for (int k = 0; k < 4; k++)
                if (nb[k] >= 0 && mask[nb[k]] == 1) { mask[nb[k]] = 2; stack[top++] = nb[k]; }
        }
        Box b = { x0 * step, y0 * step, (x1 + 1) * step, (y1 + 1) * step };
        if (b.r > w) b.r = w;
        if (b.b > h) b.b = h;
        int bw = b.r - b.l, bh = b.b - b.t;
        long boxCells = (long)(x1 - x0 + 1) * (y1 - y0 + 1);
        if (bw < minSide || bh < minSide || bw > 3 * bh || bh > 3 * bw) continue;
        if (cells * 10L < boxCells * 4 || (long)bw * bh * 2 > (long)w * h) continue;
        if (n < MAX_FACES) { out[n++] = b; continue; }
        int small = 0; /* full: the new box replaces the smallest if it is larger */
        for (int i = 1; i < n; i++) if (box_area(out[i]) < box_area(out[small])) small = i;
        if (box_area(b) > box_area(out[small])) out[small] = b;
    }
    free(mask);
    free(stack);
    for (int i = 1; i < n; i++) { /* order by left, then top */
        Box b = out[i];
        int j = i - 1;
        while (j >= 0 && (out[j].l > b.l || (out[j].l == b.l && out[j].t > b.t))) { out[j + 1] = out[j]; j--; }
        out[j + 1] = b;
    }
    return n;
}

/* Fills box d of dst with box s of src, scaled (nearest pixel). Boxes lie inside their images. */
static void copy_scaled(Img *dst, Box d, const Img *src, Box s) {
    int dw = d.r - d.l, dh = d.b - d.t, sw = s.r - s.l, sh = s.b - s.t;
    for (int y = 0; y < dh; y++) {
        int sy = s.t + (int)((long)y * sh / dh);
        for (int x = 0; x < dw; x++) {
            int sx = s.l + (int)((long)x * sw / dw);
            memcpy(dst->p + ((size_t)(d.t + y) * dst->w + d.l + x) * 3, src->p + ((size_t)sy * src->w + sx) * 3, 3);
        }
    }
}

/* Mean grey-level step to the right and downwards inside the box: higher is sharper. */
static double sharpness(const Img *img, Box b) {
    double sum = 0;
    long count = 0;
    for (int y = b.t; y < b.b - 1; y++)
        for (int x = b.l; x < b.r - 1; x++) {
            const unsigned char *p = img->p + ((size_t)y * img->w + x) * 3;
            const unsigned char *right = p + 3, *down = p + (size_t)img->w * 3;
            int g = p[0] + 2 * p[1] + p[2];
            sum += abs(right[0] + 2 * right[1] + right[2] - g) + abs(down[0] + 2 * down[1] + down[2] - g);
            count++;
        }
    return count ? sum / count : 0;
}

static int box_ok(Box b, int w, int h) { return b.l >= 0 && b.t >= 0 && b.r <= w && b.b <= h && b.l < b.r && b.t < b.b; }

JNIEXPORT jlong JNICALL Java_com_cymezo_tuanzi_TuanziLib_CreateHandle(JNIEnv *env, jclass cls) {
    return obj_new(KIND_ENGINE);
}

JNIEXPORT void JNICALL Java_com_cymezo_tuanzi_TuanziLib_DeleteHandle(JNIEnv *env, jclass cls, jlong handle) {
    obj_free(handle, KIND_ENGINE);
}

JNIEXPORT jlong JNICALL Java_com_cymezo_tuanzi_TuanziLib_CreateImgResult(JNIEnv *env, jclass cls) {
    return obj_new(KIND_RESULT);
}

JNIEXPORT void JNICALL Java_com_cymezo_tuanzi_TuanziLib_DeleteImgResult(JNIEnv *env, jclass cls, jlong handle) {
    obj_free(handle, KIND_RESULT);
}

/* NV21 of width x height; 0 when the sizes do not fit. */
static int nv21_ok(JNIEnv *env, jbyteArray bytes, jint w, jint h) {
    return bytes && w > 0 && h > 0 && w <= MAX_SIDE && h <= MAX_SIDE && w % 2 == 0 && h % 2 == 0
           && (*env)->GetArrayLength(env, bytes) >= (jsize)((size_t)w * h * 3 / 2);
}

/* BT.601 limited range, the integer form Android's own NV21 decoders use. */
static jbyteArray nv21_to(JNIEnv *env, jbyteArray bytes, jint w, jint h, int bgr) {
    if (!nv21_ok(env, bytes, w, h)) return NULL;
    size_t frame = (size_t)w * h, len = frame * 3 / 2;
    unsigned char *in = malloc(len), *out = malloc(frame * 3);
    jbyteArray arr = NULL;
    if (in && out) {
        (*env)->GetByteArrayRegion(env, bytes, 0, (jsize)len, (jbyte *)in);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                const unsigned char *vu = in + frame + (size_t)(y / 2) * w + (x & ~1);
                int yy = in[(size_t)y * w + x] - 16, v = vu[0] - 128, u = vu[1] - 128;
                if (yy < 0) yy = 0;
                int c[3] = { 1192 * yy + 1634 * v, 1192 * yy - 833 * v - 400 * u, 1192 * yy + 2066 * u }; /* R, G, B */
                unsigned char *o = out + ((size_t)y * w + x) * 3;
                for (int k = 0; k < 3; k++) {
                    int val = c[k] < 0 ? 0 : c[k] > 262143 ? 262143 : c[k];
                    o[bgr ? 2 - k : k] = (unsigned char)(val >> 10);
                }
            }
        arr = to_java(env, out, frame * 3);
    }
    free(in);
    free(out);
    return arr;
}

JNIEXPORT jbyteArray JNICALL Java_com_cymezo_tuanzi_TuanziLib_YUV2BGR(JNIEnv *env, jclass cls, jbyteArray bytes, jint width, jint height) {
    return nv21_to(env, bytes, width, height, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_cymezo_tuanzi_TuanziLib_YUV2RGB(JNIEnv *env, jclass cls, jbyteArray bytes, jint width, jint height) {
    return nv21_to(env, bytes, width, height, 0);
}

/* Turns an NV21 frame clockwise by direction (0, 90, 180 or 270, also as -90 or 450 etc.). For 90
 * and 270 the result is height wide and width high. */
JNIEXPORT jbyteArray JNICALL Java_com_cymezo_tuanzi_TuanziLib_rotateNV21(JNIEnv *env, jclass cls, jbyteArray bytes, jint w, jint h, jint direction) {
    int d = ((direction % 360) + 360) % 360;
    if (d % 90 != 0 || !nv21_ok(env, bytes, w, h)) return NULL;
    size_t frame = (size_t)w * h, len = frame * 3 / 2;
    unsigned char *in = malloc(len), *out = malloc(len);
    jbyteArray arr = NULL;
    if (in && out) {
        (*env)->GetByteArrayRegion(env, bytes, 0, (jsize)len, (jbyte *)in);
        /* plane 0: Y at full size, 1 byte a pixel; plane 1: VU pairs at half size */
        for (int plane = 0; plane < 2; plane++) {
            int pw = plane ? w / 2 : w, ph = plane ? h / 2 : h, px = plane ? 2 : 1;
            int ow = d % 180 ? ph : pw, oh = d % 180 ? pw : ph;
            const unsigned char *src = in + plane * frame;
            unsigned char *dst = out + plane * frame;
            for (int oy = 0; oy < oh; oy++)
                for (int ox = 0; ox < ow; ox++) {
                    int sx = d == 0 ? ox : d == 90 ? oy : d == 180 ? pw - 1 - ox : pw - 1 - oy;
                    int sy = d == 0 ? oy : d == 90 ? ph - 1 - ox : d == 180 ? ph - 1 - oy : ox;
                    memcpy(dst + ((size_t)oy * ow + ox) * px, src + ((size_t)sy * pw + sx) * px, px);
                }
        }
        arr = to_java(env, out, len);
    }
    free(in);
    free(out);
    return arr;
}

JNIEXPORT jint JNICALL Java_com_cymezo_tuanzi_TuanziLib_GetFaceNumber(JNIEnv *env, jclass cls, jlong handle, jobject image) {
    Img img;
    Box box[MAX_FACES];
    if (!obj_use(handle, KIND_ENGINE, NULL, NULL) || !read_image(env, image, &img)) return 0;
    int n = find_faces(&img, box);
    free(img.p);
    return n < 0 ? 0 : n;
}

/* Stores the faces in the img result and returns them as an ArrayList<Point> (empty when there is
 * none); null when a handle or the image is bad. */
JNIEXPORT jobject JNICALL Java_com_cymezo_tuanzi_TuanziLib_GetFacePoint(JNIEnv *env, jclass cls, jlong handle, jlong result, jobject image) {
    Img img;
    Obj faces;
    if (!obj_use(handle, KIND_ENGINE, NULL, NULL) || !obj_use(result, KIND_RESULT, NULL, NULL)) return NULL;
    if (!read_image(env, image, &img)) return NULL;
    faces.n = find_faces(&img, faces.box);
    faces.w = img.w;
    faces.h = img.h;
    free(img.p);
    if (faces.n < 0 || !obj_use(result, KIND_RESULT, NULL, &faces)) return NULL;

    jclass listCls = (*env)->FindClass(env, "java/util/ArrayList");
    jclass pointCls = listCls ? (*env)->FindClass(env, "com/cymezo/tuanzi/entity/Point") : NULL;
    if (!pointCls) { if (listCls) (*env)->DeleteLocalRef(env, listCls); return NULL; }
    jmethodID listNew = (*env)->GetMethodID(env, listCls, "<init>", "(I)V");
    jmethodID listAdd = listNew ? (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z") : NULL;
    jmethodID pointNew = listAdd ? (*env)->GetMethodID(env, pointCls, "<init>", "(IIII)V") : NULL;
    jobject list = pointNew ? (*env)->NewObject(env, listCls, listNew, faces.n) : NULL;
    for (int i = 0; list && i < faces.n; i++) {
        Box b = faces.box[i];
        jobject p = (*env)->NewObject(env, pointCls, pointNew, b.l, b.t, b.r, b.b);
        if (!p) { (*env)->DeleteLocalRef(env, list); list = NULL; break; }
        (*env)->CallBooleanMethod(env, list, listAdd, p);
        (*env)->DeleteLocalRef(env, p);
        if ((*env)->ExceptionCheck(env)) { (*env)->DeleteLocalRef(env, list); list = NULL; }
    }
    (*env)->DeleteLocalRef(env, listCls);
    (*env)->DeleteLocalRef(env, pointCls);
    return list;
}

/* Beauty: a 3x3 box blur, then every channel lifted by an eighth of its distance to white. */
JNIEXPORT jbyteArray JNICALL Java_com_cymezo_tuanzi_TuanziLib_Preview(JNIEnv *env, jclass cls, jlong handle, jobject image) {
    Img img;
    if (!obj_use(handle, KIND_ENGINE, NULL, NULL) || !read_image(env, image, &img)) return NULL;
    int w = img.w, h = img.h;
    unsigned char *out = malloc((size_t)w * h * 3);
    jbyteArray arr = NULL;
    if (out) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                for (int c = 0; c < 3; c++) {
                    int sum = 0, count = 0;
                    for (int yy = y - 1; yy <= y + 1; yy++)
                        for (int xx = x - 1; xx <= x + 1; xx++)
                            if (yy >= 0 && yy < h && xx >= 0 && xx < w) { sum += img.p[((size_t)yy * w + xx) * 3 + c]; count++; }
                    int v = sum / count;
                    out[((size_t)y * w + x) * 3 + c] = (unsigned char)(v + (255 - v) / 8);
                }
        arr = to_java(env, out, (size_t)w * h * 3);
    }
    free(out);
    free(img.p);
    return arr;
}

/*
 * Puts face src_facenumber of src_img (its box from src_result, filled by GetFacePoint on that
 * image) into the box of face Template_facenumber of Template_image (box from Template_result),
 * scaled to that box, and returns Template_image so changed (BGR, same size). With caijian only
 * the changed box is returned (box width x box height x 3). Null on a bad handle, face number or
 * image, or when an image's size differs from the one its result was found on.
 */
JNIEXPORT jbyteArray JNICALL Java_com_cymezo_tuanzi_TuanziLib_ReplaceFace(JNIEnv *env, jclass cls, jlong handle, jlong srcResult,
        jobject srcImage, jint srcFace, jlong tplResult, jobject tplImage, jint tplFace, jboolean caijian) {
    Obj sr, tr;
    Img src = { NULL, 0, 0 }, tpl = { NULL, 0, 0 };
    jbyteArray arr = NULL;
    if (!obj_use(handle, KIND_ENGINE, NULL, NULL) || !obj_use(srcResult, KIND_RESULT, &sr, NULL)
            || !obj_use(tplResult, KIND_RESULT, &tr, NULL)) return NULL;
    if (srcFace < 0 || srcFace >= sr.n || tplFace < 0 || tplFace >= tr.n) return NULL;
    if (read_image(env, srcImage, &src) && read_image(env, tplImage, &tpl)
            && src.w == sr.w && src.h == sr.h && tpl.w == tr.w && tpl.h == tr.h) {
        Box s = sr.box[srcFace], d = tr.box[tplFace];
        if (box_ok(s, src.w, src.h) && box_ok(d, tpl.w, tpl.h)) {
            copy_scaled(&tpl, d, &src, s);
            if (caijian) {
                Img crop = { malloc((size_t)(d.r - d.l) * (d.b - d.t) * 3), d.r - d.l, d.b - d.t };
                if (crop.p) {
                    copy_scaled(&crop, (Box){ 0, 0, crop.w, crop.h }, &tpl, d);
                    arr = to_java(env, crop.p, (size_t)crop.w * crop.h * 3);
                    free(crop.p);
                }
            } else {
                arr = to_java(env, tpl.p, (size_t)tpl.w * tpl.h * 3);
            }
        }
    }
    free(src.p);
    free(tpl.p);
    return arr;
}

/*
 * images[Side] is the base picture. With is_auto each of its faces is replaced by the sharpest
 * version of that face among all images (the face whose box centre is nearest the base face's
 * centre and lies inside the base box); without it the base is kept as it is. The LQBack holds the
 * number of base faces and the combined BGR picture. Null on a bad handle, list, Side or image (all
 * images must have one size).
 */
JNIEXPORT jobject JNICALL Java_com_cymezo_tuanzi_TuanziLib_CombineFaces(JNIEnv *env, jclass cls, jlong handle, jobject images, jint side, jboolean isAuto) {
    if (!obj_use(handle, KIND_ENGINE, NULL, NULL) || !images) return NULL;
    jclass listCls = (*env)->FindClass(env, "java/util/List");
    if (!listCls) return NULL;
    jmethodID size = (*env)->GetMethodID(env, listCls, "size", "()I");
    jmethodID get = size ? (*env)->GetMethodID(env, listCls, "get", "(I)Ljava/lang/Object;") : NULL;
    (*env)->DeleteLocalRef(env, listCls);
    if (!get) return NULL;
    int n = (*env)->CallIntMethod(env, images, size);
    if ((*env)->ExceptionCheck(env) || n <= 0 || n > 64 || side < 0 || side >= n) return NULL;

    Img *img = calloc(n, sizeof(Img));
    int ok = img != NULL;
    for (int i = 0; ok && i < n; i++) {
        jobject item = (*env)->CallObjectMethod(env, images, get, i);
        ok = !(*env)->ExceptionCheck(env) && read_image(env, item, &img[i])
             && img[i].w == img[0].w && img[i].h == img[0].h;
        if (item) (*env)->DeleteLocalRef(env, item);
    }
    jobject back = NULL;
    Box base[MAX_FACES], other[MAX_FACES];
    int faces = ok ? find_faces(&img[side], base) : -1;
    if (faces >= 0) {
        Img out = { malloc((size_t)img[side].w * img[side].h * 3), img[side].w, img[side].h };
        if (out.p) {
            memcpy(out.p, img[side].p, (size_t)out.w * out.h * 3);
            for (int f = 0; isAuto && f < faces; f++) {
                Box b = base[f];
                double best = sharpness(&img[side], b);
                for (int k = 0; k < n; k++) {
                    int m = k == side ? 0 : find_faces(&img[k], other), pick = -1;
                    long nearest = 0;
                    for (int j = 0; j < m; j++) {
                        int cx = (other[j].l + other[j].r) / 2, cy = (other[j].t + other[j].b) / 2;
                        long dx = cx - (b.l + b.r) / 2, dy = cy - (b.t + b.b) / 2;
                        if (cx >= b.l && cx < b.r && cy >= b.t && cy < b.b && (pick < 0 || dx * dx + dy * dy < nearest)) {
                            pick = j;
                            nearest = dx * dx + dy * dy;
                        }
                    }
                    if (pick >= 0 && sharpness(&img[k], other[pick]) > best) {
                        best = sharpness(&img[k], other[pick]);
                        copy_scaled(&out, b, &img[k], other[pick]);
                    }
                }
            }
            jclass backCls = (*env)->FindClass(env, "com/cymezo/tuanzi/entity/LQBack");
            jmethodID backNew = backCls ? (*env)->GetMethodID(env, backCls, "<init>", "(I[BII)V") : NULL;
            jbyteArray data = backNew ? to_java(env, out.p, (size_t)out.w * out.h * 3) : NULL;
            if (data) back = (*env)->NewObject(env, backCls, backNew, faces, data, out.h, out.w);
            if (data) (*env)->DeleteLocalRef(env, data);
            if (backCls) (*env)->DeleteLocalRef(env, backCls);
            free(out.p);
        }
    }
    for (int i = 0; img && i < n; i++) free(img[i].p);
    free(img);
    return back;
}
