/* Stands in for the maker's RootChecker engine (librcengine) behind rc.EngineManagerWrapper: a check
 * reports the first rule of rootchecker.rcd ("id,type,path,description" a line) whose path exists. */
#include "EngineManager.h"

#include <libgen.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define RC_ENGINE_ID 1	/* SDKManager.ENGINE_ID.ROOT_CHECKER - 1, as written to mgrcfg */

/* ST.n indexes of RCSymTable.java */
#define ST_RC_ELEMENT 41
#define ST_RC_ELEMENT_SCOPES 45
#define ST_RC_INFO 46
#define ST_RC_INFO_RULE_ID 47
#define ST_RC_INFO_DESCRIPTION 48
#define ST_RC_INFO_DETECTED_TYPE 49

#define RET_NOT_INITIALIZED -17
#define RET_ERR_FILE_OPEN -250
#define RET_RC_RULE_FILE_ERROR -2001

#define DETECTED_HOOKING 0x2

/* RootChecker.DETECTED_TYPE of a rule and the CHECK_SCOPE bits that ask for it */
static const int rc_scopes[][2] = { { 0x1, 0x1 }, { 0x2, 0x6 }, { 0x4, 0x8 }, { 0x8, 0x10 } };

static pthread_mutex_t rc_lock = PTHREAD_MUTEX_INITIALIZER;
static int rc_loaded = 0;
static int rc_debug = 0;
static char rc_version[64];
static int rc_min_api, rc_max_api;
static char rc_dir[4096];

static void rc_rule_path(char *path, size_t size)
{
	snprintf(path, size, "%s/rootchecker.rcd", rc_dir);
}

