/*
 * Stand-in for the itinerary web service, which can't be had: the same requests, answered from a
 * folder on this machine named by the environment variable ARGUS_SERVER_DIR.
 */
#ifndef SERVER_H
#define SERVER_H

/* 1 when the user exists with that password. */
int server_login(const char *user, const char *password);
/* Registers the user; 0 when it exists already or can't be stored. */
int server_new_user(const char *user, const char *password);

#endif

/* One category of points of interest. Type 3 marks the service's own entries. */
typedef struct {
	const char *name, *spanish, *german;
	int id, type;
} server_category;

/* The category table; its length in *count. */
const server_category *server_categories(int *count);
/* Stores a point of interest saved by the user; 0 when it can't be stored. */
int server_add_poi(const char *user, const char *name, int category, int type, double lat, double lon);

/* Stores a GPX document as the user's itinerary of that name; 0 when it can't be stored. */
int server_store_itinerary(const char *user, const char *name, const char *gpx);
/* The names of the user's itineraries, NULL-terminated (free with server_free_list); NULL when the
   service can't answer. */
char **server_list_itineraries(const char *user);
/* The names of every user's itineraries with a point within distance metres of the box. */
char **server_find_itineraries(double lat0, double lon0, double lat1, double lon1, double distance);
void server_free_list(char **names);
/* The GPX document of the itinerary of that name, the user's own first, else any user's
   (free it); NULL when unknown. */
char *server_get_itinerary(const char *user, const char *name);

/* A walking route: points along the straight line from origin to destination, at most step
   metres apart, origin and destination included; their number in *count (free the array). */
double *server_route(double lat0, double lon0, double lat1, double lon1, double step, int *count);
