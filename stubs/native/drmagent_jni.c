/*
 * Stand-in for the DRM agent's native engine library (libdrmagent_downloadable_jni.so).
 *
 * It gives plain answers that let the Java code of com.obmelia.drmagent.v2 run: content handles,
 * MP4 contexts and native buffers are int entries of in-memory tables, holder objects are filled
 * through JNI field access, buffers come from NewDirectByteBuffer, and where the engine would
 * decrypt, convert or mux, the bytes are passed through unchanged. The secure store keeps its entries
 * in memory. The stand-in holds no licences: every rights query answers NO_RIGHTS, and a protected
 * sample queued for decoding is refused as having no key.
 *
 * The licence checks always refuse: the runtime activation data check (nativeInitializeAgent) and
 * the feature checks against it (QOS, root detection, download, set-content, proxy start) answer
 * JNI_DRM_RAD_PARSE_FAILED (-55) whatever they are given, and nativeGetLastError then reports it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define PKG "com/obmelia/drmagent/v2/"
#define FN(cls, name) Java_com_obmelia_drmagent_v2_internal_##cls##_##name

#define JNI_DRM_FAILURE (-1)
#define JNI_DRM_FILE_OPEN (-26)
#define JNI_DRM_NOMEMORY (-24)
#define JNI_DRM_XML (-45)
#define JNI_DRM_RAD_PARSE_FAILED (-55)

/* DRMContentImpl.DRMConstraint.nativeRightsStatus: 1 = NO_RIGHTS */
#define RIGHTS_STATUS_NO_RIGHTS 1

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int last_error = 0;
static int hdmi_connected, hdcp_protected, miracast_open;

/* ---------------------------------------------------------------- tables */

typedef struct {
    int used;
    char *data;   /* header bytes or file path */
    int size;
    int is_path;
} content_entry;

typedef struct {
    int used;
    char *path;
    int is_piff;
    char *source;  /* the file's bytes, loaded on first use */
    int source_size;
} mp4_context;

typedef struct {
    int used;
    char *ptr;
    int size;
} native_buffer;

#define MAX_CONTENTS 256
#define MAX_MP4S 64
#define MAX_BUFFERS 4096

static content_entry contents[MAX_CONTENTS];
static mp4_context mp4s[MAX_MP4S];
static native_buffer buffers[MAX_BUFFERS];

/* Marks a free slot of a table of entries whose first member is `used` as used (lock held);
 * returns its handle (index + 1), or 0 when the table is full. */
static int table_add(void *table, int count, size_t entry_size) {
    for (int i = 0; i < count; i++) {
        int *used = (int *)((char *)table + i * entry_size);
        if (!*used) {
            memset(used, 0, entry_size);
            *used = 1;
            return i + 1;
        }
    }
    return 0;
}

static void *table_get(void *table, int count, size_t entry_size, int handle) {
    if (handle < 1 || handle > count) return NULL;
    void *e = (char *)table + (handle - 1) * entry_size;
    return *(int *)e ? e : NULL;
}

static int buffer_add(char *ptr, int size) {
    pthread_mutex_lock(&lock);
    int h = table_add(buffers, MAX_BUFFERS, sizeof(native_buffer));
    if (h) {
        buffers[h - 1].ptr = ptr;
        buffers[h - 1].size = size;
    } else {
        free(ptr);
    }
    pthread_mutex_unlock(&lock);
    return h;
}

static void buffer_free(int handle) {
    pthread_mutex_lock(&lock);
    native_buffer *b = table_get(buffers, MAX_BUFFERS, sizeof(native_buffer), handle);
    if (b) {
        free(b->ptr);
        b->used = 0;
    }
    pthread_mutex_unlock(&lock);
}

/* ---------------------------------------------------------------- helpers */

static int refuse_licence(void) {
    last_error = JNI_DRM_RAD_PARSE_FAILED;
    return JNI_DRM_RAD_PARSE_FAILED;
}

static char *dup_utf(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jbyteArray to_byte_array(JNIEnv *env, const char *data, int size) {
    jbyteArray a = (*env)->NewByteArray(env, size);
    if (a != NULL) (*env)->SetByteArrayRegion(env, a, 0, size, (const jbyte *)data);
    return a;
}

/* Reads up to length bytes of a java.io.InputStream into a malloc'd, NUL-terminated buffer. */
static char *read_stream(JNIEnv *env, jobject stream, int length, int *out_size) {
    jclass cls = (*env)->GetObjectClass(env, stream);
    jmethodID read = (*env)->GetMethodID(env, cls, "read", "([BII)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 8192);
    int cap = length > 0 ? length : 8192, size = 0;
    char *data = malloc(cap + 1);
    for (;;) {
        jint n = (*env)->CallIntMethod(env, stream, read, chunk, 0, 8192);
        if ((*env)->ExceptionCheck(env) || n < 0) break;
        if (size + n > cap) {
            cap = (size + n) * 2;
            data = realloc(data, cap + 1);
        }
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *)data + size);
        size += n;
    }
    data[size] = 0;
    *out_size = size;
    return data;
}

/* Header text: PlayReady headers are UTF-16LE; they are narrowed to ASCII for the tag lookups. */
static char *header_text(const char *data, int size) {
    char *text = malloc(size + 1);
    int n = 0;
    int wide = size > 1 && data[1] == 0;
    for (int i = 0; i < size; i += wide ? 2 : 1) {
        if (data[i]) text[n++] = data[i];
    }
    text[n] = 0;
    return text;
}

