/* Stands in for the maker's updater engine (libupdater with run_pie) behind up.EngineManagerWrapper:
 * it holds no licence key and knows no update server, so it refuses every licence and every update. */
#include "EngineManager.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define UP_ENGINE_ID 2	/* SDKManager.ENGINE_ID.UPDATER - 1, as written to mgrcfg */

/* ST.n indexes of UPSymTable.java */
#define ST_UP_ELEMENT 53
#define ST_UP_ELEMENT_ABI 56
#define ST_UP_ELEMENT_CLIENT_ID 57
#define ST_UP_RESULT 60
#define ST_UP_RESULT_AUTH 61
#define ST_UP_INFO 68

#define RET_BUSY -3
#define RET_NOT_INITIALIZED -17
#define RET_ERR_FILE_OPEN -250
#define RET_UP_INVALID_PARAMETER -1000
#define RET_UP_INVALID_LICENSE -1011
#define RET_UP_CANCEL_DOWNLOAD -1031
#define RET_UP_AUTH_SERVER_ACK_ERROR -1101
#define RET_UP_SZ_CONF_FILE_NOT_FOUND -1104

#define AUTH_FAILED 2	/* Updater.AUTHENTICATION_RESULT */

static pthread_mutex_t up_lock = PTHREAD_MUTEX_INITIALIZER;
static int up_loaded = 0;
static int up_debug = 0;
static int up_updating = 0;
static int up_canceled = 0;
static char up_version[64];
static int up_min_api, up_max_api;
static char up_telsarix[4096];

static int up_first_line(const char *path, char *line, size_t size)
{
	FILE *f = fopen(path, "r");

	if (f == NULL)
		return -1;
	if (fgets(line, (int) size, f) == NULL)
		line[0] = 0;
	fclose(f);
	line[strcspn(line, "\r\n")] = 0;
	return 0;
}

/* The version of the SUarez tools, from the "version" file Updater unpacked into engine/SUarez. */
static int up_suarez_version(char *version, size_t size)
{
	char path[4200];

	snprintf(path, sizeof(path), "%sengine/SUarez/version", up_telsarix);
	return up_first_line(path, version, size) == 0 ? 0 : RET_UP_SZ_CONF_FILE_NOT_FOUND;
}

/* Calls the UpdateElement getter named by ST.n[index]; NULL when it answers null. */
static jobject up_element_string(JNIEnv *env, jclass cls, jobject element, int index)
{
	jmethodID getter = (*env)->GetMethodID(env, cls, EM_symbol(index), "()Ljava/lang/String;");

	return getter == NULL ? NULL : (*env)->CallObjectMethod(env, element, getter);
}

