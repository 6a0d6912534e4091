/*
 * NHelper half of libncodeit: the token regexes of the highlighters, the licence gates and the
 * dispatchers that finish a menu job through the activity, the password encoding and bracket
 * matching. Entries are the static natives of com.fensabex.jni.NCodeitJNI.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define JNIFN(name) JNICALL Java_com_fensabex_jni_NCodeitJNI_##name
#define LOCK_MS 60000

/*
 * Token regexes. Per-line patterns tile the whole line: every character lands in one match and a
 * tab run is a match of tabs only. Only a block comment or the closer itself holds the comment
 * closer, so on a line that closes a comment the closing token ends with it. Long runs use lazy or unrolled loops, which
 * java.util.regex matches without deep recursion.
 */
#define NOCLOSE(x) "[^\\t*" x "]*(?:\\*(?!/)[^\\t*" x "]*)*"
#define RX_TAB "\\t+"
#define RX_BLOCK "/\\*[^\\t]*?(?:\\*/|(?=\\t)|$)|\\*/"
#define RX_LINE "//[^\\t]*?(?=\\*/|\\t|$)"
#define RX_QUOTED(q) q "[^" q "\\\\\\t*]*(?:(?:\\\\[^\\t*]|\\*(?!/))[^" q "\\\\\\t*]*)*" q "?"
#define RX_CODE RX_TAB "|" RX_BLOCK "|" RX_LINE "|" RX_QUOTED("\"") "|" RX_QUOTED("'") "|\\d[\\w.]*|"
#define RX_REST "[A-Za-z_]\\w*| +|[^\\t]"

/* Java, JavaScript: comments, strings, numbers, words, space runs, single symbols. */
static const char rxStatus[] = RX_CODE RX_REST;
/* C/C++: as above plus a "#name" token that opens the macro state. */
static const char rxToken[] = RX_CODE "#[ ]*\\w*|" RX_REST;
/* PHP: as above plus "$name". */
static const char rxCode[] = RX_CODE "\\$\\w+|" RX_REST;
/*
 * CSS: a value through its ';' after a ':' is one token; '.' and '#' stand alone so the next
 * token is the class or id; names keep their '-'.
 */
static const char rxEdition[] = RX_TAB "|" RX_BLOCK "|" RX_QUOTED("\"") "|" RX_QUOTED("'")
	"|(?<=:[ ]{0,16})[^\\s;{}*]" NOCLOSE(";{}") ";|[\\w-]+| +|[^\\t]";
/*
 * Makefile: group 1 is the target before ':', group 2 the variable before '=' (both at the line
 * start and a prefix of the match); "$(...)" uses; '#' comments up to a tab.
 */
static const char rxKey[] = "\\t+|^([^\\s:=#$][^:=#\\t]*?)[ ]*:(?!=)|^([A-Za-z_][\\w.-]*)[ ]*[+?:!]?="
	"|#[^\\t]*|\\$(?:\\([^)\\t]*\\)?|\\{[^}\\t]*\\}?|[^\\t])|[^\\s$#]+| +|[^\\t]";
/*
 * XML/HTML markup: "<!--" comments, "-->", tag openers, tag closers ending in '>', quoted values,
 * names, '=' and text; no token but a comment holds "-->".
 */
static const char rxMarkup[] = "\\t+|<!--[^\\t]*?(?:-->|(?=\\t)|$)|-->"
	"|</?[A-Za-z_][\\w:.-]*>|<[/?!]?[A-Za-z_][\\w:.-]*|[/?]?>"
	"|\"[^\"\\t<>-]*(?:-(?!->)[^\"\\t<>-]*)*\"?|'[^'\\t<>-]*(?:-(?!->)[^'\\t<>-]*)*'?"
	"|(?:[^\\s<>\"'=/-]|-(?!->))[^\\s<>\"'=/-]*(?:-(?!->)[^\\s<>\"'=/-]*)*| +|[^\\t]";
/*
 * Scanner over the whole text: strings and line comments (skipped by the Tokenizer), block
 * comments, "<!--" comments and tags; nothing else matches.
 */
static const char rxPlatform[] = "\"[^\"\\\\\\n]*(?:\\\\.[^\"\\\\\\n]*)*\"?|'[^'\\\\\\n]*(?:\\\\.[^'\\\\\\n]*)*'?"
	"|//[^\\n]*|/\\*[\\s\\S]*?(?:\\*/|\\z)|<!--[\\s\\S]*?(?:-->|\\z)"
	"|<[A-Za-z/?!][^<>;{}\"']*(?:(?:\"[^\"]*\"|'[^']*')[^<>;{}\"']*)*>?";
