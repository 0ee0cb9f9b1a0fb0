/*
 * Stand-in for the itinerary web service, which can't be had: it keeps its data in the folder
 * that ARGUS_SERVER_DIR names: one folder per user under users/ (password, itineraries/<name>.gpx)
 * and the points of interest in pois.txt.
 */
#include "server.h"

#include <dirent.h>
#include <errno.h>
#include <libxml/parser.h>
#include <libxml/tree.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* <rest> under the service's folder; 0 when none is set. */
static int data_path(char *out, size_t size, const char *rest)
{
	const char *dir = getenv("ARGUS_SERVER_DIR");
	if (dir == NULL)
		return 0;
	return snprintf(out, size, "%s/%s", dir, rest) < (int)size;
}

/* users/<name>[/<rest>] under the service's folder; 0 when there is none or the name is unfit. */
static int user_path(char *out, size_t size, const char *user, const char *rest)
{
	char in_users[1024];
	if (user == NULL || user[0] == '\0' || user[0] == '.' || strchr(user, '/') != NULL)
		return 0;
	return snprintf(in_users, sizeof(in_users), "users/%s%s%s", user, rest ? "/" : "", rest ? rest : "") < (int)sizeof(in_users)
			&& data_path(out, size, in_users);
}

static int make_dirs(const char *path)
{
	char buf[1024];
	char *p;
	snprintf(buf, sizeof(buf), "%s", path);
	for (p = buf + 1; *p; p++) {
		if (*p == '/') {
			*p = '\0';
			if (mkdir(buf, 0755) != 0 && errno != EEXIST)
				return 0;
			*p = '/';
		}
	}
	return mkdir(buf, 0755) == 0 || errno == EEXIST;
}

int server_login(const char *user, const char *password)
{
	char path[1024], stored[256];
	FILE *f;
	int ok = 0;
	if (!user_path(path, sizeof(path), user, "password") || (f = fopen(path, "r")) == NULL)
		return 0;
	if (fgets(stored, sizeof(stored), f) != NULL)
		ok = strcmp(stored, password) == 0;
	fclose(f);
	return ok;
}

int server_new_user(const char *user, const char *password)
{
	char dir[1024], users[1024], path[1024];
	FILE *f;
	if (!user_path(dir, sizeof(dir), user, NULL) || !user_path(path, sizeof(path), user, "password"))
		return 0;
	snprintf(users, sizeof(users), "%s", dir);
	*strrchr(users, '/') = '\0';
	if (!make_dirs(users) || mkdir(dir, 0755) != 0)
		return 0; /* exists already, or can't be stored */
	if ((f = fopen(path, "w")) == NULL)
		return 0;
	fputs(password, f);
	fclose(f);
	return 1;
}

/* English name, Spanish name, German name, id, type (0 point of interest, 1 obstacle, 2 danger) */
static const server_category categories[] = {
	{ "Bus stop", "Parada de autobús", "Bushaltestelle", 1, 0 },
	{ "Pharmacy", "Farmacia", "Apotheke", 2, 0 },
	{ "Roadworks", "Obras", "Baustelle", 3, 1 },
	{ "Stairs", "Escaleras", "Treppe", 4, 1 },
	{ "Dangerous crossing", "Cruce peligroso", "Gefährliche Kreuzung", 5, 2 },
	{ "Route recalculation", "Recálculo de ruta", "Routenneuberechnung", 87, 3 },
};

const server_category *server_categories(int *count)
{
	*count = sizeof(categories) / sizeof(categories[0]);
	return categories;
}

int server_add_poi(const char *user, const char *name, int category, int type, double lat, double lon)
{
	char path[1024];
	FILE *f;
	if (!data_path(path, sizeof(path), "pois.txt") || (f = fopen(path, "a")) == NULL)
		return 0;
	fprintf(f, "%s\t%s\t%d\t%d\t%.7f\t%.7f\n", user, name, category, type, lat, lon);
	fclose(f);
	return 1;
}

/* users/<user>/itineraries/<name>.gpx; 0 when either name is unfit */
static int itinerary_path(char *out, size_t size, const char *user, const char *name)
{
	char rest[512];
	if (name == NULL || name[0] == '\0' || name[0] == '.' || strchr(name, '/') != NULL)
		return 0;
	snprintf(rest, sizeof(rest), "itineraries/%s.gpx", name);
	return user_path(out, size, user, rest);
}

int server_store_itinerary(const char *user, const char *name, const char *gpx)
{
	char path[1024];
	FILE *f;
	if (!itinerary_path(path, sizeof(path), user, name))
		return 0;
	*strrchr(path, '/') = '\0';
	if (!make_dirs(path))
		return 0;
	itinerary_path(path, sizeof(path), user, name);
	if ((f = fopen(path, "w")) == NULL)
		return 0;
	fputs(gpx, f);
	fclose(f);
	return 1;
}

static int by_name(const void *a, const void *b)
{
	return strcmp(*(char *const *)a, *(char *const *)b);
}

static void list_add(char ***list, int *n, const char *name, size_t length)
{
	*list = realloc(*list, (*n + 2) * sizeof(char *));
	(*list)[*n] = strndup(name, length);
	(*list)[++*n] = NULL;
}

