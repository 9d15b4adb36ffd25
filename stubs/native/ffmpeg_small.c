/*
 * Stand-in for the native library libffmpeg_small (FFmpeg muxer, RTMP publisher and player).
 * No FFmpeg and no network: what Streamer and VideoEncoder publish is appended to an FLV file
 * named after the stream (the last path part of the RTMP URL) in the folder Streamer passes to
 * nativeOpen. Audio is stored as 16-bit PCM tags, MediaCodec output as AVC tags, and frames the
 * library would encode itself (no-MediaCodec path) as one small summary tag each (size, rotation,
 * checksum), since there is no encoder here. The audio clock is the count of samples sent.
 * Player's ff* calls open a local FLV file of this layout and play its tags in real time.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static JavaVM *g_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* ---------- FLV writing (publish side) ---------- */

static pthread_mutex_t pub_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *pub_file;
static int pub_width, pub_height, pub_fps, pub_rate = 44100, pub_channels = 1;
static int64_t audio_samples;
static int64_t video_frames, send_fails;

static void put_be(uint8_t *p, uint64_t v, int n) {
    for (int i = n - 1; i >= 0; i--) {
        p[i] = (uint8_t) (v & 0xff);
        v >>= 8;
    }
}

/* One FLV tag: 11-byte header, body (head + payload), previous-tag-size. */
static int write_tag(int type, uint32_t ts_ms, const uint8_t *head, int head_len,
                     const uint8_t *payload, int payload_len) {
    if (!pub_file)
        return -1;
    uint8_t h[11];
    uint32_t data_len = (uint32_t) (head_len + payload_len);
    h[0] = (uint8_t) type;
    put_be(h + 1, data_len, 3);
    put_be(h + 4, ts_ms & 0xffffff, 3);
    h[7] = (uint8_t) ((ts_ms >> 24) & 0xff);
    h[8] = h[9] = h[10] = 0;
    uint8_t prev[4];
    put_be(prev, data_len + 11, 4);
    if (fwrite(h, 1, 11, pub_file) != 11)
        return -1;
    if (head_len && fwrite(head, 1, head_len, pub_file) != (size_t) head_len)
        return -1;
    if (payload_len && fwrite(payload, 1, payload_len, pub_file) != (size_t) payload_len)
        return -1;
    if (fwrite(prev, 1, 4, pub_file) != 4)
        return -1;
    fflush(pub_file);
    return 0;
}

static int amf_string(uint8_t *p, const char *s) {
    int n = (int) strlen(s);
    put_be(p, n, 2);
    memcpy(p + 2, s, n);
    return n + 2;
}

static int amf_number_prop(uint8_t *p, const char *name, double v) {
    int o = amf_string(p, name);
    uint64_t bits;
    memcpy(&bits, &v, 8);
    p[o++] = 0; /* number */
    put_be(p + o, bits, 8);
    return o + 8;
}

static void write_metadata(void) {
    uint8_t b[256];
    int o = 0;
    b[o++] = 2; /* string */
    o += amf_string(b + o, "onMetaData");
    b[o++] = 8; /* ECMA array */
    put_be(b + o, 5, 4);
    o += 4;
    o += amf_number_prop(b + o, "width", pub_width);
    o += amf_number_prop(b + o, "height", pub_height);
    o += amf_number_prop(b + o, "framerate", pub_fps);
    o += amf_number_prop(b + o, "audiosamplerate", pub_rate);
    o += amf_number_prop(b + o, "audiochannels", pub_channels);
    b[o++] = 0;
    b[o++] = 0;
    b[o++] = 9; /* object end */
    write_tag(18, 0, NULL, 0, b, o);
}

static uint32_t audio_clock_ms(void) {
    return (uint32_t) (audio_samples * 1000 / pub_rate);
}

