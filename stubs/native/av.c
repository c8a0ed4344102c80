/* Stands in for the anti-malware engine behind av.EngineManagerWrapper (libavengine is not rebuilt): it flags a file
 * that holds a pattern of v3mobiled.v3d and names it from v3mobilen.v3d; the sending queue copies into <files>/av_upload. */
#define _GNU_SOURCE
#include "EngineManager.h"

#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* ST.n indexes of AVSymTable.java */
#define ST_SINGLE_ELEMENT 73
#define ST_SINGLE_TARGET_PATH 74
#define ST_SINGLE_SCAN_SCOPE 75
#define ST_LIST_ELEMENT 76
#define ST_LIST_TARGET_DIRECTORY 77
#define ST_LIST_SCAN_SCOPE 78
#define ST_LIST_RECURSIVE 79
#define ST_MALWARE_INFO 80
#define ST_MALWARE_FILE_PATH 81
#define ST_MALWARE_SIGNATURE_NAME 82
#define ST_MALWARE_FILE_TYPE 83
#define ST_MALWARE_MALWARE_TYPE 84
#define ST_MALWARE_DETECTED_SCOPE 85
#define ST_MALWARE_SCANNER_TYPE 86
#define ST_MALWARE_SCAN_RESULT_TYPE 87
#define ST_LIST_RESULT 88
#define ST_LIST_RESULT_DETECTED_LIST 89
#define ST_LIST_RESULT_TOTAL 90
#define ST_LIST_RESULT_COMPLETED 91
#define ST_LIST_RESULT_DETECTED 92
#define ST_SENDING 93
#define ST_SENDING_PATH 94
#define ST_SENDING_FILE_TYPE 95
#define ST_FILE_STATE 96
#define ST_FILE_STATE_PATH 97
#define ST_FILE_STATE_FILE_TYPE 98
#define ST_FILE_STATE_SCAN_RESULT 99
#define ST_FILE_STATE_TASK_RESULT 100

#define AV_ERR_NOT_LOADED -1
#define AV_ERR_ENGINE -2
#define AV_ERR_SIGNATURE -3
#define AV_ERR_FILE -4
#define AV_ERR_TARGET -5
#define AV_ERR_SYMBOL -6
#define AV_CANCELED -100

/* AntiVirus constants: FILE_TYPE, SCANNER_TYPE, SCAN_RESULT_TYPE, FileState's sending codes */
#define FILE_TYPE_APK 1
#define FILE_TYPE_DEX 2
#define FILE_TYPE_GENERAL 3
#define SIGNATURE_SCANNER 0
#define SCAN_RESULT_UNKNOWN 0
#define SCAN_RESULT_BLACK 1
#define SCOPE_ALL 3
#define STATE_SEND_SERVER_START 60
#define STATE_SEND_SERVER_DONE 61

#define AV_CHUNK 65536
#define AV_LINE 4096

typedef struct {
	char id[64];
	unsigned char *pattern;
	size_t length;
	char name[256];
	int type;
	int scope;
} av_sig_t;

typedef struct {
	char name[256];
	int type;
	int scope;
	int file_type;
} av_hit_t;

typedef struct {
	char *path;
	int type;
} av_item_t;

static pthread_rwlock_t av_engine_lock = PTHREAD_RWLOCK_INITIALIZER;
static int av_loaded = 0;
static char av_engine_version[64];
static char av_signature_version[64];
static int av_min_api = -1;
static int av_max_api = -1;
static av_sig_t *av_sigs = NULL;
static int av_sig_count = 0;
static size_t av_max_length = 0;

static pthread_mutex_t av_lock = PTHREAD_MUTEX_INITIALIZER;
static int av_scanning = 0;
static volatile int av_cancel = 0;
static int av_total = 0;
static int av_completed = 0;
static int av_detected = 0;
static av_item_t *av_queue = NULL;
static int av_queue_count = 0;
static int av_sending = 0;
static volatile int av_stop_sending = 0;

