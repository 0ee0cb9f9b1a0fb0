/*
 * Stand-in for the itinerary web service, which can't be had: it keeps its data in the folder
 * that ARGUS_SERVER_DIR names, one folder per user under users/.
 */
#include "server.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* users/<name>[/<rest>] under the service's folder; 0 when there is none or the name is unfit. */
static int user_path(char *out, size_t size, const char *user, const char *rest)
{
	const char *dir = getenv("ARGUS_SERVER_DIR");
	if (dir == NULL || user == NULL || user[0] == '\0' || user[0] == '.' || strchr(user, '/') != NULL)
		return 0;
	return snprintf(out, size, "%s/users/%s%s%s", dir, user, rest ? "/" : "", rest ? rest : "") < (int)size;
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
	char dir[1024], path[1024];
	FILE *f;
	if (!user_path(dir, sizeof(dir), user, NULL) || !user_path(path, sizeof(path), user, "password"))
		return 0;
	if (mkdir(dir, 0755) != 0) {
		char users[1024];
		if (errno != ENOENT)
			return 0; /* exists already */
		snprintf(users, sizeof(users), "%s", dir);
		*strrchr(users, '/') = '\0';
		if (!make_dirs(users) || mkdir(dir, 0755) != 0)
			return 0;
	}
	if ((f = fopen(path, "w")) == NULL)
		return 0;
	fputs(password, f);
	fclose(f);
	return 1;
}
