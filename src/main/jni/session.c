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
#define DEFAULT_PREFS { 1, 15, 0, 0, 1000, "BELL" }
preferences prefs = DEFAULT_PREFS;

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

void engine_join(char *out, size_t size, const char *dir, const char *name)
{
	size_t n = strlen(dir);
	snprintf(out, size, "%s%s%s", dir, n > 0 && dir[n - 1] == '/' ? "" : "/", name);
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
	load_prefs();
}

/* The audio preferences, kept in preferences.txt in the engine's folder and read when the
   folder is set; the defaults while none are stored. */
static void prefs_file(char *out, size_t size)
{
	engine_join(out, size, engine_dir, "preferences.txt");
}

void load_prefs(void)
{
	static const preferences defaults = DEFAULT_PREFS;
	char path[1100];
	preferences stored;
	FILE *f;
	prefs = defaults;
	prefs_file(path, sizeof(path));
	if ((f = fopen(path, "r")) == NULL)
		return;
	if (fscanf(f, "%d %d %d %d %d %15s", &stored.ring, &stored.resolution, &stored.distance,
			&stored.variable_rate, &stored.sound_rate, stored.sound_type) == 6)
		prefs = stored;
	fclose(f);
}

JNIEXPORT void JNICALL JNI(PreferencesActivity, savePreferences)(JNIEnv *env, jclass cls, jint ring, jint resolution,
		jint distance, jboolean variable_rate, jint sound_rate, jstring sound_type)
{
	char path[1100];
	FILE *f;
	prefs.ring = ring;
	prefs.resolution = resolution;
	prefs.distance = distance;
	prefs.variable_rate = variable_rate;
	prefs.sound_rate = sound_rate;
	engine_string(env, sound_type, prefs.sound_type, sizeof(prefs.sound_type));
	prefs_file(path, sizeof(path));
	if ((f = fopen(path, "w")) == NULL)
		return;
	fprintf(f, "%d %d %d %d %d %s\n", prefs.ring, prefs.resolution, prefs.distance, prefs.variable_rate,
			prefs.sound_rate, prefs.sound_type);
	fclose(f);
}

JNIEXPORT jstring JNICALL JNI(PreferencesActivity, getCurrentBinauralMapID)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, prefs.sound_type);
}

JNIEXPORT jint JNICALL JNI(PreferencesActivity, getCurrentBinauralRing)(JNIEnv *env, jclass cls)
{
	return prefs.ring;
}

JNIEXPORT jint JNICALL JNI(PreferencesActivity, getCurrentSoundRate)(JNIEnv *env, jclass cls)
{
	return prefs.sound_rate;
}

JNIEXPORT jboolean JNICALL JNI(PreferencesActivity, getVariableSoundRate)(JNIEnv *env, jclass cls)
{
	return prefs.variable_rate ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL JNI(PreferencesActivity, getCurrentMapResolution)(JNIEnv *env, jclass cls)
{
	return prefs.resolution;
}
