/*
 * Position units other than the phone's GPS: the simulated unit that walks the route and the
 * external position unit (stubs/pu). Sensors' native methods.
 */
#include "engine.h"
#include "pu.h"

#include <math.h>

static double sim_walked = 0; /* metres along the route */
static jlong sim_clock = 0;   /* ms, the Android clock at the last update */
static pu_report pu_last;

/* the device's clock (android.os.SystemClock.elapsedRealtime), in ms */
static jlong now_ms(JNIEnv *env)
{
	jclass clock = (*env)->FindClass(env, "android/os/SystemClock");
	jmethodID elapsed = (*env)->GetStaticMethodID(env, clock, "elapsedRealtime", "()J");
	return (*env)->CallStaticLongMethod(env, clock, elapsed);
}

jdoubleArray engine_doubles(JNIEnv *env, const double *values, int n)
{
	jdoubleArray array = (*env)->NewDoubleArray(env, n);
	(*env)->SetDoubleArrayRegion(env, array, 0, n, values);
	return array;
}

JNIEXPORT void JNICALL JNI(Sensors, startSimulatedGPS)(JNIEnv *env, jclass cls, jboolean reset)
{
	if (reset)
		sim_walked = 0;
	sim_clock = now_ms(env);
}

/* walks the route from its first point at walking speed; the walker's position follows */
JNIEXPORT jdoubleArray JNICALL JNI(Sensors, updateDataFromSimulatedUnit)(JNIEnv *env, jclass cls)
{
	jlong now = now_ms(env);
	double left, at[2] = { 0, 0 };
	int i;
	sim_walked += WALKING_SPEED * (now - sim_clock) / 1000.0;
	sim_clock = now;
	if (route.n == 0)
		return engine_doubles(env, at, 2);
	left = sim_walked;
	for (i = 0; i + 1 < route.n; i++) {
		double leg = distance_m(route.p[i], route.p[i + 1]);
		if (left <= leg)
			break;
		left -= leg;
	}
	at[0] = route.p[i].lat;
	at[1] = route.p[i].lon;
	if (i + 1 < route.n) {
		double f = left / fmax(distance_m(route.p[i], route.p[i + 1]), 1e-9);
		at[0] += f * (route.p[i + 1].lat - route.p[i].lat);
		at[1] += f * (route.p[i + 1].lon - route.p[i].lon);
	}
	engine_set_fix(1, -1);
	engine_set_position(at[0], at[1]);
	return engine_doubles(env, at, 2);
}

JNIEXPORT jboolean JNICALL JNI(Sensors, startExternalGPS)(JNIEnv *env, jclass cls)
{
	return pu_read(&pu_last) ? JNI_TRUE : JNI_FALSE;
}

/* {lat, lon, altitude, heading, battery} of the unit's latest report; the walker's position follows */
JNIEXPORT jdoubleArray JNICALL JNI(Sensors, updateDataFromExternalUnit)(JNIEnv *env, jclass cls)
{
	double values[5];
	if (pu_read(&pu_last)) {
		engine_set_fix(1, -1);
		engine_set_position(pu_last.lat, pu_last.lon);
		pu_battery = pu_last.battery;
	}
	values[0] = pu_last.lat;
	values[1] = pu_last.lon;
	values[2] = pu_last.altitude;
	values[3] = pu_last.heading;
	values[4] = pu_last.battery;
	return engine_doubles(env, values, 5);
}