static void sanitise_name(const char *url, char *out, size_t cap) {
    const char *q = strchr(url, '?');
    size_t len = q ? (size_t) (q - url) : strlen(url);
    while (len > 0 && url[len - 1] == '/')
        len--;
    size_t start = len;
    while (start > 0 && url[start - 1] != '/')
        start--;
    size_t n = 0;
    for (size_t i = start; i < len && n + 1 < cap; i++) {
        char c = url[i];
        int ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                 c == '-' || c == '_' || c == '.';
        out[n++] = ok ? c : '_';
    }
    if (n == 0 || (n == 1 && out[0] == '.') || (n == 2 && out[0] == '.' && out[1] == '.'))
        n = (size_t) snprintf(out, cap, "stream");
    out[n] = 0;
}

JNIEXPORT jint JNICALL Java_com_zenvatix_mediaengine_Streamer_nativeOpen(
        JNIEnv *env, jobject thiz, jstring jurl, jstring jfolder, jint width, jint height,
        jint fps, jint sampleRate, jint channels) {
    (void) thiz;
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    const char *folder = (*env)->GetStringUTFChars(env, jfolder, NULL);
    int res = -1;
    pthread_mutex_lock(&pub_lock);
    if (pub_file) {
        fclose(pub_file);
        pub_file = NULL;
    }
    if (strncmp(url, "rtmp://", 7) == 0 || strncmp(url, "rtmps://", 8) == 0) {
        char name[200], path[4096];
        sanitise_name(url + (url[4] == 's' ? 8 : 7), name, sizeof(name));
        snprintf(path, sizeof(path), "%s/%s.flv", folder, name);
        pub_file = fopen(path, "ab");
        if (pub_file) {
            pub_width = width;
            pub_height = height;
            pub_fps = fps;
            pub_rate = sampleRate > 0 ? sampleRate : 44100;
            pub_channels = channels > 1 ? 2 : 1;
            audio_samples = 0;
            video_frames = 0;
            send_fails = 0;
            if (ftell(pub_file) == 0) {
                static const uint8_t hdr[13] = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};
                fwrite(hdr, 1, sizeof(hdr), pub_file);
            }
            write_metadata();
            res = 0;
        }
    }
    pthread_mutex_unlock(&pub_lock);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    (*env)->ReleaseStringUTFChars(env, jfolder, folder);
    return res;
}

JNIEXPORT void JNICALL Java_com_zenvatix_mediaengine_Streamer_nativeClose(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&pub_lock);
    if (pub_file) {
        fclose(pub_file);
        pub_file = NULL;
    }
    audio_samples = 0;
    pthread_mutex_unlock(&pub_lock);
}

JNIEXPORT jint JNICALL Java_com_zenvatix_mediaengine_Streamer_nativeAddAudio(
        JNIEnv *env, jobject thiz, jbyteArray pcm, jint size) {
    (void) thiz;
    jint len = (*env)->GetArrayLength(env, pcm);
    if (size > len)
        size = len;
    size &= ~1;
    jbyte *data = (*env)->GetByteArrayElements(env, pcm, NULL);
    pthread_mutex_lock(&pub_lock);
    int res = -1;
    if (pub_file && size > 0) {
        /* LPCM little endian, 44 kHz class, 16 bit, mono or stereo */
        uint8_t head = (uint8_t) ((3 << 4) | (3 << 2) | (1 << 1) | (pub_channels == 2 ? 1 : 0));
        res = write_tag(8, audio_clock_ms(), &head, 1, (const uint8_t *) data, size);
        if (res == 0)
            audio_samples += size / (2 * pub_channels);
    }
    if (res < 0)
        send_fails++;
    pthread_mutex_unlock(&pub_lock);
    (*env)->ReleaseByteArrayElements(env, pcm, data, JNI_ABORT);
    return res;
}