/* Calls visit for each itinerary of the user (or of every user for NULL) with its name and path. */
static void each_itinerary(const char *user, void (*visit)(const char *name, size_t length, const char *path, void *data), void *data)
{
	char dir[1024], path[2048];
	DIR *users, *itineraries;
	struct dirent *u, *e;
	if (!data_path(dir, sizeof(dir), "users") || (users = opendir(dir)) == NULL)
		return;
	while ((u = readdir(users)) != NULL) {
		if (u->d_name[0] == '.' || (user != NULL && strcmp(user, u->d_name)))
			continue;
		snprintf(path, sizeof(path), "%s/%s/itineraries", dir, u->d_name);
		if ((itineraries = opendir(path)) == NULL)
			continue;
		while ((e = readdir(itineraries)) != NULL) {
			size_t length = strlen(e->d_name);
			if (length > 4 && !strcmp(e->d_name + length - 4, ".gpx")) {
				snprintf(path, sizeof(path), "%s/%s/itineraries/%s", dir, u->d_name, e->d_name);
				visit(e->d_name, length - 4, path, data);
			}
		}
		closedir(itineraries);
	}
	closedir(users);
}

typedef struct {
	char **list;
	int n;
	double lat0, lon0, lat1, lon1, distance;
} search;

static void add_any(const char *name, size_t length, const char *path, void *data)
{
	search *s = data;
	list_add(&s->list, &s->n, name, length);
}

char **server_list_itineraries(const char *user)
{
	char path[1024];
	search s = { NULL, 0, 0, 0, 0, 0, 0 };
	if (!user_path(path, sizeof(path), user, "password") || access(path, F_OK) != 0)
		return NULL;
	s.list = calloc(1, sizeof(char *));
	each_itinerary(user, add_any, &s);
	qsort(s.list, s.n, sizeof(char *), by_name);
	return s.list;
}

/* metres from a point to the nearest point of the box */
static double box_distance(const search *s, double lat, double lon)
{
	double lat_min = fmin(s->lat0, s->lat1), lat_max = fmax(s->lat0, s->lat1);
	double lon_min = fmin(s->lon0, s->lon1), lon_max = fmax(s->lon0, s->lon1);
	double dlat = lat < lat_min ? lat_min - lat : lat > lat_max ? lat - lat_max : 0;
	double dlon = lon < lon_min ? lon_min - lon : lon > lon_max ? lon - lon_max : 0;
	return hypot(dlat * 110540.0, dlon * 111320.0 * cos(lat * M_PI / 180));
}

static int near(const search *s, xmlNode *node)
{
	for (; node != NULL; node = node->next) {
		if (node->type == XML_ELEMENT_NODE && (!xmlStrcmp(node->name, BAD_CAST "trkpt")
				|| !xmlStrcmp(node->name, BAD_CAST "rtept") || !xmlStrcmp(node->name, BAD_CAST "wpt"))) {
			xmlChar *lat = xmlGetProp(node, BAD_CAST "lat"), *lon = xmlGetProp(node, BAD_CAST "lon");
			int found = lat != NULL && lon != NULL && box_distance(s, atof((char *)lat), atof((char *)lon)) <= s->distance;
			xmlFree(lat);
			xmlFree(lon);
			if (found)
				return 1;
		}
		if (near(s, node->children))
			return 1;
	}
	return 0;
}

static void add_near(const char *name, size_t length, const char *path, void *data)
{
	search *s = data;
	xmlDoc *doc = xmlReadFile(path, NULL, XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
	if (doc == NULL)
		return;
	if (near(s, xmlDocGetRootElement(doc)))
		list_add(&s->list, &s->n, name, length);
	xmlFreeDoc(doc);
}

char **server_find_itineraries(double lat0, double lon0, double lat1, double lon1, double distance)
{
	search s = { NULL, 0, lat0, lon0, lat1, lon1, distance };
	s.list = calloc(1, sizeof(char *));
	each_itinerary(NULL, add_near, &s);
	qsort(s.list, s.n, sizeof(char *), by_name);
	return s.list;
}

void server_free_list(char **names)
{
	char **p;
	for (p = names; p != NULL && *p != NULL; p++)
		free(*p);
	free(names);
}

typedef struct {
	const char *name;
	char path[2048];
} lookup;

static void match(const char *name, size_t length, const char *path, void *data)
{
	lookup *l = data;
	if (l->path[0] == '\0' && strlen(l->name) == length && !strncmp(l->name, name, length))
		snprintf(l->path, sizeof(l->path), "%s", path);
}

char *server_get_itinerary(const char *user, const char *name)
{
	lookup l = { name, "" };
	FILE *f;
	char *text;
	long size;
	each_itinerary(user, match, &l);
	if (l.path[0] == '\0')
		each_itinerary(NULL, match, &l);
	if (l.path[0] == '\0' || (f = fopen(l.path, "r")) == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	rewind(f);
	text = calloc(size + 1, 1);
	if (fread(text, 1, size, f) != (size_t)size) {
		free(text);
		text = NULL;
	}
	fclose(f);
	return text;
}

double *server_route(double lat0, double lon0, double lat1, double lon1, double step, int *count)
{
	double metres = hypot((lat1 - lat0) * 110540.0, (lon1 - lon0) * 111320.0 * cos(lat0 * M_PI / 180));
	int legs = (int)ceil(metres / step), i;
	double *points;
	if (legs < 1)
		legs = 1;
	points = malloc(2 * (legs + 1) * sizeof(double));
	for (i = 0; i <= legs; i++) {
		points[2 * i] = lat0 + (lat1 - lat0) * i / legs;
		points[2 * i + 1] = lon0 + (lon1 - lon0) * i / legs;
	}
	*count = legs + 1;
	return points;
}