/* ---- signature and engine files ---- */

static void av_chomp(char *line)
{
	size_t n = strlen(line);

	while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r'))
		line[--n] = 0;
}

static int av_hex(char c)
{
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	if (c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	return -1;
}

static void av_free_sigs(av_sig_t *sigs, int count)
{
	int i;

	for (i = 0; i < count; ++i)
		free(sigs[i].pattern);
	free(sigs);
}

/* v3mobiled.v3d: the signature version on the first line, then "id<TAB>hex pattern" lines.
 * v3mobilen.v3d: "id<TAB>malware type<TAB>detected scope<TAB>name" lines. */
static int av_read_signatures(const char *dir, char *version, av_sig_t **out, int *out_count)
{
	char path[AV_LINE], line[AV_LINE];
	av_sig_t *sigs = NULL;
	int count = 0, i, ret = 0;
	FILE *fp;

	snprintf(path, sizeof(path), "%s/v3mobiled.v3d", dir);
	if ((fp = fopen(path, "r")) == NULL)
		return AV_ERR_SIGNATURE;
	version[0] = 0;
	while (ret == 0 && fgets(line, sizeof(line), fp) != NULL) {
		char *hex = strchr(line, '\t');
		av_sig_t *sig;
		size_t n;

		av_chomp(line);
		if (line[0] == 0)
			continue;
		if (version[0] == 0) {
			snprintf(version, 64, "%s", line);
			continue;
		}
		if (hex == NULL || hex - line >= 64 || (n = strlen(hex + 1)) == 0 || n % 2 != 0) {
			ret = AV_ERR_SIGNATURE;
			break;
		}
		*hex++ = 0;
		sigs = realloc(sigs, sizeof(av_sig_t) * (count + 1));
		sig = &sigs[count++];
		memset(sig, 0, sizeof(*sig));
		strcpy(sig->id, line);
		sig->length = n / 2;
		sig->pattern = malloc(sig->length);
		for (i = 0; i < (int) sig->length; ++i) {
			int hi = av_hex(hex[2 * i]), lo = av_hex(hex[2 * i + 1]);

			if (hi < 0 || lo < 0) {
				ret = AV_ERR_SIGNATURE;
				break;
			}
			sig->pattern[i] = (unsigned char) (hi * 16 + lo);
		}
	}
	fclose(fp);

	snprintf(path, sizeof(path), "%s/v3mobilen.v3d", dir);
	if (ret == 0 && (fp = fopen(path, "r")) != NULL) {
		while (fgets(line, sizeof(line), fp) != NULL) {
			char id[64], name[256];
			int type, scope;

			av_chomp(line);
			if (sscanf(line, "%63[^\t]\t%d\t%d\t%255[^\n]", id, &type, &scope, name) != 4)
				continue;
			for (i = 0; i < count; ++i) {
				if (strcmp(sigs[i].id, id) == 0) {
					snprintf(sigs[i].name, sizeof(sigs[i].name), "%s", name);
					sigs[i].type = type;
					sigs[i].scope = scope;
				}
			}
		}
		fclose(fp);
	} else if (ret == 0) {
		ret = AV_ERR_SIGNATURE;
	}

	/* Every pattern must have a name. */
	for (i = 0; ret == 0 && i < count; ++i) {
		if (sigs[i].name[0] == 0)
			ret = AV_ERR_SIGNATURE;
	}
	if (ret != 0 || version[0] == 0) {
		av_free_sigs(sigs, count);
		return AV_ERR_SIGNATURE;
	}
	*out = sigs;
	*out_count = count;
	return 0;
}

/* ---- scanning ---- */

static int av_file_type(const unsigned char *data, size_t size)
{
	if (size >= 4 && memcmp(data, "PK\3\4", 4) == 0)
		return FILE_TYPE_APK;
	if (size >= 4 && memcmp(data, "dex\n", 4) == 0)
		return FILE_TYPE_DEX;
	return FILE_TYPE_GENERAL;
}

/* Scans one regular file for the patterns whose detected scope lies in scan_scope. Returns 0 with
 * hit->name empty for a clean file, or a negative code; a list scan (cancelable) stops at a cancel. */
static int av_scan_path(const char *path, int scan_scope, int cancelable, av_hit_t *hit)
{
	unsigned char *buf;
	size_t keep = 0, n;
	struct stat st;
	int first = 1, ret = 0, i;
	FILE *fp;

	memset(hit, 0, sizeof(*hit));
	if (path == NULL || stat(path, &st) != 0 || !S_ISREG(st.st_mode) || (fp = fopen(path, "rb")) == NULL)
		return AV_ERR_FILE;

	pthread_rwlock_rdlock(&av_engine_lock);
	if (!av_loaded) {
		pthread_rwlock_unlock(&av_engine_lock);
		fclose(fp);
		return AV_ERR_NOT_LOADED;
	}
	buf = malloc(AV_CHUNK + av_max_length);
	hit->file_type = FILE_TYPE_GENERAL;
	while (hit->name[0] == 0 && (n = fread(buf + keep, 1, AV_CHUNK, fp)) > 0) {
		size_t size = keep + n;

		if (first) {
			hit->file_type = av_file_type(buf, size);
			first = 0;
		}
		for (i = 0; i < av_sig_count; ++i) {
			av_sig_t *sig = &av_sigs[i];

			if ((sig->scope & scan_scope) != 0 && memmem(buf, size, sig->pattern, sig->length) != NULL) {
				snprintf(hit->name, sizeof(hit->name), "%s", sig->name);
				hit->type = sig->type;
				hit->scope = sig->scope;
				break;
			}
		}
		if (cancelable && av_cancel) {
			ret = AV_CANCELED;
			break;
		}
		/* The tail is kept so that a pattern across two chunks is found. */
		keep = av_max_length > 1 ? av_max_length - 1 : 0;
		if (keep > size)
			keep = size;
		memmove(buf, buf + size - keep, keep);
	}
	if (ret == 0 && ferror(fp))
		ret = AV_ERR_FILE;
	pthread_rwlock_unlock(&av_engine_lock);
	free(buf);
	fclose(fp);
	return ret;
}

typedef struct {
	char **paths;
	int count;
} av_list_t;

static void av_collect(const char *dir, int recursive, av_list_t *list)
{
	DIR *d = opendir(dir);
	struct dirent *entry;

	if (d == NULL)
		return;
	while ((entry = readdir(d)) != NULL) {
		char path[AV_LINE];
		struct stat st;

		if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0)
			continue;
		snprintf(path, sizeof(path), "%s/%s", dir, entry->d_name);
		if (lstat(path, &st) != 0)
			continue;
		if (S_ISREG(st.st_mode)) {
			list->paths = realloc(list->paths, sizeof(char *) * (list->count + 1));
			list->paths[list->count++] = strdup(path);
		} else if (S_ISDIR(st.st_mode) && recursive) {
			av_collect(path, recursive, list);
		}
	}
	closedir(d);
}

