/*
 * A stand-in for the Windows registry: a JNI library implementing the natives of
 * welroren.windows.WinTools (regOpenKeyEx, regQueryValueEx, regCloseKey) over a text file named by
 * the environment variable WINTOOLS_REGISTRY, one "ROOT\path\to\key\valueName=value" per line,
 * ROOT being HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS or
 * HKEY_CURRENT_CONFIG. Names match case-insensitively, as in the registry. A missing file, key,
 * value or handle throws java.io.IOException.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MAX_HANDLES 64

static char *handles[MAX_HANDLES]; /* handle i+1 -> open key path */

static void fail(JNIEnv *env, const char *msg, const char *arg)
{
	char buf[1024];
	snprintf(buf, sizeof buf, "%s%s", msg, arg ? arg : "");
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), buf);
}

/* Path of a predefined root key or of an open handle; NULL if neither. */
static const char *key_path(jlong hKey)
{
	switch (hKey) {
	case 0x80000000L: return "HKEY_CLASSES_ROOT";
	case 0x80000001L: return "HKEY_CURRENT_USER";
	case 0x80000002L: return "HKEY_LOCAL_MACHINE";
	case 0x80000003L: return "HKEY_USERS";
	case 0x80000005L: return "HKEY_CURRENT_CONFIG";
	}
	return hKey >= 1 && hKey <= MAX_HANDLES ? handles[hKey - 1] : NULL;
}

/*
 * Looks for a line whose name equals "path\value" (value != NULL) or lies under "path\"
 * (value == NULL). Returns 1 if found (copying the value into out), 0 if not, -1 without a file.
 */
static int lookup(JNIEnv *env, const char *path, const char *value, char *out, size_t outlen)
{
	const char *file = getenv("WINTOOLS_REGISTRY");
	FILE *f = file ? fopen(file, "r") : NULL;
	char line[4096];
	size_t plen = strlen(path);
	int found = 0;
	if (!f) {
		fail(env, "Cannot read stand-in registry file (WINTOOLS_REGISTRY): ", file);
		return -1;
	}
	while (!found && fgets(line, sizeof line, f)) {
		char *eq = strchr(line, '=');
		if (!eq) continue;
		*eq = '\0';
		line[strcspn(line, "\r\n")] = '\0';
		eq[1 + strcspn(eq + 1, "\r\n")] = '\0';
		if (strncasecmp(line, path, plen) != 0 || line[plen] != '\\') continue;
		if (value == NULL || strcasecmp(line + plen + 1, value) == 0) {
			found = 1;
			if (out) snprintf(out, outlen, "%s", eq + 1);
		}
	}
	fclose(f);
	return found;
}

JNIEXPORT jlong JNICALL Java_welroren_windows_WinTools_regOpenKeyEx(JNIEnv *env, jobject self,
		jlong hKey, jstring subKey, jlong samDesired)
{
	const char *parent = key_path(hKey);
	const char *sub;
	char *path;
	int i, r;
	if (!parent) { fail(env, "Invalid registry handle", NULL); return 0; }
	sub = (*env)->GetStringUTFChars(env, subKey, NULL);
	path = malloc(strlen(parent) + strlen(sub) + 2);
	sprintf(path, "%s\\%s", parent, sub);
	(*env)->ReleaseStringUTFChars(env, subKey, sub);
	r = lookup(env, path, NULL, NULL, 0);
	if (r == 0) fail(env, "Registry key not found: ", path);
	for (i = 0; r == 1 && i < MAX_HANDLES; i++) {
		if (!handles[i]) { handles[i] = path; return i + 1; }
	}
	if (r == 1) fail(env, "No free registry handle", NULL);
	free(path);
	return 0;
}

JNIEXPORT void JNICALL Java_welroren_windows_WinTools_regCloseKey(JNIEnv *env, jobject self,
		jlong hKey)
{
	if (hKey < 1 || hKey > MAX_HANDLES || !handles[hKey - 1]) {
		fail(env, "Invalid registry handle", NULL);
		return;
	}
	free(handles[hKey - 1]);
	handles[hKey - 1] = NULL;
}

JNIEXPORT jstring JNICALL Java_welroren_windows_WinTools_regQueryValueEx(JNIEnv *env, jobject self,
		jlong hKey, jstring val)
{
	const char *path = key_path(hKey);
	const char *name;
	char out[4096];
	int r;
	if (!path) { fail(env, "Invalid registry handle", NULL); return NULL; }
	name = (*env)->GetStringUTFChars(env, val, NULL);
	r = lookup(env, path, name, out, sizeof out);
	if (r == 0) fail(env, "Registry value not found: ", name);
	(*env)->ReleaseStringUTFChars(env, val, name);
	return r == 1 ? (*env)->NewStringUTF(env, out) : NULL;
}
