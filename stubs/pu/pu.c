/*
 * Stand-in for the external position unit, a device: see pu.h.
 */
#include "pu.h"

#include <stdio.h>
#include <stdlib.h>

int pu_read(pu_report *report)
{
	const char *path = getenv("ARGUS_PU_FILE");
	FILE *f;
	int n;
	if (path == NULL || (f = fopen(path, "r")) == NULL)
		return 0;
	n = fscanf(f, "%lf %lf %lf %lf %lf", &report->lat, &report->lon, &report->altitude,
			&report->heading, &report->battery);
	fclose(f);
	return n == 5;
}