/* With no target directory: the APK (sourceDir) of each application that the running app's
 * PackageManager lists, skipping those whose file does not exist. */
static void av_collect_apps(JNIEnv *env, av_list_t *list)
{
	jclass at = (*env)->FindClass(env, "android/app/ActivityThread");
	jclass info_cls = (*env)->FindClass(env, "android/content/pm/ApplicationInfo");
	jclass list_cls = (*env)->FindClass(env, "java/util/List");
	jobject app, pm, apps;
	jfieldID fsource;
	jmethodID get;
	int count, i;

	if (at == NULL || info_cls == NULL || list_cls == NULL
			|| (app = (*env)->CallStaticObjectMethod(env, at, (*env)->GetStaticMethodID(env, at, "currentApplication",
					"()Landroid/app/Application;"))) == NULL
			|| (pm = (*env)->CallObjectMethod(env, app, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, app),
					"getPackageManager", "()Landroid/content/pm/PackageManager;"))) == NULL
			|| (apps = (*env)->CallObjectMethod(env, pm, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, pm),
					"getInstalledApplications", "(I)Ljava/util/List;"), 0)) == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	fsource = (*env)->GetFieldID(env, info_cls, "sourceDir", "Ljava/lang/String;");
	get = (*env)->GetMethodID(env, list_cls, "get", "(I)Ljava/lang/Object;");
	count = (*env)->CallIntMethod(env, apps, (*env)->GetMethodID(env, list_cls, "size", "()I"));
	for (i = 0; i < count; ++i) {
		jobject info = (*env)->CallObjectMethod(env, apps, get, i);
		char *path = info != NULL ? EM_string_field(env, info, fsource) : NULL;
		struct stat st;

		if (path != NULL && stat(path, &st) == 0 && S_ISREG(st.st_mode)) {
			list->paths = realloc(list->paths, sizeof(char *) * (list->count + 1));
			list->paths[list->count++] = path;
		} else {
			free(path);
		}
		(*env)->DeleteLocalRef(env, info);
	}
	(*env)->ExceptionClear(env);
}

