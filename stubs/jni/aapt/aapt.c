/*
 * Stand-in for the aapt library BuildHelper loads (libaapt): runs Debian's aapt with the command
 * line it is given and returns an AaptResult with its exit code, standard and error output.
 */
#include "../tool.h"

JNIEXPORT jobject JNICALL Java_com_fensabex_droid_BuildHelper_NCodeitAaptMain(JNIEnv *env, jclass cls, jstring cmd)
{
	return tool_result(env, cls, "com.fensabex.droid.AaptResult", cmd);
}
