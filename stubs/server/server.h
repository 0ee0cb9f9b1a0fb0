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