/* ---- JNI helpers ---- */

static void av_set_string(JNIEnv *env, jobject obj, jfieldID fid, const char *value)
{
	jstring s = (*env)->NewStringUTF(env, value);

	(*env)->SetObjectField(env, obj, fid, s);
	(*env)->DeleteLocalRef(env, s);
}

/* Fills a MalwareInfo; NULL obj makes a new one. */
static jobject av_malware_info(JNIEnv *env, jobject obj, const char *path, const av_hit_t *hit)
{
	jclass cls = EM_class(env, ST_MALWARE_INFO);
	jfieldID fids[7];
	int i;

	if (cls == NULL)
		return NULL;
	fids[0] = EM_field(env, cls, ST_MALWARE_FILE_PATH, "Ljava/lang/String;");
	fids[1] = EM_field(env, cls, ST_MALWARE_SIGNATURE_NAME, "Ljava/lang/String;");
	for (i = 2; i < 7; ++i)
		fids[i] = EM_field(env, cls, ST_MALWARE_FILE_TYPE + i - 2, "I");
	for (i = 0; i < 7; ++i) {
		if (fids[i] == NULL)
			return NULL;
	}
	if (obj == NULL)
		obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	(*env)->DeleteLocalRef(env, cls);
	if (obj == NULL)
		return NULL;
	av_set_string(env, obj, fids[0], path);
	av_set_string(env, obj, fids[1], hit->name);
	(*env)->SetIntField(env, obj, fids[2], hit->file_type);
	(*env)->SetIntField(env, obj, fids[3], hit->type);
	(*env)->SetIntField(env, obj, fids[4], hit->scope);
	(*env)->SetIntField(env, obj, fids[5], SIGNATURE_SCANNER);
	(*env)->SetIntField(env, obj, fids[6], SCAN_RESULT_BLACK);
	return obj;
}

static int av_write_counts(JNIEnv *env, jobject result, int total, int completed, int detected)
{
	jclass cls = EM_class(env, ST_LIST_RESULT);
	jfieldID ftotal = EM_field(env, cls, ST_LIST_RESULT_TOTAL, "I");
	jfieldID fcompleted = EM_field(env, cls, ST_LIST_RESULT_COMPLETED, "I");
	jfieldID fdetected = EM_field(env, cls, ST_LIST_RESULT_DETECTED, "I");

	if (ftotal == NULL || fcompleted == NULL || fdetected == NULL) {
		(*env)->ExceptionClear(env);
		return AV_ERR_SYMBOL;
	}
	(*env)->SetIntField(env, result, ftotal, total);
	(*env)->SetIntField(env, result, fcompleted, completed);
	(*env)->SetIntField(env, result, fdetected, detected);
	(*env)->DeleteLocalRef(env, cls);
	return 0;
}