static void up_set_int(JNIEnv *env, jclass cls, jobject obj, int index, int value)
{
	(*env)->SetIntField(env, obj, EM_field(env, cls, index, "I"), value);
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_loadUpdater(JNIEnv *env, jobject thiz, jstring updaterPath)
{
	const char *updater = (*env)->GetStringUTFChars(env, updaterPath, NULL);
	char version[64];
	int minApi, maxApi, result = RET_ERR_FILE_OPEN;

	if (EM_read_engine(updater, version, &minApi, &maxApi) == 0) {
		pthread_mutex_lock(&up_lock);
		strcpy(up_version, version);
		up_min_api = minApi;
		up_max_api = maxApi;
		up_loaded = 1;
		pthread_mutex_unlock(&up_lock);
		result = 0;
	}
	(*env)->ReleaseStringUTFChars(env, updaterPath, updater);
	return result;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_initUpdater(JNIEnv *env, jobject thiz, jstring telsarixPath, jint apiLevel)
{
	const char *telsarix;
	int result = RET_NOT_INITIALIZED;

	telsarix = (*env)->GetStringUTFChars(env, telsarixPath, NULL);
	pthread_mutex_lock(&up_lock);
	if (up_loaded) {
		snprintf(up_telsarix, sizeof(up_telsarix), "%s", telsarix);
		result = 0;
	}
	pthread_mutex_unlock(&up_lock);
	(*env)->ReleaseStringUTFChars(env, telsarixPath, telsarix);
	return result;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_unloadUpdater(JNIEnv *env, jobject thiz)
{
	int result = RET_NOT_INITIALIZED;

	pthread_mutex_lock(&up_lock);
	if (up_updating) {
		result = RET_BUSY;
	} else if (up_loaded) {
		up_loaded = 0;
		up_telsarix[0] = 0;
		result = 0;
	}
	pthread_mutex_unlock(&up_lock);
	return result;
}

/* No licence key is held here, so no serial number is ever valid. */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_checkLicenseValidity(JNIEnv *env, jobject thiz, jstring serialNum, jstring packageName)
{
	return RET_UP_INVALID_LICENSE;
}

/* Without a licence no operation is granted. */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_getOperationFlag(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_getUpdaterVersion(JNIEnv *env, jobject thiz, jobject buffer)
{
	char version[64];
	int loaded;

	pthread_mutex_lock(&up_lock);
	strcpy(version, up_version);
	loaded = up_loaded;
	pthread_mutex_unlock(&up_lock);
	return loaded ? EM_append(env, buffer, version) : RET_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_getSuarezVersion(JNIEnv *env, jobject thiz, jobject buffer)
{
	char version[64];
	int result;

	pthread_mutex_lock(&up_lock);
	result = up_loaded ? up_suarez_version(version, sizeof(version)) : RET_NOT_INITIALIZED;
	pthread_mutex_unlock(&up_lock);
	return result == 0 ? EM_append(env, buffer, version) : result;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_getVersionAll(JNIEnv *env, jobject thiz, jobject versions)
{
	char version[64], suarez[64];
	int result;

	pthread_mutex_lock(&up_lock);
	strcpy(version, up_version);
	result = up_loaded ? up_suarez_version(suarez, sizeof(suarez)) : RET_NOT_INITIALIZED;
	pthread_mutex_unlock(&up_lock);
	if (result != 0)
		return result;
	if (EM_put(env, versions, "libupdater.so", version) != 0 || EM_put(env, versions, "SUarez", suarez) != 0)
		return -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_getMinAPILevel(JNIEnv *env, jobject thiz)
{
	int level;

	pthread_mutex_lock(&up_lock);
	level = up_loaded ? up_min_api : RET_NOT_INITIALIZED;
	pthread_mutex_unlock(&up_lock);
	return level;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_getMaxAPILevel(JNIEnv *env, jobject thiz)
{
	int level;

	pthread_mutex_lock(&up_lock);
	level = up_loaded ? up_max_api : RET_NOT_INITIALIZED;
	pthread_mutex_unlock(&up_lock);
	return level;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_setDebugOption(JNIEnv *env, jobject thiz)
{
	char path[4200];

	pthread_mutex_lock(&up_lock);
	if (!up_loaded) {
		pthread_mutex_unlock(&up_lock);
		return RET_NOT_INITIALIZED;
	}
	snprintf(path, sizeof(path), "%sengine/mgrcfg", up_telsarix);
	up_debug = EM_debug_level(path, UP_ENGINE_ID);
	pthread_mutex_unlock(&up_lock);
	return 0;
}

/* Runs the update steps the element asks for as far as this host allows: its parameters, the
 * SUarez tools, then authentication, which needs the update server this stand-in does not have. */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_startUpdate(JNIEnv *env, jobject thiz, jobject element, jobject result)
{
	jclass elementClass = EM_class(env, ST_UP_ELEMENT), resultClass;
	jobject abi, clientID;
	char suarez[4200];
	struct stat st;
	int code;

	if (elementClass == NULL || (resultClass = EM_class(env, ST_UP_RESULT)) == NULL)
		return RET_NOT_INITIALIZED;
	abi = up_element_string(env, elementClass, element, ST_UP_ELEMENT_ABI);
	clientID = up_element_string(env, elementClass, element, ST_UP_ELEMENT_CLIENT_ID);
	if ((*env)->ExceptionCheck(env))
		return RET_UP_INVALID_PARAMETER;

	pthread_mutex_lock(&up_lock);
	if (!up_loaded || up_telsarix[0] == 0) {
		pthread_mutex_unlock(&up_lock);
		return RET_NOT_INITIALIZED;
	}
	if (up_updating) {
		pthread_mutex_unlock(&up_lock);
		return RET_BUSY;
	}
	up_updating = 1;
	up_canceled = 0;
	snprintf(suarez, sizeof(suarez), "%sengine/SUarez", up_telsarix);
	pthread_mutex_unlock(&up_lock);

	if (abi == NULL || clientID == NULL) {
		code = RET_UP_INVALID_PARAMETER;
	} else if (stat(suarez, &st) != 0 || !S_ISDIR(st.st_mode)) {
		code = RET_UP_SZ_CONF_FILE_NOT_FOUND;
	} else {
		pthread_mutex_lock(&up_lock);
		code = up_canceled ? RET_UP_CANCEL_DOWNLOAD : RET_UP_AUTH_SERVER_ACK_ERROR;
		pthread_mutex_unlock(&up_lock);
		if (code == RET_UP_AUTH_SERVER_ACK_ERROR)
			up_set_int(env, resultClass, result, ST_UP_RESULT_AUTH, AUTH_FAILED);
	}
	if (up_debug)
		fprintf(stderr, "[updater] update result: %d\n", code);

	pthread_mutex_lock(&up_lock);
	up_updating = 0;
	pthread_mutex_unlock(&up_lock);
	return code;
}

/* Nothing is ever downloaded or copied here, so every count of a running update is 0. */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_getUpdateInfo(JNIEnv *env, jobject thiz, jobject info)
{
	jclass infoClass = EM_class(env, ST_UP_INFO);
	int i;

	if (infoClass == NULL)
		return RET_NOT_INITIALIZED;
	for (i = 1; i <= 4; ++i)
		up_set_int(env, infoClass, info, ST_UP_INFO + i, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_up_EngineManagerWrapper_cancelUpdate(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&up_lock);
	if (up_updating)
		up_canceled = 1;
	pthread_mutex_unlock(&up_lock);
	return 0;
}
