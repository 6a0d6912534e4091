/*
 * Stand-in code shared by libaapt, libaidl, libzipalign and libctags (stubs/jni/<lib>/): they run
 * Debian's tools (aapt, aidl, zipalign, universal-ctags) instead of linking them. This file splits
 * a command line, runs the tool and hands its output to Java.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>

extern char **environ;

/* Splits on blanks outside double quotes, quotes stripped; leaves 'extra' free slots before the
 * closing NULL. One block: free() the result. */
static char **tool_split(const char *line, int extra)
{
	size_t n = strlen(line), slots = n / 2 + 2 + extra;
	char **argv = calloc(1, slots * sizeof(char *) + n + 1);
	char *w = (char *) (argv + slots);
	int argc = 0, quoted = 0, token = 0;

	for (; *line; line++) {
		if (*line == '"')
			quoted = !quoted;
		else if (!quoted && (*line == ' ' || *line == '\t' || *line == '\n' || *line == '\r')) {
			if (token)
				*w++ = 0;
			token = 0;
			continue;
		}
		if (!token)
			argv[argc++] = w;
		token = 1;
		if (*line != '"')
			*w++ = *line;
	}
	*w = 0;
	return argv;
}

/* Runs argv (found on PATH) with stdout/stderr into the given files (NULL: /dev/null); gives the
 * exit code, 128 + signal when the tool died, 127 when it could not be started. */
static int tool_run(char **argv, FILE *out, FILE *err)
{
	posix_spawn_file_actions_t fa;
	pid_t pid;
	int rc, status;

	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
	if (out)
		posix_spawn_file_actions_adddup2(&fa, fileno(out), 1);
	else
		posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
	if (err)
		posix_spawn_file_actions_adddup2(&fa, fileno(err), 2);
	else
		posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
	rc = argv[0] ? posix_spawnp(&pid, argv[0], &fa, NULL, argv, environ) : ENOENT;
	posix_spawn_file_actions_destroy(&fa);
	if (rc != 0) {
		if (err)
			fprintf(err, "%s: %s\n", argv[0] ? argv[0] : "", strerror(rc));
		return 127;
	}
	while (waitpid(pid, &status, 0) < 0 && errno == EINTR)
		;
	return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}

/* A Java String from n bytes of UTF-8. */
static jstring tool_string(JNIEnv *env, const char *s, size_t n)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jbyteArray bytes = (*env)->NewByteArray(env, n);
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	jstring str;

	(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) s);
	str = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V"), bytes, charset);
	(*env)->DeleteLocalRef(env, bytes);
	(*env)->DeleteLocalRef(env, charset);
	(*env)->DeleteLocalRef(env, cls);
	return str;
}

/* All a tool wrote into f, as a String ("" without a file). */
static jstring tool_read(JNIEnv *env, FILE *f)
{
	long n = 0;
	char *buf;
	jstring str;

	if (f && fseek(f, 0, SEEK_END) == 0)
		n = ftell(f);
	buf = malloc(n > 0 ? n : 1);
	if (n > 0) {
		rewind(f);
		n = fread(buf, 1, n, f);
	}
	str = tool_string(env, buf, n > 0 ? n : 0);
	free(buf);
	return str;
}

/* The class 'name' (dotted) through the class loader of 'from' (under Robolectric the sandbox's). */
static jclass tool_class(JNIEnv *env, jclass from, const char *name)
{
	jclass clsClass = (*env)->GetObjectClass(env, from);
	jobject loader = (*env)->CallObjectMethod(env, from,
		(*env)->GetMethodID(env, clsClass, "getClassLoader", "()Ljava/lang/ClassLoader;"));
	jclass loaderClass = (*env)->GetObjectClass(env, loader);
	jstring jname = (*env)->NewStringUTF(env, name);
	jclass cls = (*env)->CallObjectMethod(env, loader,
		(*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"), jname);

	(*env)->DeleteLocalRef(env, jname);
	(*env)->DeleteLocalRef(env, loaderClass);
	(*env)->DeleteLocalRef(env, loader);
	(*env)->DeleteLocalRef(env, clsClass);
	return cls;
}

/* Runs cmd and gives a new 'resultClass' (AaptResult, AidlResult) filled through its setters with
 * the exit code, standard output and error output. */
static jobject tool_result(JNIEnv *env, jclass caller, const char *resultClass, jstring cmd)
{
	const char *line = (*env)->GetStringUTFChars(env, cmd, NULL);
	char **argv = tool_split(line, 0);
	FILE *out = tmpfile(), *err = tmpfile();
	jclass cls = tool_class(env, caller, resultClass);
	jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	int code = tool_run(argv, out, err);

	(*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, cls, "setResultCode", "(I)V"), code);
	(*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, cls, "setStdOutput", "(Ljava/lang/String;)V"),
		tool_read(env, out));
	(*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, cls, "setErrorOutput", "(Ljava/lang/String;)V"),
		tool_read(env, err));
	if (out)
		fclose(out);
	if (err)
		fclose(err);
	free(argv);
	(*env)->ReleaseStringUTFChars(env, cmd, line);
	return result;
}
