/* Shared by the C files of the libEngineManager stand-in (stubs/native): the symbol table that
 * SDKManager.native_createST copied from ST.n, and the Java VM. */
#ifndef ENGINE_MANAGER_H
#define ENGINE_MANAGER_H
#include <jni.h>

/* ST.n[index] as it was when native_createST ran, or NULL before that. */
const char *EM_symbol(int index);

/* The class named by ST.n[index], in JNI's slash form; a local reference, or NULL with an exception pending. */
jclass EM_class(JNIEnv *env, int index);

#endif
