/*
 * Stand-in for the zipalign library BuildHelper loads (libzipalign): runs Debian's zipalign with
 * the command line it is given and returns its error output when it fails, else null.
 */
#include "../tool.h"

JNIEXPORT jstring JNICALL Java_com_fensabex_droid_BuildHelper_NCodeitZipAlignMain(JNIEnv *env, jclass cls, jstring cmd)
{
	const char *line = (*env)->GetStringUTFChars(env, cmd, NULL);
	char **argv = tool_split(line, 0);
	FILE *err = tmpfile();
	int code = tool_run(argv, NULL, err);
	jstring msg = NULL;

	if (code != 0) {
		msg = tool_read(env, err);
		if ((*env)->GetStringLength(env, msg) == 0) {
			char text[64];
			snprintf(text, sizeof text, "zipalign failed (exit code %d)", code);
			msg = (*env)->NewStringUTF(env, text);
		}
	}
	if (err)
		fclose(err);
	free(argv);
	(*env)->ReleaseStringUTFChars(env, cmd, line);
	return msg;
}