/* The rule set's version is the date it was written (its mtime, taken from engine_meta.json). */
static int rc_rule_version(char *version, size_t size)
{
	char path[4200];
	struct stat st;
	struct tm tm;

	rc_rule_path(path, sizeof(path));
	if (stat(path, &st) != 0)
		return RET_RC_RULE_FILE_ERROR;
	gmtime_r(&st.st_mtime, &tm);
	strftime(version, size, "%Y.%m.%d", &tm);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_rc_EngineManagerWrapper_loadEngine(JNIEnv *env, jobject thiz, jstring enginePath, jstring packageCodePath)
{
	const char *engine = (*env)->GetStringUTFChars(env, enginePath, NULL);
	char *copy = strdup(engine);
	char version[64];
	int minApi, maxApi, result = RET_ERR_FILE_OPEN;

	if (EM_read_engine(engine, version, &minApi, &maxApi) == 0) {
		pthread_mutex_lock(&rc_lock);
		strcpy(rc_version, version);
		rc_min_api = minApi;
		rc_max_api = maxApi;
		snprintf(rc_dir, sizeof(rc_dir), "%s", dirname(copy));
		rc_loaded = 1;
		pthread_mutex_unlock(&rc_lock);
		result = 0;
	}
	free(copy);
	(*env)->ReleaseStringUTFChars(env, enginePath, engine);
	return result;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_rc_EngineManagerWrapper_unloadEngine(JNIEnv *env, jobject thiz)
{
	int result = RET_NOT_INITIALIZED;

	pthread_mutex_lock(&rc_lock);
	if (rc_loaded) {
		rc_loaded = 0;
		result = 0;
	}
	pthread_mutex_unlock(&rc_lock);
	return result;
}

/* 0 when no rule of the element's scopes has an existing path; else the first such rule fills the
 * info and its type is returned. */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_rc_EngineManagerWrapper_check(JNIEnv *env, jobject thiz, jobject element, jobject info)
{
	jclass elementClass = EM_class(env, ST_RC_ELEMENT), infoClass;
	char path[4200], line[4200], description[4200], rulePath[4096];
	int scopes, result = 0, id = 0, type = 0, i;
	FILE *rules;

	if (elementClass == NULL || (infoClass = EM_class(env, ST_RC_INFO)) == NULL)
		return RET_NOT_INITIALIZED;
	scopes = (*env)->GetIntField(env, element, EM_field(env, elementClass, ST_RC_ELEMENT_SCOPES, "I"));

	pthread_mutex_lock(&rc_lock);
	if (!rc_loaded) {
		pthread_mutex_unlock(&rc_lock);
		return RET_NOT_INITIALIZED;
	}
	rc_rule_path(path, sizeof(path));
	pthread_mutex_unlock(&rc_lock);

	if ((rules = fopen(path, "r")) == NULL)
		return RET_RC_RULE_FILE_ERROR;
	while (result == 0 && fgets(line, sizeof(line), rules) != NULL) {
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] == 0 || line[0] == '#')
			continue;
		description[0] = 0;
		if (sscanf(line, "%d,%d,%4095[^,],%4199[^\n]", &id, &type, rulePath, description) < 3) {
			result = RET_RC_RULE_FILE_ERROR;
			break;
		}
		for (i = 0; i < 4; ++i) {
			if (rc_scopes[i][0] == type && (rc_scopes[i][1] & scopes) && access(rulePath, F_OK) == 0)
				result = type;
		}
	}
	fclose(rules);

	if (result > 0) {
		(*env)->SetIntField(env, info, EM_field(env, infoClass, ST_RC_INFO_RULE_ID, "I"), id);
		(*env)->SetIntField(env, info, EM_field(env, infoClass, ST_RC_INFO_DETECTED_TYPE, "I"), type);
		(*env)->SetObjectField(env, info, EM_field(env, infoClass, ST_RC_INFO_DESCRIPTION, "Ljava/lang/String;"),
				(*env)->NewStringUTF(env, description));
		if (rc_debug)
			fprintf(stderr, "[rcengine] rule %d (type %d) detected: %s\n", id, type, rulePath);

		/* Hooking is also told to the callback set with RootChecker.setHookingCheckCallback. */
		if (type == DETECTED_HOOKING) {
			jclass setting = (*env)->FindClass(env, "com/telsarix/enginesdk/rc/RootCheckSetting");
			jmethodID callMethod = (*env)->GetStaticMethodID(env, setting, "callMethod", "(I)V");

			(*env)->CallStaticVoidMethod(env, setting, callMethod, id);
		}
	}
	return result;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_rc_EngineManagerWrapper_getEngineVersion(JNIEnv *env, jobject thiz, jobject buffer)
{
	char version[64];

	pthread_mutex_lock(&rc_lock);
	strcpy(version, rc_version);
	if (!rc_loaded) {
		pthread_mutex_unlock(&rc_lock);
		return RET_NOT_INITIALIZED;
	}
	pthread_mutex_unlock(&rc_lock);
	return EM_append(env, buffer, version);
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_rc_EngineManagerWrapper_getSignatureVersion(JNIEnv *env, jobject thiz, jobject buffer)
{
	char version[32];
	int result;

	pthread_mutex_lock(&rc_lock);
	result = rc_loaded ? rc_rule_version(version, sizeof(version)) : RET_NOT_INITIALIZED;
	pthread_mutex_unlock(&rc_lock);
	return result == 0 ? EM_append(env, buffer, version) : result;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_rc_EngineManagerWrapper_getVersionAll(JNIEnv *env, jobject thiz, jobject versions)
{
	char version[64], rules[32];
	int result;

	pthread_mutex_lock(&rc_lock);
	strcpy(version, rc_version);
	result = rc_loaded ? rc_rule_version(rules, sizeof(rules)) : RET_NOT_INITIALIZED;
	pthread_mutex_unlock(&rc_lock);
	if (result != 0)
		return result;
	if (EM_put(env, versions, "librcengine.so", version) != 0 || EM_put(env, versions, "rootchecker.rcd", rules) != 0)
		return -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_rc_EngineManagerWrapper_getMinAPILevel(JNIEnv *env, jobject thiz)
{
	int level;

	pthread_mutex_lock(&rc_lock);
	level = rc_loaded ? rc_min_api : RET_NOT_INITIALIZED;
	pthread_mutex_unlock(&rc_lock);
	return level;
}

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_rc_EngineManagerWrapper_getMaxAPILevel(JNIEnv *env, jobject thiz)
{
	int level;

	pthread_mutex_lock(&rc_lock);
	level = rc_loaded ? rc_max_api : RET_NOT_INITIALIZED;
	pthread_mutex_unlock(&rc_lock);
	return level;
}

/* Reads SDKManager's mgrcfg beside the engine ("<engine id - 1> <level>" a line): a line for this
 * engine turns on its debug output. */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_rc_EngineManagerWrapper_setDebugOption(JNIEnv *env, jobject thiz)
{
	char path[4200];

	pthread_mutex_lock(&rc_lock);
	if (!rc_loaded) {
		pthread_mutex_unlock(&rc_lock);
		return RET_NOT_INITIALIZED;
	}
	snprintf(path, sizeof(path), "%s/mgrcfg", rc_dir);
	rc_debug = EM_debug_level(path, RC_ENGINE_ID);
	pthread_mutex_unlock(&rc_lock);
	return 0;
}
