/*
 * The itinerary, the walker's position on it, the risk it runs and the recorded track:
 * NavigationActivity's native methods for navigation.
 */
#include "engine.h"
#include "nmea.h"

#include <libxml/parser.h>
#include <libxml/tree.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

/* the current route point is reached, and the next one taken, within this distance */
#define ARRIVAL_RADIUS_M 10.0
/* farther than this from every route segment is outside the corridor */
#define CORRIDOR_M 20.0
/* a fix with a horizontal dilution of precision above this is poor */
#define POOR_HDOP 5.0
/* battery levels, in percent, at or below which the risk is yellow or red */
#define BATTERY_YELLOW 20
#define BATTERY_RED 10

path route, pois, track;
point position;
int has_position = 0;
int current_point = 0;

static int device_battery = 100;
double pu_battery = 100;
static int fix_valid = 1;
static double fix_hdop = -1;
static int alarm_overridden = 0;
int alert_mode = 0;

void path_add(path *p, double lat, double lon)
{
	if (p->n == p->cap) {
		p->cap = p->cap ? 2 * p->cap : 64;
		p->p = realloc(p->p, p->cap * sizeof(point));
	}
	p->p[p->n].lat = lat;
	p->p[p->n].lon = lon;
	p->n++;
}

static void collect(xmlNode *node, path *route_out, path *pois_out)
{
	for (; node != NULL; node = node->next) {
		if (node->type != XML_ELEMENT_NODE)
			continue;
		if (!xmlStrcmp(node->name, BAD_CAST "trkpt") || !xmlStrcmp(node->name, BAD_CAST "rtept")
				|| !xmlStrcmp(node->name, BAD_CAST "wpt")) {
			xmlChar *lat = xmlGetProp(node, BAD_CAST "lat");
			xmlChar *lon = xmlGetProp(node, BAD_CAST "lon");
			if (lat != NULL && lon != NULL)
				path_add(node->name[0] == 'w' ? pois_out : route_out, atof((char *)lat), atof((char *)lon));
			xmlFree(lat);
			xmlFree(lon);
		}
		collect(node->children, route_out, pois_out);
	}
}

