/*
 * Stand-in for the ctags library ParserBase loads (libctags): runs Debian's ctags (universal-ctags)
 * and puts the tags it finds into libncodeit's Tree through Tree's static natives, by handle. A tag
 * goes in at <file name>?<scope>?<name> ('?' being Tree.separator; functions as name(params)) with
 * its NodeType ordinal and its type as return type. --build-search-tree and
 * --search-tree-path=<file>, which Debian's ctags lacks, are handled here: the tags of the run go
 * into a new Tree that is stored to <file> with '-' inside, as Tree.loadFromFile reads it.
 */
#include "../tool.h"

#define XFORMAT "--_xformat=%N\t%K\t%S\t%t\t%s\t%p\t%F"

/* ctags kind -> TreeNode.NodeType ordinal */
static const struct { const char *kind; int type; } kinds[] = {
	{ "namespace", 1 }, { "package", 2 }, { "class", 3 }, { "interface", 4 }, { "trait", 4 },
	{ "function", 6 }, { "method", 6 }, { "prototype", 6 }, { "member", 7 }, { "field", 7 },
	{ "property", 7 }, { "enum", 8 }, { "variable", 9 }, { "externvar", 9 }, { "macro", 10 },
	{ "define", 10 }, { "constant", 10 }, { "enumerator", 10 }, { "typedef", 11 }, { "union", 12 },
	{ "struct", 13 }
};

/* Copies ctags' escaped text (\\, \t) to w; with a sep, scope separators (:: and \) become sep. */
static char *unescape(char *w, const char *s, char sep)
{
	for (; *s; s++) {
		if (*s == '\\' && s[1]) {
			s++;
			*w++ = sep && *s == '\\' ? sep : *s == 't' ? '\t' : *s;
		} else if (sep && s[0] == ':' && s[1] == ':') {
			s++;
			*w++ = sep;
		} else
			*w++ = *s;
	}
	return w;
}

/* Adds the tags ctags wrote to 'in' (XFORMAT lines) to the Tree 'handle', or with 'store' to a new
 * Tree that is stored to that file. */
static void add_tags(JNIEnv *env, jobject thiz, jlong handle, FILE *in, const char *store)
{
	jclass tree = tool_class(env, (*env)->GetObjectClass(env, thiz), "com.fensabex.intellisense.struct.Tree");
	jmethodID add = (*env)->GetStaticMethodID(env, tree, "add", "(JLjava/lang/String;ILjava/lang/String;Ljava/lang/String;)Z");
	char sep = (*env)->GetStaticCharField(env, tree, (*env)->GetStaticFieldID(env, tree, "separator", "C"));
	jstring empty = (*env)->NewStringUTF(env, ""), jpath, jtype;
	char *line = NULL, *f[7], *path, *w, *s;
	size_t cap = 0;
	int i, k;

	if (store)
		handle = (*env)->CallStaticLongMethod(env, tree, (*env)->GetStaticMethodID(env, tree, "newTree", "(IC)J"), 0, sep);
	rewind(in);
	while (getline(&line, &cap, in) > 0) {
		line[strcspn(line, "\n")] = 0;
		for (f[0] = line, i = 1; i < 7 && (f[i] = strchr(f[i - 1], '\t')); i++)
			*f[i]++ = 0;
		for (k = sizeof kinds / sizeof *kinds - 1; i == 7 && k >= 0 && strcmp(kinds[k].kind, f[1]); k--)
			;
		if (i < 7 || k < 0)
			continue;
		k = kinds[k].type == 9 && *f[5] && strcmp(f[5], "namespace") ? 7 : kinds[k].type; /* members */
		w = path = malloc(strlen(f[0]) + strlen(f[2]) + strlen(f[4]) + strlen(f[6]) + 5);
		s = strrchr(f[6], '/');
		w = unescape(w, s ? s + 1 : f[6], 0);
		*w++ = sep;
		if (*f[4]) {
			w = unescape(w, f[4], sep);
			*w++ = sep;
		}
		w = unescape(w, f[0], sep);
		if (k == 6) {
			s = w;
			w = unescape(w, strcmp(f[2], "-") ? f[2] : "()", 0);
			while (w > s && w[-1] != ')') /* "() const" */
				w--;
			if (w == s)
				w = stpcpy(w, "()");
		}
		s = strchr(f[3], ':');
		if (!s || !strncmp(f[3], "unknown:", 8))
			s = "";
		else
			*unescape(s, s + 1, 0) = 0;
		jpath = tool_string(env, path, w - path);
		jtype = tool_string(env, s, strlen(s));
		(*env)->CallStaticBooleanMethod(env, tree, add, handle, jpath, k, empty, jtype);
		(*env)->DeleteLocalRef(env, jpath);
		(*env)->DeleteLocalRef(env, jtype);
		free(path);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	free(line);
	if (store) {
		jpath = tool_string(env, store, strlen(store));
		(*env)->CallStaticVoidMethod(env, tree, (*env)->GetStaticMethodID(env, tree, "storeToFile", "(JLjava/lang/String;C)V"),
			handle, jpath, '-');
		(*env)->CallStaticVoidMethod(env, tree, (*env)->GetStaticMethodID(env, tree, "deleteTree", "(J)V"), handle);
	}
}

/* Runs ctags with the command line; with --build-search-tree --search-tree-path=<file> its tags
 * are stored to <file>. Gives ctags' exit code. */
JNIEXPORT jint JNICALL Java_com_fensabex_intellisense_parsers_ParserBase_CTagsMain(JNIEnv *env, jobject thiz, jstring cmdline)
{
	const char *line = (*env)->GetStringUTFChars(env, cmdline, NULL);
	char **argv = tool_split(line, 2), *store = NULL;
	int i, n, build = 0, code;
	FILE *out = NULL;

	for (i = n = 0; argv[i]; i++) {
		if (!strcmp(argv[i], "--build-search-tree"))
			build = 1;
		else if (!strncmp(argv[i], "--search-tree-path=", 19))
			store = argv[i] + 19;
		else
			argv[n++] = argv[i];
	}
	argv[n] = NULL;
	if (build && store && n > 0) {
		memmove(argv + 3, argv + 1, n * sizeof *argv);
		argv[1] = "-x";
		argv[2] = XFORMAT;
		out = tmpfile();
	}
	code = tool_run(argv, out, NULL);
	if (out) {
		if (code == 0)
			add_tags(env, thiz, 0, out, store);
		fclose(out);
	}
	free(argv);
	(*env)->ReleaseStringUTFChars(env, cmdline, line);
	return code;
}

/* Parses one file and adds its tags to the Tree 'treeHandle'. Gives ctags' exit code. */
JNIEXPORT jint JNICALL Java_com_fensabex_intellisense_parsers_ParserBase_CTagsParseSingleFile(JNIEnv *env, jobject thiz,
	jstring path, jlong treeHandle)
{
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	char *argv[] = { "ctags", "-x", XFORMAT, (char *) file, NULL };
	FILE *out = tmpfile();
	int code = tool_run(argv, out, NULL);

	if (out) {
		if (code == 0)
			add_tags(env, thiz, treeHandle, out, NULL);
		fclose(out);
	}
	(*env)->ReleaseStringUTFChars(env, path, file);
	return code;
}
