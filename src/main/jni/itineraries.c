/*
 * What the engine asks of the itinerary web service (stubs/server): itineraries, points of
 * interest, categories and routing, for the signed-in user.
 */
#include "engine.h"
#include "server.h"

#include <stdlib.h>
#include <string.h>
#include <time.h>

/* public itineraries are those with a point within this distance of the searched box */
#define SEARCH_DISTANCE_M 1000.0
/* a route from the service has a point at least this often */
#define ROUTE_STEP_M 25.0

static jobjectArray strings(JNIEnv *env, char **names)
{
	jobjectArray array;
	int n = 0, i;
	while (names[n] != NULL)
		n++;
	array = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, names[i]));
	server_free_list(names);
	return array;
}

static jstring download(JNIEnv *env, jstring base_dir, jstring name)
{
	char dir[1024], n[256], file[512], path[2048];
	char *gpx;
	FILE *f;
	engine_string(env, base_dir, dir, sizeof(dir));
	engine_string(env, name, n, sizeof(n));
	if ((gpx = server_get_itinerary(engine_user, n)) == NULL)
		return NULL;
	snprintf(file, sizeof(file), "%s.gpx", n);
	engine_join(path, sizeof(path), dir, file);
	f = fopen(path, "w");
	if (f != NULL) {
		fputs(gpx, f);
		fclose(f);
	}
	free(gpx);
	return f != NULL ? (*env)->NewStringUTF(env, path) : NULL;
}

JNIEXPORT jobjectArray JNICALL JNI(NewItineraryActivityExisting, ListMyItineraries)(JNIEnv *env, jclass cls)
{
	char **names = server_list_itineraries(engine_user);
	return names != NULL ? strings(env, names) : NULL;
}

JNIEXPORT jstring JNICALL JNI(NewItineraryActivityExisting, downloadItinerary)(JNIEnv *env, jclass cls, jstring base_dir, jstring name)
{
	return download(env, base_dir, name);
}

/* the caller passes latitude and longitude of the box's corners */
JNIEXPORT jobjectArray JNICALL JNI(NewItineraryActivityPublic, FindItineraries)(JNIEnv *env, jclass cls, jstring path,
		jdouble lat0, jdouble lon0, jdouble lat1, jdouble lon1)
{
	return strings(env, server_find_itineraries(lat0, lon0, lat1, lon1, SEARCH_DISTANCE_M));
}

JNIEXPORT jstring JNICALL JNI(NewItineraryActivityPublic, downloadItinerary)(JNIEnv *env, jclass cls, jstring base_dir, jstring name)
{
	return download(env, base_dir, name);
}

JNIEXPORT void JNICALL JNI(NavigationActivity, uploadItinerary)(JNIEnv *env, jclass cls, jstring gpx, jstring name, jstring description)
{
	const char *text = gpx != NULL ? (*env)->GetStringUTFChars(env, gpx, NULL) : NULL;
	char n[256];
	engine_string(env, name, n, sizeof(n));
	if (text != NULL) {
		server_store_itinerary(engine_user, n, text);
		(*env)->ReleaseStringUTFChars(env, gpx, text);
	}
}

/* asks the service for a route and writes it as a new GPX file in dir; returns its path */
JNIEXPORT jstring JNICALL JNI(NavigationActivity, newItinerary)(JNIEnv *env, jclass cls, jstring directory,
		jdouble origin_lat, jdouble origin_lon, jdouble destination_lat, jdouble destination_lon)
{
	static int serial = 0;
	char dir[1024], file[64], out[2048];
	path r = { NULL, 0, 0 };
	int count, i;
	double *points = server_route(origin_lat, origin_lon, destination_lat, destination_lon, ROUTE_STEP_M, &count);
	FILE *f;
	engine_string(env, directory, dir, sizeof(dir));
	snprintf(file, sizeof(file), "itinerary_%ld_%d.gpx", (long)time(NULL), ++serial);
	engine_join(out, sizeof(out), dir, file);
	for (i = 0; i < count; i++)
		path_add(&r, points[2 * i], points[2 * i + 1]);
	free(points);
	if ((f = fopen(out, "w")) != NULL) {
		gpx_write(f, &r);
		fclose(f);
	}
	free(r.p);
	return f != NULL ? (*env)->NewStringUTF(env, out) : NULL;
}

/* "English_9999_id_9999_type_9999_Spanish_9999_German" for each category */
JNIEXPORT jobjectArray JNICALL JNI(SavePOIActivity, ListCategories)(JNIEnv *env, jclass cls)
{
	int count, i;
	const server_category *c = server_categories(&count);
	char **lines = calloc(count + 1, sizeof(char *));
	for (i = 0; i < count; i++) {
		char line[512];
		snprintf(line, sizeof(line), "%s_9999_%d_9999_%d_9999_%s_9999_%s", c[i].name, c[i].id, c[i].type,
				c[i].spanish, c[i].german);
		lines[i] = strdup(line);
	}
	return strings(env, lines);
}

JNIEXPORT void JNICALL JNI(SavePOIActivity, AddUserPoint)(JNIEnv *env, jclass cls, jstring name, jint category,
		jint type, jdouble lat, jdouble lon)
{
	char n[256];
	engine_string(env, name, n, sizeof(n));
	server_add_poi(engine_user, n, category, type, lat, lon);
}