/* HTML blocks: group 1 script, group 2 ?php, group 3 style, each up to its closing tag. */
static const char rxVersion[] = "(?is)<(script)\\b[^>]*>.*?(?:</script\\s*>|\\z)"
	"|<(\\?php)\\b.*?(?:\\?>|\\z)|<(style)\\b[^>]*>.*?(?:</style\\s*>|\\z)";

enum { F_ANDROID, F_JAVA, F_PHP, F_CSS, F_CPP, F_FTP, F_COUNT };

static const char *const skus[] = { "fensabex.android", "fensabex.java", "fensabex.php", "fensabex.css",
	"fensabex.cpp", "fensabex.ftp", "infinitenotions.bundle.all", "infinitenotions.bundle.all.discount",
	"infinitenotions.subscription" };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int features[F_COUNT];
static long long lockStart;
static char *appName, *storagePath, *name;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int feature(int f)
{
	int on;
	pthread_mutex_lock(&lock);
	on = features[f];
	pthread_mutex_unlock(&lock);
	return on;
}

static void store(char **slot, JNIEnv *env, jstring s)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	pthread_mutex_lock(&lock);
	free(*slot);
	*slot = c ? strdup(c) : NULL;
	pthread_mutex_unlock(&lock);
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring load(JNIEnv *env, char **slot)
{
	jstring s;
	pthread_mutex_lock(&lock);
	s = (*env)->NewStringUTF(env, *slot ? *slot : "");
	pthread_mutex_unlock(&lock);
	return s;
}

/* Loads a class through the class loader of the calling class (Robolectric's sandbox loader). */
static jclass load_class(JNIEnv *env, jclass self, const char *dotted)
{
	jclass cls = (*env)->FindClass(env, "java/lang/Class");
	jclass loaderCls = (*env)->FindClass(env, "java/lang/ClassLoader");
	jobject loader = (*env)->CallObjectMethod(env, self,
		(*env)->GetMethodID(env, cls, "getClassLoader", "()Ljava/lang/ClassLoader;"));
	jmethodID loadClass = (*env)->GetMethodID(env, loaderCls, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
	if ((*env)->ExceptionCheck(env))
		return NULL;
	return (jclass) (*env)->CallObjectMethod(env, loader, loadClass, (*env)->NewStringUTF(env, dotted));
}

/* Calls AnacodeActivity.getInstance().<method>(...) on this thread. */
static void call_activity(JNIEnv *env, jclass self, const char *method, const char *sig, ...)
{
	va_list args;
	jobject activity;
	jmethodID mid;
	jclass cls = load_class(env, self, "com.fensabex.anacode.AnacodeActivity");
	if (cls == NULL)
		return;
	activity = (*env)->CallStaticObjectMethod(env, cls,
		(*env)->GetStaticMethodID(env, cls, "getInstance", "()Lcom/fensabex/anacode/AnacodeActivity;"));
	if (activity == NULL || (mid = (*env)->GetMethodID(env, cls, method, sig)) == NULL)
		return;
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, activity, mid, args);
	va_end(args);
}

/* getTimestamp: ms left of the lock started by the last refused gate. */
static jlong timestamp(void)
{
	long long left;
	pthread_mutex_lock(&lock);
	left = lockStart ? LOCK_MS - (now_ms() - lockStart) : 0;
	pthread_mutex_unlock(&lock);
	return left > 0 ? left : 0;
}

JNIEXPORT jlong JNIFN(NHelper_1a)(JNIEnv *env, jclass cls)
{
	return timestamp();
}

/* A gate that refuses starts the lock and opens the purchase dialog; returns whether it passed. */
static int gate(JNIEnv *env, jclass self, int f)
{
	if (feature(f))
		return 1;
	pthread_mutex_lock(&lock);
	lockStart = now_ms();
	pthread_mutex_unlock(&lock);
	call_activity(env, self, "showPurchaseDialog", "(J)V", timestamp());
	return 0;
}

JNIEXPORT void JNIFN(NHelper_1b)(JNIEnv *env, jclass cls)
{
	store(&name, env, NULL);
}

/* setTarget: a new file of a type; PHP (3) and CSS (6) are paid. */
JNIEXPORT void JNIFN(NHelper_1c)(JNIEnv *env, jclass self, jobject lang, jint code)
{
	jclass bridge;
	if ((code == 3 && !gate(env, self, F_PHP)) || (code == 6 && !gate(env, self, F_CSS)))
		return;
	if ((bridge = load_class(env, self, "app.bridge.AnacodeBridge")) == NULL)
		return;
	(*env)->CallStaticVoidMethod(env, bridge, (*env)->GetStaticMethodID(env, bridge, "setContentType", "(I)V"), code);
}

JNIEXPORT jstring JNIFN(NHelper_1d)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, rxCode);
}