/* ---- av.EngineManagerWrapper ---- */

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_loadEngine(JNIEnv *env, jobject thiz, jstring enginePath)
{
	char version[64], sig_version[64], dir[AV_LINE], *slash;
	const char *chars;
	av_sig_t *sigs = NULL;
	int count = 0, min_api, max_api, ret, i;

	if (enginePath == NULL)
		return AV_ERR_ENGINE;
	chars = (*env)->GetStringUTFChars(env, enginePath, NULL);
	snprintf(dir, sizeof(dir), "%s", chars);
	ret = EM_read_engine(chars, version, &min_api, &max_api) == 0 ? 0 : AV_ERR_ENGINE;
	(*env)->ReleaseStringUTFChars(env, enginePath, chars);
	if (ret != 0)
		return ret;
	/* The signature files lie beside the engine file. */
	if ((slash = strrchr(dir, '/')) != NULL)
		*slash = 0;
	if ((ret = av_read_signatures(dir, sig_version, &sigs, &count)) != 0)
		return ret;

	pthread_rwlock_wrlock(&av_engine_lock);
	av_free_sigs(av_sigs, av_sig_count);
	av_sigs = sigs;
	av_sig_count = count;
	av_max_length = 0;
	for (i = 0; i < count; ++i) {
		if (sigs[i].length > av_max_length)
			av_max_length = sigs[i].length;
	}
	strcpy(av_engine_version, version);
	strcpy(av_signature_version, sig_version);
	av_min_api = min_api;
	av_max_api = max_api;
	av_loaded = 1;
	pthread_rwlock_unlock(&av_engine_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_unloadEngine(JNIEnv *env, jobject thiz)
{
	pthread_rwlock_wrlock(&av_engine_lock);
	av_free_sigs(av_sigs, av_sig_count);
	av_sigs = NULL;
	av_sig_count = 0;
	av_max_length = 0;
	av_loaded = 0;
	pthread_rwlock_unlock(&av_engine_lock);
	return 0;
}

static int av_version(JNIEnv *env, jobject buf, const char *version)
{
	char copy[64];
	int loaded;

	pthread_rwlock_rdlock(&av_engine_lock);
	loaded = av_loaded;
	strcpy(copy, version);
	pthread_rwlock_unlock(&av_engine_lock);
	if (!loaded)
		return AV_ERR_NOT_LOADED;
	return EM_append(env, buf, copy);
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_getEngineVersion(JNIEnv *env, jobject thiz, jobject buf)
{
	return av_version(env, buf, av_engine_version);
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_getSignatureVersion(JNIEnv *env, jobject thiz, jobject buf)
{
	return av_version(env, buf, av_signature_version);
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_getMinAPILevel(JNIEnv *env, jobject thiz)
{
	return av_loaded ? av_min_api : AV_ERR_NOT_LOADED;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_getMaxAPILevel(JNIEnv *env, jobject thiz)
{
	return av_loaded ? av_max_api : AV_ERR_NOT_LOADED;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_getVersionAll(JNIEnv *env, jobject thiz, jobject map)
{
	if (!av_loaded)
		return AV_ERR_NOT_LOADED;
	EM_put(env, map, "av_engine", av_engine_version);
	EM_put(env, map, "av_signature", av_signature_version);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_scanFile(JNIEnv *env, jobject thiz, jobject element, jobject info)
{
	jclass cls = EM_class(env, ST_SINGLE_ELEMENT);
	jfieldID fpath = EM_field(env, cls, ST_SINGLE_TARGET_PATH, "Ljava/lang/String;");
	jfieldID fscope = EM_field(env, cls, ST_SINGLE_SCAN_SCOPE, "I");
	av_hit_t hit;
	char *path;
	int ret;

	if (fpath == NULL || fscope == NULL || element == NULL || info == NULL) {
		(*env)->ExceptionClear(env);
		return AV_ERR_SYMBOL;
	}
	path = EM_string_field(env, element, fpath);
	ret = av_scan_path(path, (*env)->GetIntField(env, element, fscope), 0, &hit);
	if (ret == 0 && hit.name[0] != 0 && av_malware_info(env, info, path, &hit) == NULL) {
		(*env)->ExceptionClear(env);
		ret = AV_ERR_SYMBOL;
	}
	free(path);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_scanList(JNIEnv *env, jobject thiz, jobject element, jobject result)
{
	jclass cls = EM_class(env, ST_LIST_ELEMENT);
	jclass rcls = EM_class(env, ST_LIST_RESULT);
	jfieldID fdir = EM_field(env, cls, ST_LIST_TARGET_DIRECTORY, "Ljava/lang/String;");
	jfieldID fscope = EM_field(env, cls, ST_LIST_SCAN_SCOPE, "I");
	jfieldID frecursive = EM_field(env, cls, ST_LIST_RECURSIVE, "Z");
	jfieldID flist = EM_field(env, rcls, ST_LIST_RESULT_DETECTED_LIST, "Ljava/util/ArrayList;");
	av_list_t files = {NULL, 0};
	jobject detected_list;
	jmethodID add;
	char *dir;
	int scope, completed = 0, detected = 0, ret = 0, i;

	if (fdir == NULL || fscope == NULL || frecursive == NULL || flist == NULL || element == NULL || result == NULL) {
		(*env)->ExceptionClear(env);
		return AV_ERR_SYMBOL;
	}
	detected_list = (*env)->GetObjectField(env, result, flist);
	add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, detected_list), "add", "(Ljava/lang/Object;)Z");
	dir = EM_string_field(env, element, fdir);
	scope = (*env)->GetIntField(env, element, fscope);

	pthread_mutex_lock(&av_lock);
	av_scanning = 1;
	av_cancel = 0;
	av_total = av_completed = av_detected = 0;
	pthread_mutex_unlock(&av_lock);

	if (dir == NULL || dir[0] == 0)
		av_collect_apps(env, &files);
	else
		av_collect(dir, (*env)->GetBooleanField(env, element, frecursive), &files);
	pthread_mutex_lock(&av_lock);
	av_total = files.count;
	pthread_mutex_unlock(&av_lock);

	for (i = 0; i < files.count && ret == 0; ++i) {
		av_hit_t hit;
		int scanned = av_cancel ? AV_CANCELED : av_scan_path(files.paths[i], scope, 1, &hit);

		if (scanned == AV_CANCELED || scanned == AV_ERR_NOT_LOADED) {
			ret = scanned;
			break;
		}
		if (scanned == 0 && hit.name[0] != 0) {
			jobject info = av_malware_info(env, NULL, files.paths[i], &hit);

			if (info == NULL) {
				(*env)->ExceptionClear(env);
				ret = AV_ERR_SYMBOL;
				break;
			}
			(*env)->CallBooleanMethod(env, detected_list, add, info);
			(*env)->DeleteLocalRef(env, info);
			++detected;
		}
		++completed;
		pthread_mutex_lock(&av_lock);
		av_completed = completed;
		av_detected = detected;
		pthread_mutex_unlock(&av_lock);
	}

	av_write_counts(env, result, files.count, completed, detected);
	pthread_mutex_lock(&av_lock);
	av_scanning = 0;
	av_cancel = 0;
	av_total = av_completed = av_detected = 0;
	pthread_mutex_unlock(&av_lock);
	for (i = 0; i < files.count; ++i)
		free(files.paths[i]);
	free(files.paths);
	free(dir);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_getScanStatus(JNIEnv *env, jobject thiz, jobject result)
{
	int total, completed, detected;

	pthread_mutex_lock(&av_lock);
	total = av_total;
	completed = av_completed;
	detected = av_detected;
	pthread_mutex_unlock(&av_lock);
	return av_write_counts(env, result, total, completed, detected);
}

/* Returns -1 when no list scan is running. */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_cancelScanList(JNIEnv *env, jobject thiz)
{
	int ret = -1;

	pthread_mutex_lock(&av_lock);
	if (av_scanning) {
		av_cancel = 1;
		ret = 0;
	}
	pthread_mutex_unlock(&av_lock);
	return ret;
}

/* Queues a regular file once; returns the queue length. */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_setAllowFileSending(JNIEnv *env, jobject thiz, jobject properties)
{
	jclass cls = EM_class(env, ST_SENDING);
	jfieldID fpath = EM_field(env, cls, ST_SENDING_PATH, "Ljava/lang/String;");
	jfieldID ftype = EM_field(env, cls, ST_SENDING_FILE_TYPE, "I");
	struct stat st;
	char *path;
	int ret, i;

	if (fpath == NULL || ftype == NULL) {
		(*env)->ExceptionClear(env);
		return AV_ERR_SYMBOL;
	}
	path = EM_string_field(env, properties, fpath);
	if (path == NULL || stat(path, &st) != 0 || !S_ISREG(st.st_mode)) {
		free(path);
		return AV_ERR_FILE;
	}
	pthread_mutex_lock(&av_lock);
	for (i = 0; i < av_queue_count && strcmp(av_queue[i].path, path) != 0; ++i)
		;
	if (i == av_queue_count) {
		av_queue = realloc(av_queue, sizeof(av_item_t) * (av_queue_count + 1));
		av_queue[av_queue_count].path = path;
		av_queue[av_queue_count++].type = (*env)->GetIntField(env, properties, ftype);
	} else {
		free(path);
	}
	ret = av_queue_count;
	pthread_mutex_unlock(&av_lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_getReadyFileCountToSend(JNIEnv *env, jobject thiz)
{
	int count;

	pthread_mutex_lock(&av_lock);
	count = av_queue_count;
	pthread_mutex_unlock(&av_lock);
	return count;
}

static int av_copy(const char *from, const char *to)
{
	FILE *in = fopen(from, "rb"), *out;
	char buf[AV_CHUNK];
	size_t n;
	int ret = 0;

	if (in == NULL)
		return AV_ERR_FILE;
	if ((out = fopen(to, "wb")) == NULL) {
		fclose(in);
		return AV_ERR_FILE;
	}
	while ((n = fread(buf, 1, sizeof(buf), in)) > 0) {
		if (fwrite(buf, 1, n, out) != n)
			ret = AV_ERR_FILE;
	}
	if (ferror(in))
		ret = AV_ERR_FILE;
	fclose(in);
	if (fclose(out) != 0)
		ret = AV_ERR_FILE;
	return ret;
}

/* Tells the handler (if any) one stage of a file's sending, with a FileState as the message's obj. */
static void av_post_state(JNIEnv *env, jobject handler, int what, const av_item_t *item, int scan_result, int task_result)
{
	jclass cls, hcls;
	jfieldID fpath, ftype, fscan, ftask;
	jobject state, message;

	if (handler == NULL || (cls = EM_class(env, ST_FILE_STATE)) == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	fpath = EM_field(env, cls, ST_FILE_STATE_PATH, "Ljava/lang/String;");
	ftype = EM_field(env, cls, ST_FILE_STATE_FILE_TYPE, "I");
	fscan = EM_field(env, cls, ST_FILE_STATE_SCAN_RESULT, "I");
	ftask = EM_field(env, cls, ST_FILE_STATE_TASK_RESULT, "I");
	if (fpath == NULL || ftype == NULL || fscan == NULL || ftask == NULL || (state = (*env)->AllocObject(env, cls)) == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	av_set_string(env, state, fpath, item->path);
	(*env)->SetIntField(env, state, ftype, item->type);
	(*env)->SetIntField(env, state, fscan, scan_result);
	(*env)->SetIntField(env, state, ftask, task_result);
	hcls = (*env)->GetObjectClass(env, handler);
	message = (*env)->CallObjectMethod(env, handler,
			(*env)->GetMethodID(env, hcls, "obtainMessage", "(ILjava/lang/Object;)Landroid/os/Message;"), what, state);
	if (message != NULL) {
		jclass mcls = (*env)->GetObjectClass(env, message);

		(*env)->CallVoidMethod(env, message, (*env)->GetMethodID(env, mcls, "sendToTarget", "()V"));
		(*env)->DeleteLocalRef(env, mcls);
		(*env)->DeleteLocalRef(env, message);
	}
	(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, hcls);
	(*env)->DeleteLocalRef(env, state);
	(*env)->DeleteLocalRef(env, cls);
}

/* No upload server can be had: each queued file is copied into <files dir>/av_upload. Returns the
 * number of files sent, or -100 when stopSendingFiles stopped it. */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_sendFiles(JNIEnv *env, jobject thiz, jobject context, jobject handler)
{
	jobject files_dir;
	jstring files_path;
	const char *chars;
	char upload[AV_LINE];
	int sent = 0, ret = 0;

	if (context == NULL)
		return AV_ERR_TARGET;
	files_dir = (*env)->CallObjectMethod(env, context,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, context), "getFilesDir", "()Ljava/io/File;"));
	if (files_dir == NULL) {
		(*env)->ExceptionClear(env);
		return AV_ERR_TARGET;
	}
	files_path = (jstring) (*env)->CallObjectMethod(env, files_dir,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, files_dir), "getAbsolutePath", "()Ljava/lang/String;"));
	chars = (*env)->GetStringUTFChars(env, files_path, NULL);
	snprintf(upload, sizeof(upload), "%s/av_upload", chars);
	(*env)->ReleaseStringUTFChars(env, files_path, chars);
	mkdir(upload, 0700);

	pthread_mutex_lock(&av_lock);
	av_sending = 1;
	av_stop_sending = 0;
	pthread_mutex_unlock(&av_lock);

	for (;;) {
		char target[AV_LINE];
		const char *name;
		av_item_t item;
		av_hit_t hit;
		int scan_result, task_result;

		pthread_mutex_lock(&av_lock);
		if (av_stop_sending || av_queue_count == 0) {
			ret = av_stop_sending ? AV_CANCELED : sent;
			av_sending = 0;
			av_stop_sending = 0;
			pthread_mutex_unlock(&av_lock);
			break;
		}
		item = av_queue[0];
		memmove(av_queue, av_queue + 1, sizeof(av_item_t) * --av_queue_count);
		pthread_mutex_unlock(&av_lock);

		scan_result = (av_scan_path(item.path, SCOPE_ALL, 0, &hit) == 0 && hit.name[0] != 0)
				? SCAN_RESULT_BLACK : SCAN_RESULT_UNKNOWN;
		av_post_state(env, handler, STATE_SEND_SERVER_START, &item, scan_result, 0);
		name = strrchr(item.path, '/');
		snprintf(target, sizeof(target), "%s/%s", upload, name != NULL ? name + 1 : item.path);
		task_result = av_copy(item.path, target);
		if (task_result == 0)
			++sent;
		av_post_state(env, handler, STATE_SEND_SERVER_DONE, &item, scan_result, task_result);
		free(item.path);
	}
	return ret;
}

/* Returns -1 when nothing is being sent. */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_av_EngineManagerWrapper_stopSendingFiles(JNIEnv *env, jobject thiz)
{
	int ret = -1;

	pthread_mutex_lock(&av_lock);
	if (av_sending) {
		av_stop_sending = 1;
		ret = 0;
	}
	pthread_mutex_unlock(&av_lock);
	return ret;
}
