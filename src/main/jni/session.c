/*
 * Sign-in and the engine's folder: LoginActivity's native methods.
 */
#include "engine.h"
#include "server.h"

#include <stdio.h>
#include <string.h>

char engine_dir[1024] = ".";
char engine_user[256] = "";
/* ring, resolution, distance, variable rate, sound rate, sound type */
preferences prefs = { 1, 15, 0, 0, 1000, "BELL" };

void engine_string(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *chars;
	buf[0] = '\0';
	if (s == NULL)
		return;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static jboolean sign_in(JNIEnv *env, jstring user, jstring password, int (*request)(const char *, const char *))
{
	char u[256], p[256];
	engine_string(env, user, u, sizeof(u));
	engine_string(env, password, p, sizeof(p));
	if (!request(u, p))
		return JNI_FALSE;
	snprintf(engine_user, sizeof(engine_user), "%s", u);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(LoginActivity, login)(JNIEnv *env, jclass cls, jstring user, jstring password)
{
	return sign_in(env, user, password, server_login);
}

JNIEXPORT jboolean JNICALL JNI(LoginActivity, newUser)(JNIEnv *env, jclass cls, jstring user, jstring password)
{
	return sign_in(env, user, password, server_new_user);
}

JNIEXPORT void JNICALL JNI(LoginActivity, setLogDir)(JNIEnv *env, jclass cls, jstring dir)
{
	engine_string(env, dir, engine_dir, sizeof(engine_dir));
}