JNIEXPORT jstring JNIFN(NHelper_1e)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, rxToken);
}

/* beginSession: FTP upload. */
JNIEXPORT void JNIFN(NHelper_1f)(JNIEnv *env, jclass self)
{
	if (gate(env, self, F_FTP))
		call_activity(env, self, "showFtpDialog", "()V");
}

/* endSession: new Android project. */
JNIEXPORT void JNIFN(NHelper_1g)(JNIEnv *env, jclass self)
{
	if (gate(env, self, F_ANDROID))
		call_activity(env, self, "showNewFileDialog", "()V");
}

JNIEXPORT jstring JNIFN(NHelper_1h)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, rxMarkup);
}

/* getDigest: the prefix of the app's own SKUs. */
JNIEXPORT jstring JNIFN(NHelper_1i)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "fensabex.");
}

JNIEXPORT jboolean JNIFN(NHelper_1j)(JNIEnv *env, jclass cls, jint id)
{
	return JNI_FALSE;
}

/* flush: the gates answer from this inventory until the next one. */
JNIEXPORT void JNIFN(NHelper_1k)(JNIEnv *env, jclass self, jobject inventory)
{
	int i, f, found[F_COUNT] = { 0 };
	jmethodID invoke;
	jclass bridge = load_class(env, self, "app.bridge.AnacodeBridge");
	if (bridge == NULL)
		return;
	invoke = (*env)->GetStaticMethodID(env, bridge, "invokeWithString", "(Ljava/lang/Object;Ljava/lang/String;)Z");
	for (i = 0; invoke && i < (int) (sizeof(skus) / sizeof(skus[0])); i++) {
		jboolean owned = (*env)->CallStaticBooleanMethod(env, bridge, invoke, inventory,
			(*env)->NewStringUTF(env, skus[i]));
		if ((*env)->ExceptionCheck(env))
			return;
		for (f = 0; owned && f < F_COUNT; f++)
			if (i >= F_COUNT || i == f)
				found[f] = 1;
	}
	pthread_mutex_lock(&lock);
	memcpy(features, found, sizeof(features));
	pthread_mutex_unlock(&lock);
}

/* transformText: returns its input. */
JNIEXPORT jstring JNIFN(NHelper_1l)(JNIEnv *env, jclass cls, jstring s)
{
	return s;
}

/* setMode: run a Java console project (ProjectManifest.xml beside src) or an Android one. */
JNIEXPORT void JNIFN(NHelper_1m)(JNIEnv *env, jclass self, jstring srcDir)
{
	const char *src = (*env)->GetStringUTFChars(env, srcDir, NULL);
	char *path = malloc(strlen(src) + sizeof("/ProjectManifest.xml")), *slash;
	int console;
	strcpy(path, src);
	(*env)->ReleaseStringUTFChars(env, srcDir, src);
	while ((slash = strrchr(path, '/')) != NULL && slash[1] == 0 && slash != path)
		*slash = 0;
	if (slash)
		*slash = 0;
	strcat(path, "/ProjectManifest.xml");
	console = access(path, F_OK) == 0;
	free(path);
	if (gate(env, self, console ? F_JAVA : F_ANDROID))
		call_activity(env, self, "deployFile", "()V");
}

JNIEXPORT jstring JNIFN(NHelper_1n)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, rxKey);
}

/* setOption: export a signed APK. */
JNIEXPORT void JNIFN(NHelper_1o)(JNIEnv *env, jclass self, jstring srcDir)
{
	if (gate(env, self, F_ANDROID))
		call_activity(env, self, "signApk", "()V");
}

JNIEXPORT void JNIFN(NHelper_1p)(JNIEnv *env, jclass cls, jstring s)
{
	store(&name, env, s);
}

JNIEXPORT jstring JNIFN(NHelper_1q)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, rxStatus);
}

JNIEXPORT jstring JNIFN(NHelper_1r)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, rxEdition);
}

/* isValid: the app's own SKUs outside the getDigest prefix. */
JNIEXPORT jboolean JNIFN(NHelper_1s)(JNIEnv *env, jclass cls, jstring sku)
{
	const char *s = sku ? (*env)->GetStringUTFChars(env, sku, NULL) : NULL;
	int i, valid = 0;
	for (i = F_COUNT; s && i < (int) (sizeof(skus) / sizeof(skus[0])); i++)
		valid |= strcmp(s, skus[i]) == 0;
	if (s)
		(*env)->ReleaseStringUTFChars(env, sku, s);
	return valid ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNIFN(NHelper_1t)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, rxVersion);
}

JNIEXPORT jstring JNIFN(NHelper_1u)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, rxPlatform);
}

JNIEXPORT jstring JNIFN(NHelper_1w)(JNIEnv *env, jclass cls)
{
	return load(env, &name);
}