JNIEXPORT jint JNICALL Java_com_zenvatix_mediaengine_Streamer_nativeAddFrame(
        JNIEnv *env, jobject thiz, jbyteArray rgba, jint width, jint height, jint rotation) {
    (void) thiz;
    jint len = (*env)->GetArrayLength(env, rgba);
    jbyte *data = (*env)->GetByteArrayElements(env, rgba, NULL);
    uint32_t sum = 2166136261u;
    for (jint i = 0; i < len; i++)
        sum = (sum ^ (uint8_t) data[i]) * 16777619u;
    (*env)->ReleaseByteArrayElements(env, rgba, data, JNI_ABORT);
    uint8_t body[16];
    put_be(body, (uint32_t) width, 4);
    put_be(body + 4, (uint32_t) height, 4);
    put_be(body + 8, (uint32_t) rotation, 4);
    put_be(body + 12, sum, 4);
    pthread_mutex_lock(&pub_lock);
    /* codec id 0: not a real codec, a summary of the raw frame */
    uint8_t head = (uint8_t) ((video_frames == 0 ? 1 : 2) << 4);
    int res = write_tag(9, audio_clock_ms(), &head, 1, body, sizeof(body));
    if (res == 0)
        video_frames++;
    else
        send_fails++;
    pthread_mutex_unlock(&pub_lock);
    return res;
}

JNIEXPORT jlong JNICALL Java_com_zenvatix_mediaengine_Streamer_nativeGetVideoFrames(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&pub_lock);
    jlong v = video_frames;
    pthread_mutex_unlock(&pub_lock);
    return v;
}

JNIEXPORT jint JNICALL Java_com_zenvatix_mediaengine_Streamer_nativeGetSendFails(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&pub_lock);
    jint v = (jint) send_fails;
    pthread_mutex_unlock(&pub_lock);
    return v;
}

/* ---------- VideoEncoder ---------- */

JNIEXPORT jlong JNICALL Java_com_zenvatix_mediaengine_VideoEncoder_getAudioPTS(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&pub_lock);
    jlong us = (jlong) (audio_samples * 1000000 / pub_rate);
    pthread_mutex_unlock(&pub_lock);
    return us;
}

JNIEXPORT jint JNICALL Java_com_zenvatix_mediaengine_VideoEncoder_addFrameRAW(
        JNIEnv *env, jobject thiz, jobject buf, jint offset, jint size, jlong timeMS, jint flags,
        jint rotation) {
    (void) thiz;
    (void) rotation;
    uint8_t *base = (uint8_t *) (*env)->GetDirectBufferAddress(env, buf);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    pthread_mutex_lock(&pub_lock);
    int res = -1;
    if (base && offset >= 0 && size > 0 && (jlong) offset + size <= cap) {
        /* flags: 1 = key frame, 2 = codec config (MediaCodec.BUFFER_FLAG_*) */
        int config = (flags & 2) != 0;
        int key = config || (flags & 1) != 0;
        uint8_t head[5] = {(uint8_t) (((key ? 1 : 2) << 4) | 7), (uint8_t) (config ? 0 : 1), 0, 0, 0};
        res = write_tag(9, (uint32_t) timeMS, head, 5, base + offset, size);
        if (res == 0 && !config)
            video_frames++;
    }
    if (res < 0)
        send_fails++;
    pthread_mutex_unlock(&pub_lock);
    return res;
}

/* Converts a tightly packed RGBA frame of the stream size to NV12 of the same size, turned by
 * orientation degrees; a turn of 90 or 270 fits the turned picture by nearest-pixel scaling. */