/* Copies the text between <tag> and </tag>, or NULL. */
static char *tag_value(const char *text, const char *tag) {
    char open[64], close[64];
    snprintf(open, sizeof open, "<%s>", tag);
    snprintf(close, sizeof close, "</%s>", tag);
    const char *start = strstr(text, open);
    if (!start) return NULL;
    start += strlen(open);
    const char *end = strstr(start, close);
    if (!end) return NULL;
    return strndup(start, end - start);
}

/* Fetches a URL through the agent's Java HTTP callback, the way the engine does all its HTTP. */
static char *http_get(JNIEnv *env, const char *url, int *out_size) {
    jclass bridge = (*env)->FindClass(env, PKG "internal/DRMAgentNativeBridge");
    jclass resp_cls = (*env)->FindClass(env, PKG "internal/DRMAgentNativeBridge$HttpRequestCallbackResponse");
    if (!bridge || !resp_cls) return NULL;
    jmethodID call = (*env)->GetStaticMethodID(env, bridge, "nativeMakeHttpRequestCallback",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[B)Ljava/lang/Object;");
    jmethodID give_back = (*env)->GetStaticMethodID(env, bridge, "returnByteBufferToPool", "(Ljava/nio/ByteBuffer;)V");
    jobject resp = (*env)->CallStaticObjectMethod(env, bridge, call, (*env)->NewStringUTF(env, url),
            (*env)->NewStringUTF(env, "GET"), (*env)->NewStringUTF(env, ""), NULL);
    if ((*env)->ExceptionCheck(env) || resp == NULL) return NULL;
    int code = (*env)->GetIntField(env, resp, (*env)->GetFieldID(env, resp_cls, "mResponseCode", "I"));
    int length = (*env)->GetIntField(env, resp, (*env)->GetFieldID(env, resp_cls, "mResponseBodyLength", "I"));
    jobject body = (*env)->GetObjectField(env, resp,
            (*env)->GetFieldID(env, resp_cls, "mResponseBodyByteBuffer", "Ljava/nio/ByteBuffer;"));
    if (code != 200 || body == NULL) return NULL;
    char *data = malloc(length + 1);
    memcpy(data, (*env)->GetDirectBufferAddress(env, body), length);
    data[length] = 0;
    (*env)->CallStaticVoidMethod(env, bridge, give_back, body);
    *out_size = length;
    return data;
}

static char *read_file(const char *path, int *out_size) {
    if (strncmp(path, "file://", 7) == 0) path += 7;
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *data = malloc(size + 1);
    size = fread(data, 1, size, f);
    fclose(f);
    data[size] = 0;
    *out_size = (int)size;
    return data;
}

static mp4_context *mp4_get(JNIEnv *env, int handle) {
    pthread_mutex_lock(&lock);
    mp4_context *c = table_get(mp4s, MAX_MP4S, sizeof(mp4_context), handle);
    pthread_mutex_unlock(&lock);
    if (c && !c->source) {
        c->source = strncmp(c->path, "http", 4) == 0 ? http_get(env, c->path, &c->source_size)
                                                     : read_file(c->path, &c->source_size);
    }
    return c;
}

/* Direct ByteBuffer over a malloc'd copy; DRMAgentNativeBridge.releaseByteBuffer frees it. */
static jobject new_buffer(JNIEnv *env, const char *data, int size, int capacity) {
    char *p = malloc(capacity > 0 ? capacity : 1);
    if (data) memcpy(p, data, size);
    return (*env)->NewDirectByteBuffer(env, p, capacity);
}

static void set_segment(JNIEnv *env, jobject info, char *data, int size) {
    jclass cls = (*env)->GetObjectClass(env, info);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "_dataReference", "I"), buffer_add(data, size));
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "_segmentSize", "I"), size);
}

/* ================================================================ DRMAgentNativeBridge */

JNIEXPORT jobject JNICALL FN(DRMAgentNativeBridge, createByteBuffer)(JNIEnv *env, jclass c, jint size) {
    return new_buffer(env, NULL, 0, size);
}

JNIEXPORT void JNICALL FN(DRMAgentNativeBridge, releaseByteBuffer)(JNIEnv *env, jclass c, jobject buffer) {
    if (buffer) free((*env)->GetDirectBufferAddress(env, buffer));
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeResolveDaandContextHandle)(JNIEnv *env, jclass c) {
    return 0; /* no download-and-play decryption context */
}

JNIEXPORT jobjectArray JNICALL FN(DRMAgentNativeBridge, nativeDomainsGetInfo)(JNIEnv *env, jclass c) {
    /* no domain is ever joined */
    jclass cls = (*env)->FindClass(env, PKG "RetrieveJoinedDomainsResponse");
    return cls ? (*env)->NewObjectArray(env, 0, cls, NULL) : NULL;
}

