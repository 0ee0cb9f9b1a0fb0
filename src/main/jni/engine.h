/*
 * The navigation engine behind the app's native methods: shared state of its parts.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>

#define JNI(cls, name) Java_org_solsafen_argusfree_##cls##_##name

/* the engine's folder for its files (setLogDir) and the signed-in user */
extern char engine_dir[1024];
extern char engine_user[256];

/* copies a Java string into buf (empty for null) */
void engine_string(JNIEnv *env, jstring s, char *buf, size_t size);

#endif
