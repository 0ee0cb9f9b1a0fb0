/*
 * The navigation engine behind the app's native methods: shared state of its parts.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>
#include <stdio.h>

#define JNI(cls, name) Java_org_solsafen_argusfree_##cls##_##name

/* walking speed used for the time to destination and the simulated unit, in m/s */
#define WALKING_SPEED 1.2

typedef struct {
	double lat, lon;
} point;

typedef struct {
	point *p;
	int n, cap;
} path;

/* the engine's folder for its files (setLogDir) and the signed-in user */
extern char engine_dir[1024];
extern char engine_user[256];

/* the loaded itinerary, the walker's position and the recorded track */
extern path route, pois, track;
extern point position;
extern int has_position;
extern int current_point;

/* the audio preferences (PreferencesActivity) */
typedef struct {
	int ring, resolution, distance, variable_rate, sound_rate;
	char sound_type[16];
} preferences;
extern preferences prefs;

/* reads the stored preferences of the engine's folder, or the defaults */
void load_prefs(void);

/* dir joined with name, whether or not dir ends with '/' */
void engine_join(char *out, size_t size, const char *dir, const char *name);

/* copies a Java string into buf (empty for null) */
void engine_string(JNIEnv *env, jstring s, char *buf, size_t size);
/* a new Java double[] holding the n values */
jdoubleArray engine_doubles(JNIEnv *env, const double *values, int n);

void path_add(path *p, double lat, double lon);
/* loads the track or route points and the waypoints of a GPX file; 0 when it has no route point */
int gpx_load(const char *file, path *route_out, path *pois_out);
/* appends the points of a path to a GPX document as trkpt elements */
void gpx_write(FILE *out, const path *p);

double distance_m(point a, point b);
double bearing_deg(point from, point to);
/* the position moved: appends it to the track and advances the current route point */
void engine_set_position(double lat, double lon);
/* the walker is farther than the corridor width from every route segment */
int engine_out_of_corridor(void);
/* the fix quality of the last position: valid (1) or not; hdop -1 when unknown */
void engine_set_fix(int valid, double hdop);
extern double pu_battery;
/* cues sound only outside the corridor */
extern int alert_mode;

#endif
