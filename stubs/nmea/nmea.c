/*
 * Stand-in for libnmea, which no registry serves: parses the RMC and GGA sentences the engine
 * hands it. See nmea.h.
 */
#include "nmea.h"

#include <stdlib.h>
#include <string.h>

#define MAX_FIELDS 20

/* Splits a copy of the sentence body at commas; returns the number of fields. */
static int split(char *body, char **fields)
{
	int n = 0;
	char *p = body;
	fields[n++] = p;
	while ((p = strchr(p, ',')) != NULL && n < MAX_FIELDS) {
		*p++ = '\0';
		fields[n++] = p;
	}
	return n;
}

/* Checks "*hh" against the XOR of the characters between '$' and '*'. */
static int checksum_ok(const char *s)
{
	const char *star = strchr(s, '*');
	unsigned char sum = 0;
	const char *p;
	if (star == NULL)
		return 1;
	for (p = s + 1; p < star; p++)
		sum ^= (unsigned char)*p;
	return strtol(star + 1, NULL, 16) == sum;
}

/* "ddmm.mmmm" (or "dddmm.mmmm") with its hemisphere letter to decimal degrees. */
static int coordinate(const char *value, const char *hemisphere, double *out)
{
	double raw;
	int degrees;
	if (value[0] == '\0')
		return 0;
	raw = atof(value);
	degrees = (int)(raw / 100);
	*out = degrees + (raw - degrees * 100) / 60.0;
	if (hemisphere[0] == 'S' || hemisphere[0] == 'W')
		*out = -*out;
	return 1;
}

int nmea_parse(const char *sentence, nmea_info *info)
{
	char body[256];
	char *fields[MAX_FIELDS];
	char *star;
	int n, type, lat_field;

	memset(info, 0, sizeof(*info));
	info->quality = -1;
	info->hdop = -1;
	if (sentence == NULL || sentence[0] != '$' || strlen(sentence) >= sizeof(body) || !checksum_ok(sentence))
		return NMEA_NONE;
	strcpy(body, sentence + 1);
	if ((star = strchr(body, '*')) != NULL)
		*star = '\0';
	body[strcspn(body, "\r\n")] = '\0';
	n = split(body, fields);
	if (strlen(fields[0]) != 5)
		return NMEA_NONE;
	if (strcmp(fields[0] + 2, "RMC") == 0 && n >= 7) {
		/* 1 time, 2 status, 3 lat, 4 N/S, 5 lon, 6 E/W */
		type = NMEA_RMC;
		info->status = fields[2][0];
		lat_field = 3;
	} else if (strcmp(fields[0] + 2, "GGA") == 0 && n >= 9) {
		/* 1 time, 2 lat, 3 N/S, 4 lon, 5 E/W, 6 quality, 7 satellites, 8 hdop */
		type = NMEA_GGA;
		info->quality = fields[6][0] ? atoi(fields[6]) : 0;
		if (fields[8][0])
			info->hdop = atof(fields[8]);
		lat_field = 2;
	} else {
		return NMEA_NONE;
	}
	info->has_position = coordinate(fields[lat_field], fields[lat_field + 1], &info->lat)
			&& coordinate(fields[lat_field + 2], fields[lat_field + 3], &info->lon);
	return type;
}
