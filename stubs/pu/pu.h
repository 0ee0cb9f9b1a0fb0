/*
 * Stand-in for the external position unit, a device: its latest report is read from the file that
 * the environment variable ARGUS_PU_FILE names, one line "lat lon altitude heading battery"
 * (degrees, metres, degrees clockwise from north, percent).
 */
#ifndef PU_H
#define PU_H

typedef struct {
	double lat, lon, altitude, heading, battery;
} pu_report;

/* 1 and the report when the unit has one, else 0. */
int pu_read(pu_report *report);

#endif
