/*
 * Stand-in for the aidl library BuildHelper loads (libaidl): runs Debian's aidl with the command
 * line it is given and returns an AidlResult with its exit code, standard and error output.
 */
#include "../tool.h"

JNIEXPORT jobject JNICALL Java_com_fensabex_droid_BuildHelper_NCodeitAidlMain(JNIEnv *env, jclass cls, jstring cmd)
{
	return tool_result(env, cls, "com.fensabex.droid.AidlResult", cmd);
}
