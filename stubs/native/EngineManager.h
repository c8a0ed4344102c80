/* Shared by the C files of the libEngineManager stand-in (stubs/native): the symbol table that
 * SDKManager.native_createST copied from ST.n, and the helpers the engines have in common. */
#ifndef ENGINE_MANAGER_H
#define ENGINE_MANAGER_H
#include <jni.h>

/* ST.n[index] as it was when native_createST ran, or NULL before that. */
const char *EM_symbol(int index);

/* The class named by ST.n[index], in JNI's slash form; a local reference, or NULL with an exception pending. */
jclass EM_class(JNIEnv *env, int index);

/* The field of cls named by ST.n[index], or NULL. */
jfieldID EM_field(JNIEnv *env, jclass cls, int index, const char *signature);

/* A copy (to be freed) of obj's String field, or NULL when it is null. */
char *EM_string_field(JNIEnv *env, jobject obj, jfieldID fid);

/* Appends text to a StringBuffer; 0, or -1 with an exception pending. */
int EM_append(JNIEnv *env, jobject buffer, const char *text);

/* Puts key and value into a Map; 0, or -1 with an exception pending. */
int EM_put(JNIEnv *env, jobject map, const char *key, const char *value);

/* Reads the engine file's "version=", "min_api=" and "max_api=" lines; 0 when it holds all three. */
int EM_read_engine(const char *path, char *version, int *minApi, int *maxApi);

/* Reads SDKManager's mgrcfg ("<engine id - 1> <level>" a line): the level its last line for engine
 * gives, or 0. */
int EM_debug_level(const char *path, int engine);

#endif