JNIEXPORT jbyteArray JNICALL Java_com_zenvatix_mediaengine_VideoEncoder_cropFrame(
        JNIEnv *env, jobject thiz, jbyteArray jdata, jint orientation) {
    (void) thiz;
    pthread_mutex_lock(&pub_lock);
    int w = pub_width, h = pub_height;
    pthread_mutex_unlock(&pub_lock);
    jint len = (*env)->GetArrayLength(env, jdata);
    if (w <= 0 || h <= 0 || len < w * h * 4)
        return (*env)->NewByteArray(env, 0);
    uint8_t *src = (uint8_t *) (*env)->GetByteArrayElements(env, jdata, NULL);
    int out_len = w * h * 3 / 2;
    uint8_t *out = malloc(out_len);
    int rot = ((orientation % 360) + 360) % 360;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int sx, sy;
            switch (rot) {
                case 90: sx = y * w / h; sy = (w - 1 - x) * h / w; break;
                case 180: sx = w - 1 - x; sy = h - 1 - y; break;
                case 270: sx = (h - 1 - y) * w / h; sy = x * h / w; break;
                default: sx = x; sy = y; break;
            }
            const uint8_t *p = src + ((size_t) sy * w + sx) * 4;
            int r = p[0], g = p[1], b = p[2];
            out[y * w + x] = (uint8_t) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            if ((x & 1) == 0 && (y & 1) == 0) {
                uint8_t *uv = out + w * h + (y / 2) * w + x;
                uv[0] = (uint8_t) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                uv[1] = (uint8_t) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, jdata, (jbyte *) src, JNI_ABORT);
    jbyteArray res = (*env)->NewByteArray(env, out_len);
    (*env)->SetByteArrayRegion(env, res, 0, out_len, (const jbyte *) out);
    free(out);
    return res;
}

/* ---------- Player ---------- */

typedef struct {
    int type;
    uint32_t ts;
    long body;
    uint32_t len;
} tag_t;

static pthread_mutex_t play_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t play_cond = PTHREAD_COND_INITIALIZER;
static jobject play_obj;
static FILE *play_file;
static tag_t *tags;
static int tag_count, tag_pos;
static int play_width, play_height, play_mediacodec;
static int playing, stopped, quit, thread_running;
static float volume = 1.0f;
static pthread_t play_thread;
static int64_t play_start_us; /* wall clock minus media time of the playing position */

static int64_t now_us(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t) t.tv_sec * 1000000 + t.tv_nsec / 1000;
}

static uint32_t get_be(const uint8_t *p, int n) {
    uint32_t v = 0;
    for (int i = 0; i < n; i++)
        v = (v << 8) | p[i];
    return v;
}

static double amf_find_number(const uint8_t *b, uint32_t len, const char *key) {
    size_t kl = strlen(key);
    for (uint32_t i = 0; i + 2 + kl + 9 <= len; i++) {
        if (get_be(b + i, 2) == kl && memcmp(b + i + 2, key, kl) == 0 && b[i + 2 + kl] == 0) {
            uint64_t bits = ((uint64_t) get_be(b + i + 3 + kl, 4) << 32) | get_be(b + i + 7 + kl, 4);
            double d;
            memcpy(&d, &bits, 8);
            return d;
        }
    }
    return 0;
}

static int index_file(void) {
    uint8_t hdr[13];
    if (fread(hdr, 1, 13, play_file) != 13 || memcmp(hdr, "FLV", 3) != 0)
        return -1;
    long pos = (long) get_be(hdr + 5, 4) + 4;
    int cap = 0;
    for (;;) {
        uint8_t th[11];
        if (fseek(play_file, pos, SEEK_SET) != 0 || fread(th, 1, 11, play_file) != 11)
            break;
        tag_t t = {th[0], get_be(th + 4, 3) | ((uint32_t) th[7] << 24), pos + 11, get_be(th + 1, 3)};
        if (t.type == 18 && t.len < 4096) {
            uint8_t meta[4096];
            if (fread(meta, 1, t.len, play_file) == t.len) {
                play_width = (int) amf_find_number(meta, t.len, "width");
                play_height = (int) amf_find_number(meta, t.len, "height");
            }
        } else if (t.type == 8 || t.type == 9) {
            if (tag_count == cap) {
                cap = cap ? cap * 2 : 256;
                tags = realloc(tags, sizeof(tag_t) * cap);
            }
            tags[tag_count++] = t;
        }
        pos = t.body + t.len + 4;
    }
    return 0;
}

static void call_event(JNIEnv *env, int event, int param) {
    jclass c = (*env)->GetObjectClass(env, play_obj);
    jmethodID m = (*env)->GetMethodID(env, c, "pmeEvent", "(II)V");
    (*env)->CallVoidMethod(env, play_obj, m, event, param);
    (*env)->DeleteLocalRef(env, c);
}

