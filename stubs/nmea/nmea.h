/*
 * Stand-in for libnmea, which no registry serves: a small parser of the two NMEA 0183 sentences
 * the engine reads, RMC (recommended minimum) and GGA (fix data).
 */
#ifndef NMEA_H
#define NMEA_H

#define NMEA_NONE 0
#define NMEA_RMC 1
#define NMEA_GGA 2

typedef struct {
	int has_position; /* 1 when the sentence carried a latitude and a longitude */
	double lat;       /* decimal degrees, south negative */
	double lon;       /* decimal degrees, west negative */
	char status;      /* RMC: 'A' valid, 'V' void; 0 when not given */
	int quality;      /* GGA fix quality: 0 no fix, 1 GPS, 2 DGPS...; -1 when not given */
	double hdop;      /* GGA horizontal dilution of precision; -1 when not given */
} nmea_info;

/*
 * Parses one sentence such as "$GPRMC,..." (any talker id, checksum checked when present) and
 * fills info with what it holds. Returns NMEA_RMC, NMEA_GGA or NMEA_NONE for anything else.
 */
int nmea_parse(const char *sentence, nmea_info *info);

#endif