JNIEXPORT jobject JNICALL FN(DRMAgentNativeBridge, nativeGenerateJoinDomainChallenge)(JNIEnv *env, jclass c,
        jobject versions, jint length, jstring service_id, jstring account_id) {
    int size;
    char *fault = read_stream(env, versions, length, &size);
    char *url = tag_value(fault, "RedirectUrl");
    free(fault);
    if (!url) {
        last_error = JNI_DRM_XML; /* the licence response names no domain controller */
        return NULL;
    }
    char *service = dup_utf(env, service_id), *account = dup_utf(env, account_id);
    char challenge[2048];
    snprintf(challenge, sizeof challenge,
             "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
             "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
             "<JoinDomain xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols\"><challenge><Data>"
             "<ServiceID>%s</ServiceID><AccountID>%s</AccountID>"
             "</Data></challenge></JoinDomain></soap:Body></soap:Envelope>",
             service ? service : "", account ? account : "");
    free(service);
    free(account);

    jclass cls = (*env)->FindClass(env, PKG "GenerateJoinDomainChallengeResponse");
    jobject r = (*env)->AllocObject(env, cls);
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "mChallenge", "[B"),
                           to_byte_array(env, challenge, strlen(challenge)));
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "mDomainControllerURL", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, url));
    free(url);
    return r;
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeDatabaseStoreCleanup)(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT jbyteArray JNICALL FN(DRMAgentNativeBridge, nativeGetPlayReadyDeviceID)(JNIEnv *env, jclass c) {
    char host[256] = "localhost";
    gethostname(host, sizeof host - 1);
    return to_byte_array(env, host, strlen(host));
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeInitializeAgent)(JNIEnv *env, jclass c, jstring files_dir,
        jstring libs_dir, jstring device_id, jint log_level, jbyteArray rad, jboolean pki_installed) {
    return refuse_licence();
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeInstallDrmData)(JNIEnv *env, jclass c, jobject stream, jint length,
        jint type, jstring friendly_name, jstring custom_data, jobject holder) {
    int size;
    free(read_stream(env, stream, length, &size));
    /* the stand-in holds no licences and processes no entitlement data */
    last_error = -50;
    return -50;
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeIsSecureDevice)(JNIEnv *env, jclass c) {
    return 1;
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeIsTimeTrusted)(JNIEnv *env, jclass c) {
    return 1;
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeLoadPkiCredentials)(JNIEnv *env, jclass c, jbyteArray data,
        jint length, jint type, jstring files_dir) {
    return 0;
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeUninitializeAgent)(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeShakedown)(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeGetLastError)(JNIEnv *env, jclass c) {
    return last_error;
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeDatabaseStoreReset)(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeVerifyRootDetectionSupportFeature)(JNIEnv *env, jclass c) {
    return refuse_licence();
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeSetHdmiFromBroadcast)(JNIEnv *env, jclass c, jboolean on) {
    hdmi_connected = on;
    return 0;
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeSetHdcpFromBroadcast)(JNIEnv *env, jclass c, jboolean on) {
    hdcp_protected = on;
    return 0;
}

JNIEXPORT jint JNICALL FN(DRMAgentNativeBridge, nativeSetMiracastFromBroadcast)(JNIEnv *env, jclass c, jboolean on) {
    miracast_open = on;
    return 0;
}

/* ================================================================ QOS feature checks */

JNIEXPORT jint JNICALL FN(DRMAgentImpl, nativeVerifyQosApiSupportFeature)(JNIEnv *env, jobject self) {
    return refuse_licence();
}

JNIEXPORT jint JNICALL FN(DRMAgentConfigurationImpl, nativeVerifyQosApiSupportFeature)(JNIEnv *env, jobject self) {
    return refuse_licence();
}

/* ================================================================ DRMContentImpl */

static content_entry *content_get(int handle) {
    pthread_mutex_lock(&lock);
    content_entry *e = table_get(contents, MAX_CONTENTS, sizeof(content_entry), handle);
    pthread_mutex_unlock(&lock);
    return e;
}

static int content_add(char *data, int size, int is_path) {
    pthread_mutex_lock(&lock);
    int h = table_add(contents, MAX_CONTENTS, sizeof(content_entry));
    if (h) {
        contents[h - 1].data = data;
        contents[h - 1].size = size;
        contents[h - 1].is_path = is_path;
    } else {
        free(data);
        last_error = JNI_DRM_NOMEMORY;
    }
    pthread_mutex_unlock(&lock);
    return h;
}

JNIEXPORT jint JNICALL FN(DRMContentImpl, nativeInitializeFromBytes)(JNIEnv *env, jobject self, jbyteArray header,
        jboolean exporter) {
    if (header == NULL) {
        last_error = JNI_DRM_FAILURE;
        return -1;
    }
    int size = (*env)->GetArrayLength(env, header);
    char *data = malloc(size + 1);
    (*env)->GetByteArrayRegion(env, header, 0, size, (jbyte *)data);
    data[size] = 0;
    return content_add(data, size, 0);
}

JNIEXPORT jint JNICALL FN(DRMContentImpl, nativeInitialize)(JNIEnv *env, jobject self, jstring path, jboolean exporter) {
    char *p = dup_utf(env, path);
    if (p == NULL || access(p, R_OK) != 0) {
        free(p);
        last_error = JNI_DRM_FILE_OPEN;
        return -1;
    }
    return content_add(p, strlen(p), 1);
}

/* type is DRMMetaData.ordinal() + 1 */
JNIEXPORT jstring JNICALL FN(DRMContentImpl, nativeGetMetaData)(JNIEnv *env, jobject self, jint handle, jint type) {
    content_entry *e = content_get(handle);
    if (!e || e->is_path) return NULL;
    const char *tag = type == 1 ? "KID"                      /* CONTENT_ID */
                    : (type == 2 || type == 14) ? "LA_URL"   /* RI_URL, RI_URL_SILENT */
                    : type == 15 ? "LUI_URL"                 /* WEB_INITIATOR_URL_SILENT */
                    : NULL;
    if (!tag) return NULL;
    char *text = header_text(e->data, e->size);
    char *value = tag_value(text, tag);
    free(text);
    jstring r = value ? (*env)->NewStringUTF(env, value) : NULL;
    free(value);
    return r;
}

JNIEXPORT jint JNICALL FN(DRMContentImpl, nativeGetConstraint)(JNIEnv *env, jobject self, jint handle, jint permission,
        jobject constraint) {
    if (!content_get(handle)) return -1;
    jclass cls = (*env)->GetObjectClass(env, constraint);
    (*env)->SetIntField(env, constraint, (*env)->GetFieldID(env, cls, "nativeRightsStatus", "I"), RIGHTS_STATUS_NO_RIGHTS);
    (*env)->SetLongField(env, constraint, (*env)->GetFieldID(env, cls, "startDate", "J"), -1);
    (*env)->SetLongField(env, constraint, (*env)->GetFieldID(env, cls, "endDate", "J"), -1);
    return 0;
}

JNIEXPORT jbyteArray JNICALL FN(DRMContentImpl, nativeGenerateLicenseChallenge)(JNIEnv *env, jobject self, jint handle,
        jstring custom_data, jint challenge_type) {
    content_entry *e = content_get(handle);
    if (!e) return NULL;
    char *header = e->is_path ? strdup("") : header_text(e->data, e->size);
    char *custom = dup_utf(env, custom_data);
    size_t cap = strlen(header) + (custom ? strlen(custom) : 0) + 1024;
    char *challenge = malloc(cap);
    snprintf(challenge, cap,
             "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
             "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
             "<AcquireLicense xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols\"><challenge>"
             "<Challenge><LA><ContentHeader>%s</ContentHeader><CustomData>%s</CustomData></LA></Challenge>"
             "</challenge></AcquireLicense></soap:Body></soap:Envelope>",
             header, custom ? custom : "");
    jbyteArray r = to_byte_array(env, challenge, strlen(challenge));
    free(header);
    free(custom);
    free(challenge);
    return r;
}

JNIEXPORT jint JNICALL FN(DRMContentImpl, nativeSetContent)(JNIEnv *env, jobject self, jint handle, jobjectArray headers,
        jint format, jint scheme, jstring uri, jstring session, jboolean download, jint player, jboolean live) {
    return refuse_licence();
}

JNIEXPORT jint JNICALL FN(DRMContentImpl, nativeDeleteRights)(JNIEnv *env, jobject self, jint handle) {
    return 0; /* no licences are held */
}

JNIEXPORT jint JNICALL FN(DRMContentImpl, nativeStartMetering)(JNIEnv *env, jobject self, jint handle, jint type) {
    return 0;
}

JNIEXPORT jint JNICALL FN(DRMContentImpl, nativeStopMetering)(JNIEnv *env, jobject self, jint handle) {
    return 0;
}

JNIEXPORT void JNICALL FN(DRMContentImpl, nativeSetHdmiControl)(JNIEnv *env, jobject self, jint state) {
}

JNIEXPORT jint JNICALL FN(DRMContentImpl, nativeUninitialize)(JNIEnv *env, jobject self, jint handle) {
    pthread_mutex_lock(&lock);
    content_entry *e = table_get(contents, MAX_CONTENTS, sizeof(content_entry), handle);
    if (e) {
        free(e->data);
        e->used = 0;
    }
    pthread_mutex_unlock(&lock);
    return e ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(DRMContentImpl, nativeEmbedLicenses)(JNIEnv *env, jobject self, jstring path) {
    return 0; /* no licences to embed */
}

JNIEXPORT jint JNICALL FN(DRMContentImpl, nativeVerifyDownloadFeature)(JNIEnv *env, jobject self, jboolean encrypted,
        jint format) {
    return refuse_licence();
}

/* ================================================================ DRMSecureStoreImpl */

typedef struct store_entry {
    char *key, *value;
    int key_size, value_size;
    struct store_entry *next;
} store_entry;

static store_entry *store;

static char *array_bytes(JNIEnv *env, jbyteArray a, int *size) {
    *size = (*env)->GetArrayLength(env, a);
    char *d = malloc(*size ? *size : 1);
    (*env)->GetByteArrayRegion(env, a, 0, *size, (jbyte *)d);
    return d;
}

/* Unlinks and returns the entry for key (lock held), or NULL. */
static store_entry *store_take(const char *key, int key_size) {
    for (store_entry **p = &store; *p; p = &(*p)->next) {
        if ((*p)->key_size == key_size && memcmp((*p)->key, key, key_size) == 0) {
            store_entry *e = *p;
            *p = e->next;
            return e;
        }
    }
    return NULL;
}

static void store_free(store_entry *e) {
    free(e->key);
    free(e->value);
    free(e);
}

JNIEXPORT jint JNICALL FN(DRMSecureStoreImpl, nativeStoreEntry)(JNIEnv *env, jobject self, jbyteArray key, jbyteArray value) {
    store_entry *e = calloc(1, sizeof *e);
    e->key = array_bytes(env, key, &e->key_size);
    e->value = array_bytes(env, value, &e->value_size);
    pthread_mutex_lock(&lock);
    store_entry *old = store_take(e->key, e->key_size);
    e->next = store;
    store = e;
    pthread_mutex_unlock(&lock);
    if (old) store_free(old);
    return 0;
}

JNIEXPORT jbyteArray JNICALL FN(DRMSecureStoreImpl, nativeRetrieveEntry)(JNIEnv *env, jobject self, jbyteArray key) {
    int size;
    char *k = array_bytes(env, key, &size);
    jbyteArray r = NULL;
    pthread_mutex_lock(&lock);
    for (store_entry *e = store; e; e = e->next) {
        if (e->key_size == size && memcmp(e->key, k, size) == 0) {
            r = to_byte_array(env, e->value, e->value_size);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(k);
    return r;
}

JNIEXPORT jboolean JNICALL FN(DRMSecureStoreImpl, nativeIsEntryStored)(JNIEnv *env, jobject self, jbyteArray key) {
    int size, found = 0;
    char *k = array_bytes(env, key, &size);
    pthread_mutex_lock(&lock);
    for (store_entry *e = store; e && !found; e = e->next) {
        found = e->key_size == size && memcmp(e->key, k, size) == 0;
    }
    pthread_mutex_unlock(&lock);
    free(k);
    return found;
}

JNIEXPORT jboolean JNICALL FN(DRMSecureStoreImpl, nativeRemoveEntry)(JNIEnv *env, jobject self, jbyteArray key) {
    int size;
    char *k = array_bytes(env, key, &size);
    pthread_mutex_lock(&lock);
    store_entry *e = store_take(k, size);
    pthread_mutex_unlock(&lock);
    free(k);
    if (e) store_free(e);
    return e != NULL;
}

JNIEXPORT jboolean JNICALL FN(DRMSecureStoreImpl, nativeClearAllEntries)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    store_entry *e = store;
    store = NULL;
    pthread_mutex_unlock(&lock);
    while (e) {
        store_entry *next = e->next;
        store_free(e);
        e = next;
    }
    return JNI_TRUE;
}

/* ================================================================ ProxyClass */

JNIEXPORT jint JNICALL FN(nativeplayer_proxy_ProxyClass, nativeStartHTTPD)(JNIEnv *env, jobject self, jobject handler,
        jobject config, jobject features) {
    return refuse_licence();
}

JNIEXPORT jint JNICALL FN(nativeplayer_proxy_ProxyClass, nativeStopHTTPD)(JNIEnv *env, jobject self, jint handle) {
    return 0;
}

JNIEXPORT jboolean JNICALL FN(nativeplayer_proxy_ProxyClass, nativeSetPausedState)(JNIEnv *env, jobject self, jboolean paused) {
    return JNI_TRUE;
}

/* ================================================================ MP4NativeBridge */

JNIEXPORT void JNICALL FN(nativeplayer_mp4_MP4NativeBridge, nativeCreateMP4Context)(JNIEnv *env, jclass c, jstring file,
        jboolean is_piff, jint flags, jobject manifest) {
    char *path = dup_utf(env, file);
    pthread_mutex_lock(&lock);
    int h = table_add(mp4s, MAX_MP4S, sizeof(mp4_context));
    if (h) {
        mp4s[h - 1].path = path;
        mp4s[h - 1].is_piff = is_piff;
    } else {
        free(path);
    }
    pthread_mutex_unlock(&lock);
    jclass cls = (*env)->GetObjectClass(env, manifest);
    (*env)->CallVoidMethod(env, manifest, (*env)->GetMethodID(env, cls, "setMP4SplitContextPtr", "(I)V"), h);
}

JNIEXPORT jint JNICALL FN(nativeplayer_mp4_MP4NativeBridge, nativeCleanup)(JNIEnv *env, jclass c, jint handle) {
    pthread_mutex_lock(&lock);
    mp4_context *m = table_get(mp4s, MAX_MP4S, sizeof(mp4_context), handle);
    if (m) {
        free(m->path);
        free(m->source);
        m->used = 0;
    }
    pthread_mutex_unlock(&lock);
    return m ? 0 : -1;
}

static unsigned be32(const unsigned char *p) {
    return (unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

/* Finds the first box of a type in p[0 .. size), going down moov/trak/mdia/minf/stbl to the sample descriptions
 * (past the fields of stsd and of the avc1 and mp4a entries); returns its payload and sets *len, or NULL. */
static const unsigned char *find_box(const unsigned char *p, int size, const char *type, int *len) {
    static const struct { char type[5]; int skip; } parents[] = {
        {"moov", 0}, {"trak", 0}, {"mdia", 0}, {"minf", 0}, {"stbl", 0}, {"stsd", 8}, {"avc1", 78}, {"mp4a", 28}};
    for (int at = 0, box; at + 8 <= size && (box = be32(p + at)) >= 8 && box <= size - at; at += box) {
        if (memcmp(p + at + 4, type, 4) == 0) {
            *len = box - 8;
            return p + at + 8;
        }
        for (int i = 0; i < 8; i++) {
            const unsigned char *found;
            if (memcmp(p + at + 4, parents[i].type, 4) == 0 && parents[i].skip <= box - 8
                    && (found = find_box(p + at + 8 + parents[i].skip, box - 8 - parents[i].skip, type, len))) return found;
        }
    }
    return NULL;
}

/* Skips an MPEG-4 descriptor's tag and size; returns its payload and sets *size. */
static const unsigned char *descriptor(const unsigned char *p, int *size) {
    for (*size = 0, p++; *p & 0x80; p++) *size = *size << 7 | (*p & 0x7f);
    *size = *size << 7 | *p;
    return p + 1;
}

static char *hex(char *out, const unsigned char *p, int n) {
    for (int i = 0; i < n; i++) out += sprintf(out, "%02X", p[i]);
    return out;
}

/* The movie's duration in 100 ns units, from mvhd (version 1 has 64-bit times). */
static long long mp4_duration(mp4_context *m) {
    int n;
    const unsigned char *h = find_box((unsigned char *)m->source, m->source_size, "mvhd", &n);
    if (!h) return 0;
    long long duration = h[0] == 1 ? (long long)be32(h + 24) << 32 | be32(h + 28) : be32(h + 16);
    unsigned timescale = be32(h + (h[0] == 1 ? 20 : 12));
    return timescale ? duration * 10000000 / timescale : 0;
}

/* The whole file is described as one video and one audio fragment starting at 0, from its boxes: the duration
 * from mvhd, the video's SPS and PPS from avcC (each after a start code) and the audio's AudioSpecificConfig
 * (with its sampling rate and channels) from esds. */
JNIEXPORT jbyteArray JNICALL FN(nativeplayer_mp4_MP4NativeBridge, nativeRetrieveClientManifest)(JNIEnv *env, jclass c,
        jint handle) {
    static const int rates[16] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    mp4_context *m = mp4_get(env, handle);
    if (!m || !m->source) {
        last_error = JNI_DRM_FILE_OPEN;
        return NULL;
    }
    const unsigned char *src = (unsigned char *)m->source, *q;
    int n, rate = 0, channels = 0;
    char *video = calloc(1, 1), *audio = calloc(1, 1);
    if ((q = find_box(src, m->source_size, "avcC", &n))) {
        char *w = video = realloc(video, 4 * n + 1);
        q += 5; /* then the SPS count (low 5 bits) and the SPS, the PPS count and the PPS, each NAL unit after its length */
        for (int sets = 2; sets--; ) {
            for (int count = sets ? *q++ & 0x1f : *q++; count--; q += 2 + (q[0] << 8 | q[1])) {
                w = hex(w + sprintf(w, "00000001"), q + 2, q[0] << 8 | q[1]);
            }
        }
    }
    if ((q = find_box(src, m->source_size, "esds", &n))) {
        q = descriptor(q + 4, &n); /* ES_Descriptor: ES_ID, flags and what they announce */
        int flags = q[2];
        q += 3 + (flags & 0x80 ? 2 : 0);
        q += flags & 0x40 ? 1 + *q : 0;
        q += flags & 0x20 ? 2 : 0;
        q = descriptor(q, &n); /* DecoderConfigDescriptor: 13 bytes, then the DecoderSpecificInfo */
        q = descriptor(q + 13, &n);
        hex(audio = realloc(audio, 2 * n + 1), q, n);
        rate = rates[(q[0] & 7) << 1 | q[1] >> 7];
        channels = q[1] >> 3 & 15;
    }
    long long duration = mp4_duration(m);
    size_t cap = strlen(video) + strlen(audio) + 2048;
    char *xml = malloc(cap);
    snprintf(xml, cap,
             "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
             "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" TimeScale=\"10000000\" Duration=\"%lld\">"
             "<StreamIndex Type=\"video\" Name=\"video\" Chunks=\"1\" QualityLevels=\"1\" TimeScale=\"10000000\""
             " Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
             "<QualityLevel Index=\"0\" Bitrate=\"%d\" FourCC=\"H264\" CodecPrivateData=\"%s\"/><c t=\"0\" d=\"%lld\"/></StreamIndex>"
             "<StreamIndex Type=\"audio\" Name=\"audio\" Chunks=\"1\" QualityLevels=\"1\" TimeScale=\"10000000\""
             " Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">"
             "<QualityLevel Index=\"0\" Bitrate=\"0\" FourCC=\"AACL\" SamplingRate=\"%d\" Channels=\"%d\""
             " BitsPerSample=\"16\" PacketSize=\"4\" AudioTag=\"255\" CodecPrivateData=\"%s\"/><c t=\"0\" d=\"%lld\"/></StreamIndex>"
             "</SmoothStreamingMedia>",
             duration, m->source_size * 8, video, duration, rate, channels, audio, duration);
    jbyteArray r = to_byte_array(env, xml, strlen(xml));
    free(video);
    free(audio);
    free(xml);
    return r;
}

JNIEXPORT jobject JNICALL FN(nativeplayer_mp4_MP4NativeBridge, nativeRetrieveAvailableKeyIdentifiers)(JNIEnv *env,
        jclass c, jint handle) {
    /* no key identifiers: the stand-in reads no protection boxes */
    jclass list = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, list, (*env)->GetMethodID(env, list, "<init>", "()V"));
}

JNIEXPORT jstring JNICALL FN(nativeplayer_mp4_MP4NativeBridge, nativeRetrieveAPID)(JNIEnv *env, jclass c, jint handle) {
    return NULL;
}

JNIEXPORT jstring JNICALL FN(nativeplayer_mp4_MP4NativeBridge, nativeRetrieveBaseLocation)(JNIEnv *env, jclass c, jint handle) {
    return NULL;
}

/* Passes the source bytes through as the fragment, in a buffer the pool takes back. */
JNIEXPORT jobject JNICALL FN(nativeplayer_mp4_MP4NativeBridge, nativeRetrieveFragment)(JNIEnv *env, jclass c, jint handle,
        jstring file, jboolean keep_tfra) {
    mp4_context *m = mp4_get(env, handle);
    if (!m || !m->source) {
        jclass io = (*env)->FindClass(env, "java/io/IOException");
        (*env)->ThrowNew(env, io, "MP4 source not readable");
        return NULL;
    }
    jobject buffer = new_buffer(env, m->source, m->source_size, m->source_size);
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jobject size = (*env)->CallStaticObjectMethod(env, integer,
            (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), m->source_size);
    jclass pair = (*env)->FindClass(env, "android/util/Pair");
    return (*env)->NewObject(env, pair, (*env)->GetMethodID(env, pair, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V"),
                             buffer, size);
}

/* A media playlist of one segment, as long as the movie, named after the requested playlist. */
JNIEXPORT jstring JNICALL FN(nativeplayer_mp4_MP4NativeBridge, nativeRetrieveVariantPlaylist)(JNIEnv *env, jclass c,
        jint handle, jstring file) {
    mp4_context *m = mp4_get(env, handle);
    if (!m || !m->source) return NULL;
    double seconds = mp4_duration(m) / 1e7;
    char *name = dup_utf(env, file);
    char *dot = strrchr(name, '.');
    if (dot) *dot = 0;
    char playlist[1024];
    snprintf(playlist, sizeof playlist,
             "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:%d\n#EXT-X-MEDIA-SEQUENCE:0\n"
             "#EXTINF:%.3f,\n%s-0.ts\n#EXT-X-ENDLIST\n", (int)(seconds + 0.999), seconds, name);
    free(name);
    return (*env)->NewStringUTF(env, playlist);
}

JNIEXPORT jint JNICALL FN(nativeplayer_mp4_MP4NativeBridge, nativeRetrieveTSSegment)(JNIEnv *env, jclass c, jint handle,
        jobjectArray headers, jstring file, jboolean pass_headers, jboolean force_wait, jboolean is_piff, jobject info) {
    mp4_context *m = mp4_get(env, handle);
    if (!m || !m->source) {
        last_error = JNI_DRM_FILE_OPEN;
        return JNI_DRM_FILE_OPEN;
    }
    char *data = malloc(m->source_size ? m->source_size : 1);
    memcpy(data, m->source, m->source_size);
    set_segment(env, info, data, m->source_size);
    return 0;
}

/* ================================================================ Smooth / DASH buffers */

/* Stores the chunk's bytes unchanged as the "decrypted" data. */
JNIEXPORT jint JNICALL FN(nativeplayer_smooth_Chunkinator, ingestDataChunkByteBuffer)(JNIEnv *env, jobject self,
        jint stream_index, jboolean secondary, jobject data, jint length, jobject out) {
    char *copy = malloc(length > 0 ? length : 1);
    char *src = (*env)->GetDirectBufferAddress(env, data);
    if (src) {
        memcpy(copy, src, length);
    } else {
        jclass bb = (*env)->GetObjectClass(env, data);
        jbyteArray array = (*env)->CallObjectMethod(env, data, (*env)->GetMethodID(env, bb, "array", "()[B"));
        jint offset = (*env)->CallIntMethod(env, data, (*env)->GetMethodID(env, bb, "arrayOffset", "()I"));
        if ((*env)->ExceptionCheck(env)) {
            free(copy);
            return JNI_DRM_FAILURE;
        }
        (*env)->GetByteArrayRegion(env, array, offset, length, (jbyte *)copy);
    }
    jclass cls = (*env)->GetObjectClass(env, out);
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, "_dataReference", "I"), buffer_add(copy, length));
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, "_dataSize", "I"), length);
    (*env)->SetObjectField(env, out, (*env)->GetFieldID(env, cls, "_data", "Ljava/nio/ByteBuffer;"),
                           (*env)->NewDirectByteBuffer(env, copy, length));
    return 0;
}

/* Appends the bytes of the DataChunks in an Object[] to *data. */
static void append_chunks(JNIEnv *env, jobjectArray chunks, char **data, int *size) {
    if (chunks == NULL) return;
    jclass dc = (*env)->FindClass(env, PKG "internal/nativeplayer/DataChunk");
    jfieldID ref = (*env)->GetFieldID(env, dc, "_dataReference", "I");
    jfieldID len = (*env)->GetFieldID(env, dc, "_dataSize", "I");
    int n = (*env)->GetArrayLength(env, chunks);
    for (int i = 0; i < n; i++) {
        jobject chunk = (*env)->GetObjectArrayElement(env, chunks, i);
        if (chunk == NULL) continue;
        int h = (*env)->GetIntField(env, chunk, ref), l = (*env)->GetIntField(env, chunk, len);
        pthread_mutex_lock(&lock);
        native_buffer *b = table_get(buffers, MAX_BUFFERS, sizeof(native_buffer), h);
        if (b && l <= b->size) {
            *data = realloc(*data, *size + l + 1);
            memcpy(*data + *size, b->ptr, l);
            *size += l;
        }
        pthread_mutex_unlock(&lock);
        (*env)->DeleteLocalRef(env, chunk);
    }
}

/* The "TS segment" is the video chunks' bytes followed by the audio chunks' bytes. */
JNIEXPORT jint JNICALL FN(nativeplayer_smooth_SmoothStreamingSegmentator, muxSegment)(JNIEnv *env, jclass c,
        jobject request, jobject info) {
    jclass cls = (*env)->GetObjectClass(env, request);
    char *data = malloc(1);
    int size = 0;
    append_chunks(env, (*env)->GetObjectField(env, request,
            (*env)->GetFieldID(env, cls, "_decryptedVideoChunks", "[Ljava/lang/Object;")), &data, &size);
    append_chunks(env, (*env)->GetObjectField(env, request,
            (*env)->GetFieldID(env, cls, "_decryptedAudioChunks", "[Ljava/lang/Object;")), &data, &size);
    set_segment(env, info, data, size);
    return 0;
}

/* The "TS segment" is the loaded bytes of the video chunks[start .. start + length) followed by those of the
 * audio chunks[total .. total + audio_start), which SegmentSource puts right after them (total = start + length)
 * and counts in audio_start. */
JNIEXPORT jint JNICALL FN(nativeplayer_dash_SegmentSource, muxSegment)(JNIEnv *env, jclass c, jint handle, jobject info,
        jobjectArray chunks, jint start, jint length, jlong base, jint total, jint audio_start, jlong audio_base, jint id) {
    jclass chunk_cls = (*env)->FindClass(env, PKG "internal/nativeplayer/dash/Chunk");
    jfieldID field = (*env)->GetFieldID(env, chunk_cls, "_data", "[B");
    int n = (*env)->GetArrayLength(env, chunks), size = 0;
    char *data = malloc(1);
    for (int i = start; i < total + audio_start && i < n; i++) {
        jobject chunk = (*env)->GetObjectArrayElement(env, chunks, i);
        jbyteArray bytes = chunk ? (*env)->GetObjectField(env, chunk, field) : NULL;
        if (bytes == NULL) continue;
        int l = (*env)->GetArrayLength(env, bytes);
        data = realloc(data, size + l + 1);
        (*env)->GetByteArrayRegion(env, bytes, 0, l, (jbyte *)data + size);
        size += l;
        (*env)->DeleteLocalRef(env, bytes);
        (*env)->DeleteLocalRef(env, chunk);
    }
    set_segment(env, info, data, size);
    return 0;
}

JNIEXPORT void JNICALL FN(nativeplayer_smooth_Chunk, free)(JNIEnv *env, jclass c, jint reference) {
    buffer_free(reference);
}

JNIEXPORT jint JNICALL FN(nativeplayer_TSSegmentInfo, free)(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID ref = (*env)->GetFieldID(env, cls, "_dataReference", "I");
    buffer_free((*env)->GetIntField(env, self, ref));
    (*env)->SetIntField(env, self, ref, 0);
    return 0;
}

/* ================================================================ ExoPlayer HLS conversion */

typedef struct {
    int used;
    jlong total;   /* the upstream length, or -1 when unknown */
    jlong added;
    char *data;    /* bytes added and not yet read: data[pos .. size) */
    int size, pos;
} conversion;

#define MAX_CONVERSIONS 64

static conversion conversions[MAX_CONVERSIONS];

static conversion *conversion_get(jlong handle) {
    pthread_mutex_lock(&lock);
    conversion *v = table_get(conversions, MAX_CONVERSIONS, sizeof(conversion), (int)handle);
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT void JNICALL FN(exoplayer_hls_HlsEncryptionConversionDataSource, nativeConversionSetup)(JNIEnv *env,
        jobject self, jlong context) {
    /* nothing to set up: the stand-in has no download-and-play context */
}

JNIEXPORT jlong JNICALL FN(exoplayer_hls_HlsEncryptionConversionDataSource, nativeConversionOpen)(JNIEnv *env,
        jobject self, jlong context, jlong total) {
    pthread_mutex_lock(&lock);
    int h = table_add(conversions, MAX_CONVERSIONS, sizeof(conversion));
    if (h) {
        conversions[h - 1].total = total;
    } else {
        last_error = JNI_DRM_NOMEMORY;
    }
    pthread_mutex_unlock(&lock);
    return h;
}

JNIEXPORT void JNICALL FN(exoplayer_hls_HlsEncryptionConversionDataSource, nativeConversionClose)(JNIEnv *env,
        jobject self, jlong handle) {
    pthread_mutex_lock(&lock);
    conversion *v = table_get(conversions, MAX_CONVERSIONS, sizeof(conversion), (int)handle);
    if (v) {
        free(v->data);
        v->used = 0;
    }
    pthread_mutex_unlock(&lock);
}

/* More input is wanted while no output is pending and the upstream has bytes left. */
JNIEXPORT jboolean JNICALL FN(exoplayer_hls_HlsEncryptionConversionDataSource, nativeConversionShouldBufferMore)(
        JNIEnv *env, jobject self, jlong handle) {
    conversion *v = conversion_get(handle);
    return v && v->pos == v->size && (v->total < 0 || v->added < v->total);
}

JNIEXPORT void JNICALL FN(exoplayer_hls_HlsEncryptionConversionDataSource, nativeConversionAddBytes)(JNIEnv *env,
        jobject self, jlong handle, jbyteArray bytes, jint offset, jint length) {
    conversion *v = conversion_get(handle);
    if (!v || length <= 0) return;
    if (v->pos == v->size) v->pos = v->size = 0;
    v->data = realloc(v->data, v->size + length);
    (*env)->GetByteArrayRegion(env, bytes, offset, length, (jbyte *)v->data + v->size);
    v->size += length;
    v->added += length;
}

/* Passing through keeps the length: the upstream's, or -1 when it is unknown. */
JNIEXPORT jlong JNICALL FN(exoplayer_hls_HlsEncryptionConversionDataSource, nativeConversionResolveLen)(JNIEnv *env,
        jobject self, jlong handle) {
    conversion *v = conversion_get(handle);
    return v ? v->total : JNI_DRM_FAILURE;
}

/* Copies out pending bytes unchanged; -1 when none are pending. */
JNIEXPORT jint JNICALL FN(exoplayer_hls_HlsEncryptionConversionDataSource, nativeConversionRead)(JNIEnv *env,
        jobject self, jlong handle, jbyteArray buffer, jint offset, jint length) {
    conversion *v = conversion_get(handle);
    if (!v || v->pos == v->size) return -1;
    int n = v->size - v->pos < length ? v->size - v->pos : length;
    (*env)->SetByteArrayRegion(env, buffer, offset, n, (const jbyte *)v->data + v->pos);
    v->pos += n;
    return n;
}

/* ================================================================ ExoplayerNativeBridge */

/* There is no codec to decrypt into, and no licence: the protected sample is refused as having no key. */
JNIEXPORT void JNICALL FN(exoplayer_ExoplayerNativeBridge, queueInputBuffer)(JNIEnv *env, jclass c, jlong codec,
        jobject buffer, jint daand, jint content, jbyteArray key, jobject box, jint box_size, jint index, jint offset,
        jint size, jlong time_us, jint flags) {
    jclass cls = (*env)->FindClass(env, "android/media/MediaCodec$CryptoException");
    jobject e = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V"),
                                  1 /* ERROR_NO_KEY */, (*env)->NewStringUTF(env, "no licence for the sample's key"));
    (*env)->Throw(env, e);
}