static void deliver(JNIEnv *env, const tag_t *t) {
    if (t->len < 2)
        return;
    uint8_t *body = malloc(t->len);
    pthread_mutex_lock(&play_lock);
    int ok = fseek(play_file, t->body, SEEK_SET) == 0 && fread(body, 1, t->len, play_file) == t->len;
    float vol = volume;
    pthread_mutex_unlock(&play_lock);
    jclass c = (*env)->GetObjectClass(env, play_obj);
    if (ok && t->type == 8 && (body[0] >> 4) == 3 && ((body[0] >> 1) & 1)) {
        static const int rates[4] = {5512, 11025, 22050, 44100};
        int ch = (body[0] & 1) ? 2 : 1;
        int n = (int) t->len - 1;
        int16_t *s = (int16_t *) (body + 1);
        for (int i = 0; i < n / 2; i++) {
            int v = (int) (s[i] * vol);
            s[i] = (int16_t) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
        }
        jbyteArray a = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) (body + 1));
        jmethodID m = (*env)->GetMethodID(env, c, "addAudioData", "([BII)I");
        (*env)->CallIntMethod(env, play_obj, m, a, ch, rates[(body[0] >> 2) & 3]);
        (*env)->DeleteLocalRef(env, a);
    } else if (ok && t->type == 9 && (body[0] & 0x0f) == 7 && t->len > 5 && play_mediacodec &&
               play_width > 0 && play_height > 0) {
        int n = (int) t->len - 5;
        jbyteArray a = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) (body + 5));
        jmethodID m = (*env)->GetMethodID(env, c, "addRawData", "([BIIJ)V");
        (*env)->CallVoidMethod(env, play_obj, m, a, play_width, play_height, (jlong) t->ts * 1000);
        (*env)->DeleteLocalRef(env, a);
    }
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, c);
    free(body);
}

static void *play_loop(void *arg) {
    (void) arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
    pthread_mutex_lock(&play_lock);
    while (!quit) {
        if (!playing || stopped) {
            pthread_cond_wait(&play_cond, &play_lock);
            continue;
        }
        if (tag_pos >= tag_count) {
            stopped = 1;
            playing = 0;
            pthread_mutex_unlock(&play_lock);
            call_event(env, 2, 0);
            pthread_mutex_lock(&play_lock);
            continue;
        }
        tag_t t = tags[tag_pos];
        int64_t due = play_start_us + (int64_t) t.ts * 1000;
        int64_t wait = due - now_us();
        if (wait > 0) {
            struct timespec ts;
            clock_gettime(CLOCK_REALTIME, &ts);
            int64_t ns = ts.tv_nsec + (wait > 20000 ? 20000 : wait) * 1000;
            ts.tv_sec += ns / 1000000000;
            ts.tv_nsec = ns % 1000000000;
            pthread_cond_timedwait(&play_cond, &play_lock, &ts);
            continue;
        }
        tag_pos++;
        pthread_mutex_unlock(&play_lock);
        deliver(env, &t);
        pthread_mutex_lock(&play_lock);
    }
    pthread_mutex_unlock(&play_lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void stop_thread(void) {
    pthread_mutex_lock(&play_lock);
    int running = thread_running;
    quit = 1;
    pthread_cond_broadcast(&play_cond);
    pthread_mutex_unlock(&play_lock);
    if (running)
        pthread_join(play_thread, NULL);
    thread_running = 0;
}

static void close_player(JNIEnv *env) {
    stop_thread();
    if (play_file)
        fclose(play_file);
    play_file = NULL;
    free(tags);
    tags = NULL;
    tag_count = tag_pos = 0;
    if (play_obj)
        (*env)->DeleteGlobalRef(env, play_obj);
    play_obj = NULL;
}

JNIEXPORT jint JNICALL Java_com_zenvatix_mediaengine_Player_ffOpen(
        JNIEnv *env, jobject thiz, jstring jname, jboolean mediaCodec) {
    close_player(env);
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *path = strncmp(name, "file://", 7) == 0 ? name + 7 : name;
    play_file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jname, name);
    play_width = play_height = 0;
    if (!play_file || index_file() != 0) {
        if (play_file)
            fclose(play_file);
        play_file = NULL;
        return -1;
    }
    play_obj = (*env)->NewGlobalRef(env, thiz);
    play_mediacodec = mediaCodec;
    playing = 0;
    stopped = 0;
    quit = 0;
    volume = 1.0f;
    if (pthread_create(&play_thread, NULL, play_loop, NULL) == 0)
        thread_running = 1;
    call_event(env, 1, 0);
    return 0;
}

JNIEXPORT void JNICALL Java_com_zenvatix_mediaengine_Player_ffClose(JNIEnv *env, jobject thiz) {
    (void) thiz;
    close_player(env);
}

JNIEXPORT jboolean JNICALL Java_com_zenvatix_mediaengine_Player_ffGetStopped(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&play_lock);
    jboolean s = (jboolean) (stopped || !play_file);
    pthread_mutex_unlock(&play_lock);
    return s;
}