int gpx_load(const char *file, path *route_out, path *pois_out)
{
	xmlDoc *doc = xmlReadFile(file, NULL, XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
	memset(route_out, 0, sizeof(*route_out));
	memset(pois_out, 0, sizeof(*pois_out));
	if (doc == NULL)
		return 0;
	collect(xmlDocGetRootElement(doc), route_out, pois_out);
	xmlFreeDoc(doc);
	if (route_out->n == 0) {
		free(pois_out->p);
		memset(pois_out, 0, sizeof(*pois_out));
		return 0;
	}
	return 1;
}

void gpx_write(FILE *out, const path *p)
{
	int i;
	fputs("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"argusEngine\">\n"
			"<trk><trkseg>\n", out);
	for (i = 0; i < p->n; i++)
		fprintf(out, "<trkpt lat=\"%.7f\" lon=\"%.7f\"/>\n", p->p[i].lat, p->p[i].lon);
	fputs("</trkseg></trk>\n</gpx>\n", out);
}

/* metres east (x) and north (y) of a point seen from an origin, on a local flat projection */
static void local_xy(point origin, point p, double *x, double *y)
{
	*x = (p.lon - origin.lon) * 111320.0 * cos(origin.lat * M_PI / 180);
	*y = (p.lat - origin.lat) * 110540.0;
}

double distance_m(point a, point b)
{
	double x, y;
	local_xy(a, b, &x, &y);
	return hypot(x, y);
}

double bearing_deg(point from, point to)
{
	double x, y, b;
	local_xy(from, to, &x, &y);
	b = atan2(x, y) * 180 / M_PI;
	return b < 0 ? b + 360 : b;
}

void engine_set_position(double lat, double lon)
{
	position.lat = lat;
	position.lon = lon;
	has_position = 1;
	if (track.n == 0 || track.p[track.n - 1].lat != lat || track.p[track.n - 1].lon != lon)
		path_add(&track, lat, lon);
	while (current_point < route.n - 1 && distance_m(position, route.p[current_point]) <= ARRIVAL_RADIUS_M)
		current_point++;
}

void engine_set_fix(int valid, double hdop)
{
	fix_valid = valid;
	fix_hdop = hdop;
}

int engine_out_of_corridor(void)
{
	int i;
	double x, y, best;
	if (!has_position || route.n == 0)
		return 0;
	best = distance_m(position, route.p[0]);
	for (i = 0; i + 1 < route.n; i++) {
		/* distance from the position (the origin here) to the segment a-b */
		double ax, ay, bx, by, t, len2;
		local_xy(position, route.p[i], &ax, &ay);
		local_xy(position, route.p[i + 1], &bx, &by);
		len2 = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
		t = len2 > 0 ? -(ax * (bx - ax) + ay * (by - ay)) / len2 : 0;
		t = t < 0 ? 0 : t > 1 ? 1 : t;
		x = ax + t * (bx - ax);
		y = ay + t * (by - ay);
		if (hypot(x, y) < best)
			best = hypot(x, y);
	}
	return best > CORRIDOR_M;
}

/*
 * The risk, its level and its code. Red outranks yellow; within a level the first rule that holds
 * gives the code:
 *   red:    no fix (RMC status V or GGA quality 0) POS_QUALITY; outside the corridor ALIGNMENT;
 *           position unit battery <= 10 % PU_BATTERY; device battery <= 10 % DEVICE_BATTERY
 *   yellow: position unit battery <= 20 % PU_BATTERY; device battery <= 20 % DEVICE_BATTERY;
 *           a poor fix (HDOP above 5) POS_QUALITY
 *   else green, NONE. While the alarm is overridden the level reported is green.
 */
static const char *risk(const char **code)
{
	*code = "NONE";
	if (alarm_overridden)
		return "RISK_GREEN";
	if (!fix_valid)
		*code = "POS_QUALITY";
	else if (engine_out_of_corridor())
		*code = "ALIGNMENT";
	else if (pu_battery <= BATTERY_RED)
		*code = "PU_BATTERY";
	else if (device_battery <= BATTERY_RED)
		*code = "DEVICE_BATTERY";
	if (strcmp(*code, "NONE"))
		return "RISK_RED";
	if (pu_battery <= BATTERY_YELLOW)
		*code = "PU_BATTERY";
	else if (device_battery <= BATTERY_YELLOW)
		*code = "DEVICE_BATTERY";
	else if (fix_hdop > POOR_HDOP)
		*code = "POS_QUALITY";
	return strcmp(*code, "NONE") ? "RISK_YELLOW" : "RISK_GREEN";
}

static jintArray microdegrees(JNIEnv *env, const path *p)
{
	jintArray array = (*env)->NewIntArray(env, 2 * p->n);
	jint *values = (*env)->GetIntArrayElements(env, array, NULL);
	int i;
	for (i = 0; i < p->n; i++) {
		values[2 * i] = (jint)lround(p->p[i].lat * 1e6);
		values[2 * i + 1] = (jint)lround(p->p[i].lon * 1e6);
	}
	(*env)->ReleaseIntArrayElements(env, array, values, 0);
	return array;
}

static int load_route(JNIEnv *env, jstring file)
{
	char name[1024];
	path r, w;
	engine_string(env, file, name, sizeof(name));
	if (!gpx_load(name, &r, &w))
		return 0;
	free(route.p);
	free(pois.p);
	route = r;
	pois = w;
	current_point = 0;
	if (has_position)
		engine_set_position(position.lat, position.lon);
	return 1;
}

JNIEXPORT jboolean JNICALL JNI(NavigationActivity, initEngine)(JNIEnv *env, jclass cls, jstring gpx, jstring dir, jobject assets)
{
	has_position = 0;
	track.n = 0;
	device_battery = 100;
	pu_battery = 100;
	engine_set_fix(1, -1);
	alarm_overridden = 0;
	alert_mode = 0;
	if (dir != NULL) {
		engine_string(env, dir, engine_dir, sizeof(engine_dir));
		load_prefs();
	}
	if (!load_route(env, gpx)) {
		route.n = 0;
		pois.n = 0;
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(NavigationActivity, recalculateRoute)(JNIEnv *env, jclass cls, jstring file)
{
	return load_route(env, file) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jintArray JNICALL JNI(NavigationActivity, getRoute)(JNIEnv *env, jclass cls)
{
	return microdegrees(env, &route);
}

JNIEXPORT jintArray JNICALL JNI(NavigationActivity, getPOIs)(JNIEnv *env, jclass cls)
{
	return microdegrees(env, &pois);
}

JNIEXPORT jdoubleArray JNICALL JNI(NavigationActivity, getDestination)(JNIEnv *env, jclass cls)
{
	double values[2] = { 0, 0 };
	if (route.n > 0) {
		values[0] = route.p[route.n - 1].lat;
		values[1] = route.p[route.n - 1].lon;
	}
	return engine_doubles(env, values, 2);
}

JNIEXPORT jdouble JNICALL JNI(NavigationActivity, updateDataFromPositionUnit)(JNIEnv *env, jclass cls, jstring nmea, jdouble heading)
{
	char sentence[256];
	nmea_info info;
	int type;
	engine_string(env, nmea, sentence, sizeof(sentence));
	type = nmea_parse(sentence, &info);
	if (type == NMEA_RMC)
		engine_set_fix(info.status == 'A', fix_hdop);
	else if (type == NMEA_GGA)
		engine_set_fix(info.quality > 0, info.hdop);
	if (type != NMEA_NONE && info.has_position && (info.status == 'A' || info.quality > 0))
		engine_set_position(info.lat, info.lon);
	if (!has_position || route.n == 0)
		return -1;
	return distance_m(position, route.p[current_point]);
}

JNIEXPORT jint JNICALL JNI(NavigationActivity, getCurrentRoutePoint)(JNIEnv *env, jclass cls)
{
	return current_point;
}

JNIEXPORT jdouble JNICALL JNI(NavigationActivity, getBearing)(JNIEnv *env, jclass cls)
{
	if (!has_position || route.n == 0)
		return 0;
	return bearing_deg(position, route.p[current_point]);
}

/* minutes, rounded, to walk from the position through the remaining route points */
JNIEXPORT jint JNICALL JNI(NavigationActivity, getTimeToDestination)(JNIEnv *env, jclass cls)
{
	double metres = 0;
	int i;
	if (route.n == 0)
		return 0;
	if (has_position)
		metres = distance_m(position, route.p[current_point]);
	for (i = current_point; i + 1 < route.n; i++)
		metres += distance_m(route.p[i], route.p[i + 1]);
	return (jint)lround(metres / WALKING_SPEED / 60);
}

JNIEXPORT jboolean JNICALL JNI(NavigationActivity, isOutOfCorridor)(JNIEnv *env, jclass cls)
{
	return engine_out_of_corridor() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI(NavigationActivity, setBatteryLevel)(JNIEnv *env, jclass cls, jint level)
{
	device_battery = level;
}

JNIEXPORT jstring JNICALL JNI(NavigationActivity, getCurrentRisk)(JNIEnv *env, jclass cls)
{
	const char *code;
	return (*env)->NewStringUTF(env, risk(&code));
}

JNIEXPORT jstring JNICALL JNI(NavigationActivity, getCurrentRiskCode)(JNIEnv *env, jclass cls)
{
	const char *code;
	risk(&code);
	return (*env)->NewStringUTF(env, code);
}

JNIEXPORT void JNICALL JNI(NavigationActivity, overrideAlarm)(JNIEnv *env, jclass cls)
{
	alarm_overridden = !alarm_overridden;
}

JNIEXPORT void JNICALL JNI(NavigationActivity, changeAlertMode)(JNIEnv *env, jclass cls)
{
	alert_mode = !alert_mode;
}

JNIEXPORT jstring JNICALL JNI(NavigationActivity, recordTrack)(JNIEnv *env, jclass cls)
{
	char *text = NULL;
	size_t size = 0;
	jstring result;
	FILE *out = open_memstream(&text, &size);
	gpx_write(out, &track);
	fclose(out);
	result = (*env)->NewStringUTF(env, text);
	free(text);
	return result;
}
