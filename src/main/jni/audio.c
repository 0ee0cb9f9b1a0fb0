/*
 * Binaural cues through OpenAL: a short tone from the direction of the current route point.
 */
#include "engine.h"

#include <AL/al.h>
#include <AL/alc.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SAMPLE_RATE 22050

static ALCdevice *device = NULL;
static ALCcontext *context = NULL;
static ALuint source, buffer;
static volatile int interrupted = 0;

/* one tone pitch per sound type, in Hz */
static double pitch(const char *type)
{
	static const char *types[] = { "BELL", "BONGO", "CHIMES", "MARIMBA", "SNAP" };
	static const double hz[] = { 880, 220, 1320, 440, 1760 };
	int i;
	for (i = 0; i < 5; i++)
		if (!strcmp(type, types[i]))
			return hz[i];
	return hz[0];
}

static int open_audio(void)
{
	if (context != NULL)
		return 1;
	if ((device = alcOpenDevice(NULL)) == NULL)
		return 0;
	if ((context = alcCreateContext(device, NULL)) == NULL) {
		alcCloseDevice(device);
		device = NULL;
		return 0;
	}
	alcMakeContextCurrent(context);
	alGenSources(1, &source);
	alGenBuffers(1, &buffer);
	return 1;
}

/*
 * Plays the cue: the direction of the current route point relative to the heading, rounded to
 * the angular resolution, as a tone from a source on a circle round the listener (radius: the
 * ring preference) lasting the sound rate; with the variable rate on it shortens as the point
 * nears, down to a fifth within 10 m. Returns the angle played, or -1 when nothing plays: no
 * route or position, alert mode inside the corridor, or no audio device.
 */
JNIEXPORT jint JNICALL JNI(NavigationActivity, playBinauralCue)(JNIEnv *env, jclass cls, jdouble heading)
{
	double relative, ms, rad, hz;
	int angle, samples, i;
	short *tone;
	struct timespec tick = { 0, 10 * 1000000L };
	if (route.n == 0 || !has_position || (alert_mode && !engine_out_of_corridor()) || !open_audio())
		return -1;
	relative = fmod(bearing_deg(position, route.p[current_point]) - heading + 720, 360);
	angle = (int)lround(relative / prefs.resolution) * prefs.resolution % 360;
	ms = prefs.sound_rate;
	if (prefs.variable_rate)
		ms *= fmin(1, fmax(0.2, distance_m(position, route.p[current_point]) / 50));
	samples = (int)(SAMPLE_RATE * ms / 1000);
	tone = malloc(samples * sizeof(short));
	hz = pitch(prefs.sound_type);
	for (i = 0; i < samples; i++)
		tone[i] = (short)(12000 * sin(2 * M_PI * hz * i / SAMPLE_RATE));
	rad = angle * M_PI / 180;
	alSourceStop(source);
	alSourcei(source, AL_BUFFER, 0);
	alBufferData(buffer, AL_FORMAT_MONO16, tone, samples * sizeof(short), SAMPLE_RATE);
	free(tone);
	alSourcei(source, AL_BUFFER, (ALint)buffer);
	alSource3f(source, AL_POSITION, (float)(prefs.ring * sin(rad)), 0, (float)(-prefs.ring * cos(rad)));
	interrupted = 0;
	alSourcePlay(source);
	for (i = 0; i < ms / 10 && !interrupted; i++)
		nanosleep(&tick, NULL);
	alSourceStop(source);
	return angle;
}

JNIEXPORT void JNICALL JNI(NavigationActivity, interruptAudio)(JNIEnv *env, jclass cls)
{
	interrupted = 1;
}