static uint32_t pos_ts(void) {
    return tag_pos < tag_count ? tags[tag_pos].ts : (tag_count ? tags[tag_count - 1].ts : 0);
}

JNIEXPORT void JNICALL Java_com_zenvatix_mediaengine_Player_ffPlay(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&play_lock);
    if (stopped) {
        stopped = 0;
        tag_pos = 0;
    }
    if (!playing) {
        playing = 1;
        play_start_us = now_us() - (int64_t) pos_ts() * 1000;
    }
    pthread_cond_broadcast(&play_cond);
    pthread_mutex_unlock(&play_lock);
}

JNIEXPORT void JNICALL Java_com_zenvatix_mediaengine_Player_ffPause(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&play_lock);
    playing = 0;
    pthread_cond_broadcast(&play_cond);
    pthread_mutex_unlock(&play_lock);
}

JNIEXPORT void JNICALL Java_com_zenvatix_mediaengine_Player_ffStop(JNIEnv *env, jobject thiz) {
    (void) thiz;
    pthread_mutex_lock(&play_lock);
    int was = stopped;
    playing = 0;
    stopped = 1;
    tag_pos = 0;
    pthread_cond_broadcast(&play_cond);
    pthread_mutex_unlock(&play_lock);
    if (!was && play_obj)
        call_event(env, 2, 0);
}

JNIEXPORT void JNICALL Java_com_zenvatix_mediaengine_Player_ffSeek(JNIEnv *env, jobject thiz, jfloat pos) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&play_lock);
    uint32_t ms = pos > 0 ? (uint32_t) (pos * 1000) : 0;
    int i = 0;
    while (i < tag_count && tags[i].ts < ms)
        i++;
    tag_pos = i;
    play_start_us = now_us() - (int64_t) ms * 1000;
    pthread_cond_broadcast(&play_cond);
    pthread_mutex_unlock(&play_lock);
}

JNIEXPORT jfloat JNICALL Java_com_zenvatix_mediaengine_Player_ffGetDuration(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&play_lock);
    jfloat d = tag_count ? tags[tag_count - 1].ts / 1000.0f : 0.0f;
    pthread_mutex_unlock(&play_lock);
    return d;
}

JNIEXPORT jint JNICALL Java_com_zenvatix_mediaengine_Player_ffGetJBPackets(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&play_lock);
    jint n = tag_count - tag_pos;
    pthread_mutex_unlock(&play_lock);
    return n;
}

JNIEXPORT void JNICALL Java_com_zenvatix_mediaengine_Player_ffSetVolume(JNIEnv *env, jobject thiz, jfloat v) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&play_lock);
    volume = v < 0 ? 0 : v;
    pthread_mutex_unlock(&play_lock);
}