JNIEXPORT jstring JNIFN(NHelper_1y)(JNIEnv *env, jclass cls)
{
	return load(env, &storagePath);
}

/* setPath: build a C/C++ file or Makefile. */
JNIEXPORT void JNIFN(NHelper_1z)(JNIEnv *env, jclass self, jstring path)
{
	if (gate(env, self, F_CPP))
		call_activity(env, self, "buildNative", "()V");
}

JNIEXPORT void JNIFN(NHelper_1init)(JNIEnv *env, jclass cls, jstring app, jstring path)
{
	store(&appName, env, app);
	store(&storagePath, env, path);
}

JNIEXPORT jboolean JNIFN(NHelper_1isAndroidEnabled)(JNIEnv *env, jclass cls)
{
	return feature(F_ANDROID);
}

JNIEXPORT jboolean JNIFN(NHelper_1isJavaEnabled)(JNIEnv *env, jclass cls)
{
	return feature(F_JAVA);
}

JNIEXPORT jboolean JNIFN(NHelper_1isPhpEnabled)(JNIEnv *env, jclass cls)
{
	return feature(F_PHP);
}

JNIEXPORT jboolean JNIFN(NHelper_1isCssEnabled)(JNIEnv *env, jclass cls)
{
	return feature(F_CSS);
}

JNIEXPORT jboolean JNIFN(NHelper_1isCppEnabled)(JNIEnv *env, jclass cls)
{
	return feature(F_CPP);
}

JNIEXPORT jboolean JNIFN(NHelper_1isFtpEnabled)(JNIEnv *env, jclass cls)
{
	return feature(F_FTP);
}

JNIEXPORT void JNIFN(delete_1NHelper)(JNIEnv *env, jclass cls, jlong ptr)
{
}

/*
 * Passwords: each UTF-16 unit is mixed with a rolling key and written as four hex digits, so the
 * result is printable ASCII and decrypt restores the text exactly.
 */
static const char key[] = "anacode", hex[] = "0123456789abcdef";

static jchar mix(jsize i)
{
	return (jchar) (key[i % (sizeof(key) - 1)] * 257 + i * 31);
}

JNIEXPORT jstring JNIFN(NHelper_1encrypt)(JNIEnv *env, jclass cls, jstring src)
{
	jsize i, len = src ? (*env)->GetStringLength(env, src) : 0;
	const jchar *c = src ? (*env)->GetStringChars(env, src, NULL) : NULL;
	char *out = malloc(len * 4 + 1);
	jstring res;
	for (i = 0; i < len; i++)
		sprintf(out + i * 4, "%04x", (unsigned) (jchar) (c[i] ^ mix(i)));
	out[len * 4] = 0;
	if (c)
		(*env)->ReleaseStringChars(env, src, c);
	res = (*env)->NewStringUTF(env, out);
	free(out);
	return res;
}

JNIEXPORT jstring JNIFN(NHelper_1decrypt)(JNIEnv *env, jclass cls, jstring src)
{
	const char *c = src ? (*env)->GetStringUTFChars(env, src, NULL) : NULL;
	size_t len = c ? strlen(c) : 0, i;
	jchar *out = malloc((len / 4 + 1) * sizeof(jchar));
	jstring res;
	int ok = len % 4 == 0;
	for (i = 0; ok && i < len; i += 4) {
		unsigned v = 0, k;
		for (k = 0; ok && k < 4; k++) {
			const char *d = strchr(hex, c[i + k]);
			ok = c[i + k] && d;
			v = v * 16 + (ok ? (unsigned) (d - hex) : 0);
		}
		out[i / 4] = (jchar) (v ^ mix(i / 4));
	}
	if (c)
		(*env)->ReleaseStringUTFChars(env, src, c);
	res = (*env)->NewString(env, out, ok ? (jsize) (len / 4) : 0);
	free(out);
	return res;
}

/* The index of the '}' that closes the first '{' at or after start, within the first len chars. */
JNIEXPORT jint JNIFN(NHelper_1getMatchingBrackets)(JNIEnv *env, jclass cls, jstring data, jint len, jint start)
{
	jsize n = data ? (*env)->GetStringLength(env, data) : 0, i;
	const jchar *c;
	int depth = 0, found = -1;
	if (len < n)
		n = len;
	if (start < 0)
		start = 0;
	if (start >= n)
		return -1;
	c = (*env)->GetStringCritical(env, data, NULL);
	for (i = start; i < n && found < 0; i++) {
		if (c[i] == '{')
			depth++;
		else if (c[i] == '}' && depth > 0 && --depth == 0)
			found = i;
	}
	(*env)->ReleaseStringCritical(env, data, c);
	return found;
}
